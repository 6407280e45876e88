/*
 * Keeps the user's pharmacy orders on the device and in step with the server. It builds new orders
 * whose texts, metadata and chat are encrypted with AES keys, and wraps each key once with the
 * user's RSA key and once with the pharmacy's. It uploads order images and chat images, fetches
 * orders and chat messages and merges them, and persists everything to an encrypted local file.
 * Results land in the orders list and the ordersById map; addOrder and orderDeleted keep the two
 * in step, and sortOrders and saveOrders usually follow. Many server callbacks move to the UI
 * thread before touching these collections, while uploads run on AsyncTask's background executor.
 */
package com.rentetor.apozept.Controllers.Order;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.rentetor.apozept.Controllers.Connection.CCPharmacyPublicKeyCallback;
import com.rentetor.apozept.Controllers.DesignController;
import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.Controllers.HttpHelper;
import com.rentetor.apozept.Controllers.KeyValueItem;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyControllerLoadedPharmacyInfoCallback;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.DateUtils;
import com.rentetor.apozept.EPrescription.EPrescription;
import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.JsonSocket.JsonRequestSendMode;
import com.rentetor.apozept.JsonSocket.JsonSocketResponseCallback;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Security.RSAData;
import com.rentetor.apozept.Static;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The alert helpers reach this controller through Static.orderController rather than through this,
 * so they act on whatever instance that static field holds.
 */
public class OrderController {
    final String TAG = "OrderController";
    public ArrayList<OrderItem> actualOrderItems = new ArrayList<OrderItem>();
    public boolean actualOrderDeliveryService = false;
    public boolean shownOrderDeliveryService = false;
    public boolean actualOrderHadPrescriptionAfterCopy = false;
    /**
     * Public so other code can hold the same lock that addMessageToOrder takes while it edits a
     * message list; every lock() needs a matching unlock(), because a ReentrantLock counts nested
     * holds by the same thread.
     */
    public void lock(){
        this.orderLock.lock();
    }
    public void unlock(){
        this.orderLock.unlock();
    }
    /**
     * Drains the uploadTasks queue one file at a time. Each call uploads the front task on a
     * background thread and, on HTTP 200, calls itself again for the next task. It reports 0 once
     * it finds the queue empty, or -1 on the first non-200 answer.
     */
    public synchronized void uploadInOrder(final UploadsDoneCallback callback){
        // An empty queue reports success at once, on the calling thread, without any background
        // work.
        if (uploadTasks.size() == 0){
            callback.onCallback(0);
        }
        else{
            // The task is taken and removed while the monitor is held, so two chains running at
            // the same time can never upload the same file.
            final UploadTask uploadTask = uploadTasks.get(0);
            uploadTasks.remove(0);
            try{
                // The HTTP upload blocks, so it runs on AsyncTask's shared executor and not on the
                // caller's thread, which may be the UI thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<KeyValueItem> headerKeyValueItems = new ArrayList<KeyValueItem>();
                        headerKeyValueItems.add(new KeyValueItem("uploadToken", uploadTask.uploadToken));
                        // The recursive call comes from the worker thread and re-enters this
                        // synchronized method there. On a failed upload the remaining tasks stay
                        // in the queue, and this chain reports -1.
                        if (HttpHelper.uploadFile(uploadTask.uploadUrl, headerKeyValueItems, "orderItem", uploadTask.uploadImage).responseCode == HttpURLConnection.HTTP_OK) uploadInOrder(callback);
                        else callback.onCallback(-1);
                    }
                });
            }
            catch (Exception err){
                // If execute itself throws, the task has already been removed and callback is
                // never invoked.
                err.printStackTrace();
            }

        }
    }

    /**
     * Serialises orderData into a newOrder request and sends it. Texts and metadata are encrypted
     * with each item's own key, the user's name and loyalty numbers with the chat key, and every
     * key goes out wrapped for both parties. On success it marks e-prescriptions redeemed, uploads
     * the jpg items in order, and only then adds and saves the order before reporting 0.
     */
    public void sendOrder(final OrderData orderData, final OrderControllerOrderSentCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pharmacyId", orderData.pharmacyInfo.pharmacyId);
            // End-to-end encryption is flagged off only for isApozept orders, which also send 0
            // instead of the real pharmacy id in their key entries below.
            jsonObject.put("end2endEncryption", !orderData.isApozept);
            JSONObject userAccountObject = new JSONObject();
            userAccountObject.put("userAccountId", Static.connectionController.userAccountId);
            JSONObject userInfoObject = new JSONObject();
            JSONObject nameObject = new JSONObject();
            // Every encrypted field gets its own fresh nonce: the name here and each of the three
            // loyalty fields below. This is needed because they all share aesChatKey, and AES-CTR
            // must never reuse a key and nonce pair.
            byte[] usernameIv = Static.securityController.createAesCtrNonce();
            nameObject.put("encryptedText", Base64.encodeToString(Static.securityController.encryptWithAesKey(orderData.aesChatKey, usernameIv, Static.profileController.ownName.getBytes("UTF-8")), Base64.NO_WRAP));
            nameObject.put("iv", Base64.encodeToString(usernameIv, Base64.NO_WRAP));
            userInfoObject.put("username", nameObject);

            boolean payBackEnabled = (orderData.pharmacyInfo.paybackEnabled == 1);
            // The loyalty block is sent only if the pharmacy has paybackEnabled equal to 1,
            // eanPaybackNumber is exactly 13 characters and paybackNumber exactly 10. For example,
            // a 12-character eanPaybackNumber drops the whole block. luhnPaybackNumber is not
            // checked here, yet it is encrypted below.
            if (payBackEnabled && Static.profileController.eanPaybackNumber != null && Static.profileController.eanPaybackNumber.length() == 13 && Static.profileController.paybackNumber != null && Static.profileController.paybackNumber.length() == 10){
                // The pending request id goes at the top level under paybackInfo, separately from
                // the encrypted numbers inside userInfo.
                if (Static.profileController.checkAscPaybackRequestId != null){
                    JSONObject ascObject = new JSONObject();
                    ascObject.put("ascPaybackRequestId", Static.profileController.checkAscPaybackRequestId);
                    jsonObject.put("paybackInfo", ascObject);
                }
                JSONObject paybackObject = new JSONObject();
                JSONObject eanObject = new JSONObject();
                byte[] iv = Static.securityController.createAesCtrNonce();
                eanObject.put("encryptedText", Base64.encodeToString(Static.securityController.encryptWithAesKey(orderData.aesChatKey, iv, Static.profileController.eanPaybackNumber.getBytes("UTF-8")), Base64.NO_WRAP));
                eanObject.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
                paybackObject.put("paybackCustomerEan", eanObject);
                JSONObject paybackIdObject = new JSONObject();
                iv = Static.securityController.createAesCtrNonce();
                paybackIdObject.put("encryptedText", Base64.encodeToString(Static.securityController.encryptWithAesKey(orderData.aesChatKey, iv, Static.profileController.paybackNumber.getBytes("UTF-8")), Base64.NO_WRAP));
                paybackIdObject.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
                paybackObject.put("paybackCustomerId", paybackIdObject);
                JSONObject paybackCardIdObject = new JSONObject();
                iv = Static.securityController.createAesCtrNonce();
                paybackCardIdObject.put("encryptedText", Base64.encodeToString(Static.securityController.encryptWithAesKey(orderData.aesChatKey, iv, Static.profileController.luhnPaybackNumber.getBytes("UTF-8")), Base64.NO_WRAP));
                paybackCardIdObject.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
                paybackObject.put("paybackCustomerCardId", paybackCardIdObject);
                userInfoObject.put("payback", paybackObject);
            }
            jsonObject.put("userInfo", userInfoObject);

            // The user's key entry carries the chat key wrapped with the user's own RSA key, so
            // this account can decrypt the chat again later, as loadOrder does.
            userAccountObject.put("keyType", orderData.aesChatKeyType);
            userAccountObject.put("key", Base64.encodeToString(orderData.ownEncryptedChatKey, Base64.NO_WRAP));
            JSONObject pharmacyObject = new JSONObject();
            final ArrayList<String> fileNames = new ArrayList<String>();
            // For isApozept orders the pharmacy key entry uses id 0, while the top-level
            // pharmacyId still carries the real id.
            pharmacyObject.put("pharmacyId", orderData.isApozept ? 0 : orderData.pharmacyInfo.pharmacyId);
            pharmacyObject.put("keyType", orderData.aesChatKeyType);
            pharmacyObject.put("key", Base64.encodeToString(orderData.pharmacyEncryptedChatKey, Base64.NO_WRAP));
            JSONArray jsonKeys = new JSONArray();
            jsonKeys.put(userAccountObject);
            jsonKeys.put(pharmacyObject);
            JSONObject orderObject = new JSONObject();
            orderObject.put("chatKeys", jsonKeys);
            JSONArray orderItemsArray = new JSONArray();
            // Items go out in list order, and the itemId values set in createAndSendOrder number
            // them from 1.
            for (OrderItem orderItem : orderData.orderItems){
                JSONObject orderItemObject = new JSONObject();
                orderItemObject.put("itemId", orderItem.itemId);
                orderItemObject.put("type", orderItem.type);
                // The text is encrypted with the item's own key and iv; the same iv is repeated in
                // both key entries of the item so either party can decrypt.
                if (orderItem.text != null) orderItemObject.put("text", Base64.encodeToString(Static.securityController.encryptWithAesKey(orderItem.aesKey, orderItem.iv, orderItem.text.getBytes("UTF-8")), Base64.NO_WRAP));
                // Only jpg items collect file names. Their order in fileNames is the order in
                // which uploadInfo entries are matched to files after the server answers.
                if (orderItem.type.equals("jpg")) {
                    fileNames.add(orderItem.fileName);
                    // The size is read from the app's private file storage and sent as fileSize; a
                    // missing file throws here and the outer catch reports -1.
                    FileInputStream fis = Static.mainActivity.openFileInput(orderItem.fileName);
                    orderItemObject.put("fileSize", fis.getChannel().size());
                    fis.close();
                }
                // metaInfo is added only when at least one of ean, pzn or imageType is non-empty,
                // and within it only the non-empty fields appear.
                if (!TextUtils.isEmpty(orderItem.metaInfoEan) || !TextUtils.isEmpty(orderItem.metaInfoPzn) || !TextUtils.isEmpty(orderItem.metaInfoImageType)){
                    JSONObject metaObject = new JSONObject();
                    JSONObject metaJsonObject = new JSONObject();
                    if (!TextUtils.isEmpty(orderItem.metaInfoEan)) metaJsonObject.put("ean", orderItem.metaInfoEan);
                    if (!TextUtils.isEmpty(orderItem.metaInfoPzn)) metaJsonObject.put("pzn", orderItem.metaInfoPzn);
                    if (!TextUtils.isEmpty(orderItem.metaInfoImageType)) metaJsonObject.put("imageType", orderItem.metaInfoImageType);
                    // metaInfo uses the item key with its own metaInfoIv, so the text and the
                    // metadata of one item never share a key and nonce pair.
                    metaObject.put("iv", Base64.encodeToString(orderItem.metaInfoIv, Base64.NO_WRAP));
                    metaObject.put("encryptedText", Base64.encodeToString(Static.securityController.encryptWithAesKey(orderItem.aesKey, orderItem.metaInfoIv, metaJsonObject.toString().getBytes("UTF-8")), Base64.NO_WRAP));
                    orderItemObject.put("metaInfo", metaObject);
                }
                // quantity is optional and omitted when null.
                if (orderItem.quantity != null) orderItemObject.put("quantity", orderItem.quantity);
                JSONObject accountKeysObject = new JSONObject();
                accountKeysObject.put("userAccountId", Static.connectionController.userAccountId);
                accountKeysObject.put("keyType", orderItem.aesKeyType);
                accountKeysObject.put("key", Base64.encodeToString(orderItem.ownEncryptedKey, Base64.NO_WRAP));
                accountKeysObject.put("iv", Base64.encodeToString(orderItem.iv, Base64.NO_WRAP));
                JSONObject pharmacyKeysObject = new JSONObject();
                pharmacyKeysObject.put("pharmacyId", orderData.isApozept ? 0 : orderData.pharmacyInfo.pharmacyId);
                pharmacyKeysObject.put("keyType", orderItem.aesKeyType);
                pharmacyKeysObject.put("key", Base64.encodeToString(orderItem.pharmacyEncryptedKey, Base64.NO_WRAP));
                pharmacyKeysObject.put("iv", Base64.encodeToString(orderItem.iv, Base64.NO_WRAP));
                // Each item carries exactly two key entries, the user's first and the pharmacy's
                // second, matching the order of the chat keys.
                JSONArray orderKeysArray = new JSONArray();
                orderKeysArray.put(accountKeysObject);
                orderKeysArray.put(pharmacyKeysObject);
                orderItemObject.put("keys", orderKeysArray);
                orderItemsArray.put(orderItemObject);
            }
            orderObject.put("items", orderItemsArray);
            jsonObject.put("order", orderObject);
            String pharmacyCustomerId = Static.profileController.pharmacyCustomerId;
            // pharmacyCustomerId is sent only when set and non-empty.
            if (pharmacyCustomerId != null && !pharmacyCustomerId.isEmpty()) jsonObject.put("pharmacyCustomerId", pharmacyCustomerId);
            // The Base64 text of the createAesKey(18) bytes serves as the requestId. NO_WRAP keeps
            // it free of line breaks, and the same scheme is used for message, cancel and delete
            // requests.
            String requestId = Base64.encodeToString(Static.securityController.createAesKey(18), Base64.NO_WRAP);
            Static.connectionController.sendJson("newOrder", jsonObject, JsonRequestSendMode.LOGGEDINFAILONNOTCONNECTED, requestId, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer errorcode, JSONObject jsonObject) {
                    try{
                        // The stored loyalty check data is cleared on every answer, successful or
                        // not.
                        Static.profileController.setCheckPaybackData(null, null, null, null);
                        if (errorcode == 0) {
                            boolean redeemedSomePrescriptions = false;
                            // Each ePrescription item whose prescription is still known locally is
                            // marked redeemed. The list is saved once after the loop, and only if
                            // something changed.
                            for (OrderItem orderItem : orderData.orderItems){
                                if ("ePrescription".equals(orderItem.type)){
                                    EPrescription ePrescription = Static.ePrescriptionController.getEPrescription(orderItem.ePrescriptionId);
                                    if (ePrescription != null){
                                        ePrescription.redeemed = true;
                                        redeemedSomePrescriptions = true;
                                    }
                                }
                            }
                            if (redeemedSomePrescriptions) Static.ePrescriptionController.savePrescriptions();
                            if (Static.customizeController.useAdjust){
                                // The analytics event is tracked only when the customize
                                // controller enables Adjust.
                                Adjust.trackEvent(new AdjustEvent("krz4s9"));
                            }
                            // getInt throws if the answer lacks orderId; the catch below then
                            // prints the error and no callback is made from this branch.
                            orderData.orderId = jsonObject.getInt("orderId");
                            // The order is registered in ordersById at once, but it joins the
                            // orders list only after every upload has succeeded, or in the finally
                            // block when there are no images.
                            ordersById.put(orderData.orderId, orderData);
                            UploadCounter uploadCounter = new UploadCounter();
                            // The counter expects one success per jpg file; the existing check
                            // below waits for all of them before finishing the order.
                            uploadCounter.setUploadCount(fileNames.size());
                            // Each uploadInfo entry is paired by index with the jpg file at that
                            // position. More entries than images make fileNames.get throw, which
                            // ends in the catch below.
                            JSONArray uploadArray = jsonObject.optJSONArray("uploadInfo");
                            if (uploadArray != null){
                                for (int count = 0; count < uploadArray.length(); count++){
                                    JSONObject uploadObject = uploadArray.getJSONObject(count);
                                    final UploadTask uploadTask = new UploadTask();
                                    uploadTask.uploadToken = uploadObject.getString("uploadToken");
                                    uploadTask.uploadUrl = uploadObject.getString("uploadUrl");
                                    uploadTask.uploadImage = fileNames.get(count);
                                    // The add is synchronized on the controller because background
                                    // upload chains remove from the same list at the same time.
                                    synchronized (OrderController.this) {
                                        uploadTasks.add(uploadTask);
                                    }
                                    uploadInOrder(new UploadsDoneCallback() {
                                        @Override
                                        public void onCallback(final Integer errorcode) {
                                            // Each upload runs its own chain: an error reports at
                                            // once, success only when the last upload is done.
                                            if (errorcode == 0 && !uploadCounter.incUploadedCountAndCheck()) return;
                                            // Adding, sorting and saving the order, and the
                                            // caller's callback, all run on the UI thread, where
                                            // the orders list is otherwise changed.
                                            Static.actualActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (errorcode == 0){
                                                        addOrder(orderData.orderId, orderData);
                                                        sortOrders();
                                                        saveOrders();
                                                    }
                                                    callback.onCallback(errorcode);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                        else callback.onCallback(-1);
                    }
                    catch (Exception err){
                        // Exceptions in the response handling are only printed; the finally block
                        // below still runs.
                        err.printStackTrace();
                    }
                    finally {
                        // without images there is no upload callback, so the order is finished here
                        if (fileNames.size() == 0) {
                            // orderId is only set in the success branch, so adding the order is
                            // guarded by errorcode; an error was already reported above.
                            if (errorcode == 0){
                                addOrder(orderData.orderId, orderData);
                                sortOrders();
                                saveOrders();
                                callback.onCallback(errorcode);
                            }
                        }
                    }

                }
            });
        }
        catch(Exception err){
            // Any failure while building the request, such as encoding or file access, is reported
            // to the caller as -1 and nothing is sent.
            err.printStackTrace();
            callback.onCallback(-1);
        }
    }

    /**
     * Returns an empty OrderData at once and fills it in asynchronously. It fetches the pharmacy's
     * public key, creates a fresh chat key, copies the given items with new ids and wrapped keys,
     * and hands the result to sendOrder. The caller's callback receives 1 if no key came back, or
     * sendOrder's code otherwise.
     */
    public OrderData createAndSendOrder(PharmacyInfo lastPharmacy, final ArrayList<OrderItem> orderItems, final OrderControllerOrderSentCallback callback){
        final OrderData createdOrderData = new OrderData();
        // The chosen pharmacy is remembered and persisted before any network work, so it survives
        // even if sending fails.
        this.lastPharmacy = lastPharmacy;
        this.saveOrders();
        Static.connectionController.getPharmacyPublicKey(lastPharmacy.pharmacyId, new CCPharmacyPublicKeyCallback() {
            @Override
            public void onCallback(String publicKeyAsString, boolean isApozept) {
                // A null key reports 1, which callers can tell apart from the -1 that sendOrder
                // uses for its failures.
                if (publicKeyAsString != null){
                    // pharmacyInfo is taken from the controller's actualPharmacyInfo field, not
                    // from the lastPharmacy parameter, so that field must already hold the
                    // pharmacy being ordered from.
                    createdOrderData.pharmacyInfo = actualPharmacyInfo;
                    createdOrderData.timestamp = new Date();
                    createdOrderData.isApozept = isApozept;
                    RSAData ownRsa = Static.securityController.getOwnRSAKey();
                    RSAData pharmacyRsa = new RSAData();
                    // If setRsaData returns false, no keys are generated and no items are added,
                    // yet sendOrder is still called with this data.
                    if (pharmacyRsa.setRsaData(publicKeyAsString, null)){
                        createdOrderData.aesChatKeyType = "aes256ctr";
                        // One 32-byte chat key matches the aes256ctr type. It is wrapped twice,
                        // once for the user and once for the pharmacy, so both can decrypt the
                        // same chat.
                        createdOrderData.aesChatKey = Static.securityController.createAesKey(32);
                        createdOrderData.ownEncryptedChatKey = ownRsa.encryptData(createdOrderData.aesChatKey);
                        createdOrderData.pharmacyEncryptedChatKey = pharmacyRsa.encryptData(createdOrderData.aesChatKey);
                        // Item ids start at 1: three items get ids 1, 2 and 3, in the order of the
                        // given list.
                        int currentItemId = 0;
                        for (OrderItem orderItem : orderItems){
                            currentItemId++;
                            // The new item is built from the given one, and the id and wrapped
                            // keys are set on the new object that goes into the order.
                            OrderItem newOrderItem = new OrderItem(orderItem);
                            newOrderItem.itemId = currentItemId;
                            // Each item's own aesKey is wrapped for both parties; sendOrder later
                            // sends these as the item's two key entries.
                            newOrderItem.ownEncryptedKey = ownRsa.encryptData(newOrderItem.aesKey);
                            newOrderItem.pharmacyEncryptedKey = pharmacyRsa.encryptData(newOrderItem.aesKey);
                            createdOrderData.orderItems.add(newOrderItem);
                        }

                    }
                    sendOrder(createdOrderData, callback);
                }
                else callback.onCallback(1);
            }
        });
        // The returned object is filled only after the public key arrives, so its fields and
        // orderItems are empty until then.
        return  createdOrderData;
    }

    /**
     * Writes every order, and the last pharmacy with its agreed flag, to the encrypted file
     * orders.dat. loadOrders reads back the same three keys.
     */
    public void saveOrders(){
        try{
            JSONObject jsonObject = new JSONObject();
            JSONArray orderArray = new JSONArray();
            for (OrderData orderData : this.orders) orderArray.put(orderData.getAsJson());
            jsonObject.put("orders", orderArray);
            if (lastPharmacy != null) {
                jsonObject.put("lastPharmacy", lastPharmacy.getAsJson());
                // lastPharmacyAgreed is written only together with lastPharmacy; without one,
                // loadOrders falls back to false.
                jsonObject.put("lastPharmacyAgreed", lastPharmacyAgreed);
            }
            FileController.saveEncryptedJson("orders.dat", jsonObject);
        }
        catch (Exception err){
            // Save errors are only printed; the in-memory lists stay as they are and the file
            // keeps its previous content or none.
            err.printStackTrace();
        }
    }

    /**
     * Inserts or replaces by orderId in both the orders list and ordersById. A replaced order
     * moves to the end of the list, so callers sort afterwards to restore the newest-first order.
     */
    public void addOrder(int orderId, OrderData orderDataNew){
        // A null order is ignored, so neither collection ever holds null from this method.
        if (orderDataNew == null) return;
        for (OrderData orderData : this.orders){
            if (orderData.orderId == orderId){
                // Removing inside the for-each is followed straight away by return, so the
                // iterator is never advanced after the change and no
                // ConcurrentModificationException arises.
                this.orders.remove(orderData);
                this.orders.add(orderDataNew);
                this.ordersById.put(orderId, orderDataNew);
                return;
            }
        }
        this.orders.add(orderDataNew);
        this.ordersById.put(orderId, orderDataNew);
    }
    /**
     * Rebuilds the orders from orders.dat, recomputing each order's new-message count, then
     * restores the last pharmacy and its agreed flag. A missing or unreadable file leaves the
     * current lists as they are, and the list is still sorted.
     */
    public void loadOrders(){
        try{
            JSONObject jsonObject = FileController.loadEncryptedJson("orders.dat");
            if (jsonObject != null){
                JSONArray ordersArray = jsonObject.optJSONArray("orders");
                if (ordersArray != null)
                    for (int count = 0; count < ordersArray.length(); count++){
                        OrderData orderData = new OrderData();
                        orderData.setFromJson(ordersArray.getJSONObject(count));
                        orderData.calcNewMessageCount();
                        // Going through addOrder means a duplicate orderId in the file keeps only
                        // the later entry, in both collections.
                        addOrder(orderData.orderId, orderData);
                    }
                JSONObject lastPharmacyObject = jsonObject.optJSONObject("lastPharmacy");
                if (lastPharmacyObject != null){
                    lastPharmacy = new PharmacyInfo();
                    lastPharmacy.setFromJson(lastPharmacyObject);
                }
                this.lastPharmacyAgreed = jsonObject.optBoolean("lastPharmacyAgreed", false);
            }
            // Sorting runs even when no file exists, so the order of the list is the same on every
            // exit path without an exception.
            sortOrders();
        }
        catch (Exception err){
            err.printStackTrace();
        }
    }

    /**
     * Sorts the orders list newest first by timestamp, so every order in it needs a non-null
     * timestamp.
     */
    public void sortOrders(){
        Collections.sort(this.orders, new Comparator<OrderData>() {
            @Override
            public int compare(OrderData orderData1, OrderData orderData2) {
                // Negating compareTo reverses the natural order: if orderData1 is later, compareTo
                // is positive, the product is negative, and orderData1 comes first.
                return orderData1.timestamp.compareTo(orderData2.timestamp) * -1;
            }
        });
    }

    /**
     * Fetches one order from the server and merges it. For an order not known locally, it rebuilds
     * the pharmacy link, timestamp, chat key and items from the answer. For every order it
     * decrypts and merges the messages, then stores, notifies, sorts and saves.
     */
    public void loadOrder(int orderId){
        try{
            JSONObject requestObject = new JSONObject();
            requestObject.put("orderId", orderId);
            Static.connectionController.sendJson("getOrder", requestObject, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(final Integer errorcode, final JSONObject jsonObject) {
                    // All parsing and merging runs on the UI thread, keeping changes to orders and
                    // ordersById on one thread.
                    Static.actualActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if (errorcode == 0) {
                                    JSONObject orderObject = jsonObject.optJSONObject("order");
                                    if (orderObject != null){
                                        int orderId = orderObject.getInt("orderId");
                                        // The id from the answer is used for the lookup, not the
                                        // requested orderId parameter.
                                        OrderData orderData = ordersById.get(orderId);
                                        boolean orderCreated = false;
                                        // Only an unknown order is rebuilt from the server data; a
                                        // known order keeps its local pharmacy, keys and items,
                                        // and only its messages are merged below.
                                        if (orderData == null){
                                            orderCreated = true;
                                            orderData = new OrderData();
                                            orderData.orderId = orderId;
                                            orderData.pharmacyId = orderObject.getInt("pharmacyId");
                                            // If the pharmacy is not cached, its info is loaded
                                            // asynchronously. The order is first stored with a
                                            // null pharmacyInfo, which is filled in and saved once
                                            // the load returns.
                                            orderData.pharmacyInfo = Static.pharmacyController.pharmaciesById.get(orderData.pharmacyId);
                                            if (orderData.pharmacyInfo == null){
                                                final OrderData callbackOrderData = orderData;
                                                Static.pharmacyController.loadPharmacyInfo(orderData.pharmacyId, new PharmacyControllerLoadedPharmacyInfoCallback() {
                                                    @Override
                                                    public void onCallback(final PharmacyInfo pharmacyInfo) {
                                                        Static.actualActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                callbackOrderData.pharmacyInfo = pharmacyInfo;
                                                                saveOrders();
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                            // optString returns an empty string, not null, when
                                            // the field is missing; the value is passed as it is
                                            // to parseIso8601DateTime.
                                            String timeStampString = orderObject.optString("timeStamp");
                                            if (timeStampString != null){
                                                orderData.timestamp = DateUtils.parseIso8601DateTime(timeStampString);
                                            }
                                            JSONArray chatKeysArray = orderObject.optJSONArray("chatKeys");
                                            if (chatKeysArray != null){
                                                for (int keyCount = 0; keyCount < chatKeysArray.length(); keyCount++){
                                                    JSONObject keyObject = (JSONObject)chatKeysArray.get(keyCount);
                                                    String keyUserAccountId = keyObject.optString("userAccountId");
                                                    // Of the chat key entries, only the one whose
                                                    // userAccountId equals this account is used, and the
                                                    // chat key is unwrapped with the user's own RSA key.
                                                    if (keyUserAccountId != null && keyUserAccountId.equals(Static.connectionController.userAccountId)){
                                                        String keyString = keyObject.optString("key");
                                                        if (keyString != null) orderData.aesChatKey = Static.securityController.getOwnRSAKey().decryptData(Base64.decode(keyString.getBytes("UTF-8"), Base64.NO_WRAP));
                                                    }
                                                }
                                            }
                                            JSONArray orderItemsArray = orderObject.optJSONArray("items");
                                            if (orderItemsArray != null){
                                                for (int itemCount = 0; itemCount < orderItemsArray.length(); itemCount++){
                                                    OrderItem orderItem = new OrderItem();
                                                    JSONObject orderItemObject = (JSONObject)orderItemsArray.get(itemCount);
                                                    // The explicit null default makes a missing type
                                                    // skip the parsing; such an item is still added,
                                                    // with no fields set.
                                                    String type = orderItemObject.optString("type", null);
                                                    if (type != null){
                                                        // A text item carries its own RSA-wrapped key; that
                                                        // key is unwrapped and then used with the item's iv
                                                        // to decrypt the text.
                                                        if (type.equals("text")) {
                                                            orderItem.type = "text";
                                                            String keyString = orderItemObject.optString("key");
                                                            String ivString = orderItemObject.optString("iv");
                                                            String textString = orderItemObject.optString("text");
                                                            if (keyString != null && ivString != null && textString != null){
                                                                byte[] key = Base64.decode(keyString, Base64.NO_WRAP);
                                                                byte[] text = Base64.decode(textString, Base64.NO_WRAP);
                                                                orderItem.iv = Base64.decode(ivString, Base64.NO_WRAP);
                                                                orderItem.aesKey = Static.securityController.getOwnRSAKey().decryptData(key);
                                                                orderItem.text = new String(Static.securityController.decryptWithAesKey(orderItem.aesKey, orderItem.iv, text));
                                                            }
                                                        }
                                                        else{
                                                            // Any other item type is shown as a text item with a
                                                            // fixed placeholder text instead of its content.
                                                            orderItem.type = "text";
                                                            orderItem.text = "Rezept bei der Apotheke hinterlegt";
                                                        }
                                                    }
                                                    orderData.orderItems.add(orderItem);
                                                }
                                            }
                                        }
                                        // Messages are merged for new and known orders alike, each
                                        // decrypted with the order's chat key.
                                        JSONArray messagesArray = orderObject.optJSONArray("messages");
                                        if (messagesArray != null){
                                            for (int messageCount = 0; messageCount < messagesArray.length(); messageCount++){
                                                JSONObject messageObject = (JSONObject)messagesArray.get(messageCount);
                                                OrderMessage orderMessage = new OrderMessage();
                                                orderMessage.setFromServerJsonAndDecrypt(messageObject, orderData.aesChatKey);
                                                // For a newly rebuilt order orderCreated is true, so
                                                // its initial messages are not counted as new.
                                                addMessageToOrder(orderData, orderMessage, orderCreated);
                                            }
                                            orderData.sortMessages();
                                        }
                                        // The order is stored before processOrderChanged, so
                                        // listeners notified there can already find it in the
                                        // collections.
                                        addOrder(orderData.orderId, orderData);
                                        processOrderChanged(orderData);
                                        sortOrders();
                                        saveOrders();
                                    }
                                }
                            }
                            catch(Exception err){
                                err.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
        catch(Exception err){
            err.printStackTrace();
        }
    }

    /**
     * Merges one message into the order under orderLock. A message with the same pos replaces the
     * old one at its index, and any other message is appended. It is flagged new unless it comes
     * with a newly created order, or replaces a message that was already read.
     */
    public void addMessageToOrder(OrderData orderData, OrderMessage orderMessage, Boolean orderCreated){
        lock();
        // The message starts as new, and only the import of a freshly created order clears that
        // flag.
        orderMessage.isNew = true;
        if (orderCreated) orderMessage.isNew = false;
        boolean add = true;
        for (int count = 0; count < orderData.messages.size(); count++){
            OrderMessage oldMessage = orderData.messages.get(count);
            // Messages are identified by pos alone. For example, if the server sends pos 4 again,
            // it replaces the local message at pos 4 and no duplicate is added.
            if (oldMessage.pos == orderMessage.pos){
                // When replacing, a known order keeps the old message's isNew, so a message
                // already read does not become new again.
                if (orderCreated) orderMessage.isNew = false;
                else orderMessage.isNew = oldMessage.isNew;
                orderData.messages.remove(count);
                // Inserting at the old index keeps the list order; sortMessages is still called
                // afterwards by the callers that pass server data.
                orderData.addOrderMessage(orderMessage, count);
                add = false;
                break;
            }
        }
        if (add){
            orderData.addOrderMessage(orderMessage);
        }
        unlock();
    }

    /**
     * Sorts the messages, recounts new ones, and tells the current activity on the UI thread if it
     * implements OrderChangedInterface.
     */
    public void processOrderChanged(OrderData orderData){
        orderData.sortMessages();
        orderData.calcNewMessageCount();
        if (Static.actualActivity instanceof OrderChangedInterface){
            final OrderData sendOrderData = orderData;
            Static.actualActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The type is checked again inside the runnable because Static.actualActivity
                    // may change before the runnable runs.
                    if (Static.actualActivity instanceof OrderChangedInterface) ((OrderChangedInterface)Static.actualActivity).orderChanged(sendOrderData);
                }
            });
        }
    }

    /**
     * Requests the order overview and syncs with it. Orders that are unknown locally, or whose
     * message count differs from the server's lastMessagePos, are reloaded through loadOrder.
     * Local orders missing from the answer are removed.
     */
    public void getOrderOverview(){
        try{
            JSONObject requestObject = new JSONObject();
            // The type value 0 is sent as it stands.
            requestObject.put("type", 0);
            Static.connectionController.sendJson("getOrderOverview", requestObject, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer errorcode, JSONObject jsonObject) {
                    try{
                        final HashSet<Integer> onlineOrderIds = new HashSet<Integer>();
                        if (errorcode == 0){
                            // getJSONArray throws if orders is missing; the catch then prints the
                            // error and, since the removal runnable has not been posted, no local
                            // order is deleted.
                            JSONArray ordersArray = jsonObject.getJSONArray("orders");
                            for (int count = 0; count < ordersArray.length(); count++){
                                JSONObject orderObject = (JSONObject)ordersArray.get(count);
                                // Entries without an orderId become -1; they are skipped both for
                                // reloading and for the set of ids kept online.
                                int orderId = orderObject.optInt("orderId", -1);
                                if (orderId > -1) onlineOrderIds.add(orderId);
                                // A missing lastMessagePos counts as 1, so an order known locally
                                // with exactly one message is then not reloaded.
                                int lastMessagePos = orderObject.optInt("lastMessagePos", 1);
                                if (orderId > -1 && lastMessagePos > -1){
                                    OrderData orderData = ordersById.get(orderId);
                                    // The counts are compared, not the positions: with 3 local
                                    // messages and lastMessagePos 5, the order is reloaded.
                                    if (orderData == null || orderData.messages.size() != lastMessagePos){
                                        loadOrder(orderId);
                                    }
                                }
                            }
                            // Orders to drop are collected first and removed afterwards, because
                            // orderDeleted removes from orders and would shift the indexes of the
                            // loop above. Both run on the UI thread, where the orders list changes.
                            Static.mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<OrderData> deletedOrdersData = new ArrayList<OrderData>();
                                    // Any local order whose id is absent from onlineOrderIds is
                                    // collected. If the server lists no orders, every local order
                                    // is removed.
                                    for (int count = 0; count < orders.size(); count++){
                                        if (!onlineOrderIds.contains(orders.get(count).orderId)) deletedOrdersData.add(orders.get(count));
                                    }
                                    for (int count = 0; count < deletedOrdersData.size(); count++){
                                        orderDeleted(deletedOrdersData.get(count));
                                    }
                                }
                            });
                        }
                    }
                    catch (Exception err){
                        err.printStackTrace();
                    }
                }
            });
        }
        catch(Exception err){
            err.printStackTrace();
        }
    }

    /**
     * Sends one message to the server. A picture sends its fileToken; any other type sends its
     * text encrypted with the chat key and the message's iv. On success it takes the server's pos,
     * clears isUploading, resorts, saves and notifies the upload observer on the UI thread.
     */
    public void sendOrderMessageToServer(final OrderMessage orderMessage, final OrderData orderData){
        try{
            JSONObject messageObject = new JSONObject();
            messageObject.put("orderId", orderData.orderId);
            messageObject.put("iv", Base64.encodeToString(orderMessage.iv, Base64.NO_WRAP));
            // The type is sent as its numeric value from getNumVal, not as a name.
            messageObject.put("type", orderMessage.type.getNumVal());
            final String requestId = Base64.encodeToString(Static.securityController.createAesKey(18), Base64.NO_WRAP);
            // Pictures are sent by fileToken only; the image itself was uploaded earlier by
            // sendChatImage.
            if (orderMessage.type == OrderMessageType.PICTURE) messageObject.put("fileToken", orderMessage.fileToken);
            else messageObject.put("message", Base64.encodeToString(Static.securityController.encryptWithAesKey(orderData.aesChatKey, orderMessage.iv, orderMessage.message.getBytes("UTF-8")), Base64.NO_WRAP));
            Static.connectionController.sendJson("sendMessage", messageObject, JsonRequestSendMode.LOGGEDIN, requestId, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer errorcode, final JSONObject jsonObject) {
                    try{
                        if (errorcode == 0){
                            // On an error nothing changes, so the message keeps its local pos and
                            // stays marked as uploading.
                            Static.mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The server's pos replaces the one guessed locally; optInt
                                    // gives 0 if the answer lacks it.
                                    orderMessage.pos = jsonObject.optInt("pos");
                                    orderMessage.isUploading = false;
                                    orderData.sortMessages();
                                    saveOrders();
                                    // The observer is held through a reference that can return
                                    // null; a null result is skipped.
                                    if (orderMessage.uploadObserver != null){
                                        OrderMessageUploadObserver uploadObserver = orderMessage.uploadObserver.get();
                                        if (uploadObserver != null) uploadObserver.orderMessageUploaded(orderMessage);
                                    }
                                }
                            });

                        }
                    }
                    catch (Exception err){
                        err.printStackTrace();
                    }
                }
            });
        }
        catch(Exception err){
            err.printStackTrace();
        }
    }

    /**
     * Adds a text message to the order at once, marked as uploading, then sends it;
     * sendOrderMessageToServer later replaces its pos and clears the flag.
     */
    public void sendChatMessage(OrderData orderData, String text){
        try{
            OrderMessage newOrderMessage = new OrderMessage();
            newOrderMessage.timestamp = new Date();
            newOrderMessage.from = OrderMessageFrom.USER;
            newOrderMessage.type = OrderMessageType.TEXT;
            newOrderMessage.message = text;
            // The local pos guesses the next position: with 4 messages the new one gets 5.
            newOrderMessage.pos = orderData.messages.size() + 1;
            // A fresh nonce per message keeps the chat key from being reused with the same CTR
            // nonce.
            newOrderMessage.iv = Static.securityController.createAesCtrNonce();
            newOrderMessage.isUploading = true;
            orderData.addOrderMessage(newOrderMessage);
            sendOrderMessageToServer(newOrderMessage, orderData);
        }
        catch(Exception err){
            // If anything throws, the message may already have been added locally but not sent.
            err.printStackTrace();
        }
    }

    /**
     * Adds an image message locally and sends it. The bitmap is resized, a thumbnail made, and the
     * image compressed to JPEG, encrypted with the chat key and saved under a random file name.
     * Then it prepares an upload slot, uploads the file on a background thread, and sends the
     * message with the returned fileToken.
     */
    public void sendChatImage(final OrderData orderData, Bitmap bitmap){
        try{
            final OrderMessage newOrderMessage = new OrderMessage();
            newOrderMessage.timestamp = new Date();
            newOrderMessage.from = OrderMessageFrom.USER;
            newOrderMessage.type = OrderMessageType.PICTURE;
            newOrderMessage.pos = orderData.messages.size() + 1;
            newOrderMessage.iv = Static.securityController.createAesCtrNonce();
            newOrderMessage.isUploading = true;
            // The random UUID file name keeps the image files of different messages apart in local
            // storage.
            newOrderMessage.fileName = UUID.randomUUID().toString();
            // The image is first resized with limits of 600 by 600, and the thumbnail is made from
            // that resized bitmap with limits of 300 by 300.
            bitmap = DesignController.resizeBitmap(bitmap, 600, 600);
            newOrderMessage.thumbnail = DesignController.resizeBitmap(bitmap, 300, 300);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 80; the resulting bytes are encrypted as a whole with the message's
            // own nonce.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] encryptedImage = Static.securityController.encryptWithAesKey(orderData.aesChatKey, newOrderMessage.iv, stream.toByteArray());
            // Only the encrypted bytes are written to disk, and that file is what gets uploaded
            // below.
            FileController.saveFile(newOrderMessage.fileName, encryptedImage);
            orderData.addOrderMessage(newOrderMessage);
            JSONObject jsonObject = new JSONObject();
            // The announced size is that of the encrypted bytes, which is what the upload sends.
            jsonObject.put("fileSize", encryptedImage.length);
            Static.connectionController.sendJson("prepareFileUpload", jsonObject, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer errorcode, JSONObject jsonObject) {
                    try{
                        if (errorcode == 0){
                            final String uploadToken = jsonObject.getString("uploadToken");
                            final String uploadUrl = jsonObject.getString("uploadUrl");
                            // The upload blocks, so it runs on AsyncTask's executor; only sending
                            // the message returns to the UI thread.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<KeyValueItem> headerKeyValueItems = new ArrayList<KeyValueItem>();
                                    headerKeyValueItems.add(new KeyValueItem("uploadToken", uploadToken));
                                    String jsonString = HttpHelper.uploadFile(uploadUrl, headerKeyValueItems, "messageImage", newOrderMessage.fileName).result;
                                    try{
                                        JSONObject jsonObject = new JSONObject(jsonString);
                                        // A fileToken is taken only from a parsable JSON answer;
                                        // the default null marks a missing one.
                                        newOrderMessage.fileToken = jsonObject.optString("fileToken", null);
                                    }
                                    catch(Exception err){
                                        err.printStackTrace();
                                    }
                                    // Without a fileToken (failed upload or unparsable answer) the
                                    // message is not sent and stays marked as uploading.
                                    if (newOrderMessage.fileToken == null) return;
                                    Static.mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendOrderMessageToServer(newOrderMessage, orderData);
                                        }
                                    });
                                }
                            });
                        }
                    }
                    catch (Exception err){
                        err.printStackTrace();
                    }
                }
            });
        }
        catch(Exception err){
            err.printStackTrace();
        }
    }

    /**
     * Asks the server to cancel the order. On success it adds a local status message of type
     * ORDERSTATUS with state CANCELEDBYUSER, sorts and saves. The callback gets the server's error
     * code in both cases.
     */
    public void cancelOrder(final OrderData orderData, final OrderControllerCancelOrderCallback callback){
        try{
            JSONObject requestObject = new JSONObject();
            requestObject.put("orderId", orderData.orderId);
            final String requestId = Base64.encodeToString(Static.securityController.createAesKey(18), Base64.NO_WRAP);
            Static.connectionController.sendJson("cancelOrder", requestObject, JsonRequestSendMode.LOGGEDIN, requestId, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer errorcode, JSONObject jsonObject) {
                    if (errorcode == 0){
                        OrderMessage newMessage = new OrderMessage();
                        newMessage.timestamp = new Date();
                        newMessage.type = OrderMessageType.ORDERSTATUS;
                        newMessage.from = OrderMessageFrom.USER;
                        newMessage.orderState = OrderState.CANCELEDBYUSER;
                        // Like chat messages, the status message takes the next local pos: with 6
                        // messages it gets 7.
                        newMessage.pos = orderData.messages.size() + 1;
                        orderData.addOrderMessage(newMessage);
                        orderData.sortMessages();
                        saveOrders();
                    }
                    callback.onCallback(errorcode);
                }
            });
        }
        catch (Exception err){
            // If building the request throws, the error is printed and callback is not called.
            err.printStackTrace();
        }
    }

    /**
     * Asks the server to delete the order and, on success, removes it locally with its files. The
     * callback gets the server's error code either way, and a failure while building the request
     * only prints the error.
     */
    public void deleteOrder(final OrderData orderData, final OrderControllerCancelOrderCallback callback){
        try{
            JSONObject requestObject = new JSONObject();
            requestObject.put("orderId", orderData.orderId);
            final String requestId = Base64.encodeToString(Static.securityController.createAesKey(18), Base64.NO_WRAP);
            Static.connectionController.sendJson("deleteOrder", requestObject, JsonRequestSendMode.LOGGEDIN, requestId, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer errorcode, JSONObject jsonObject) {
                    if (errorcode == 0){
                        orderDeleted(orderData);
                    }
                    callback.onCallback(errorcode);
                }
            });
        }
        catch (Exception err){
            err.printStackTrace();
        }
    }

    /**
     * Deletes the local files of the order's items, then removes the order from ordersById and
     * from orders, and saves. This is used after a server delete, and for orders that are absent
     * from the overview.
     */
    public void orderDeleted(OrderData orderData){
        for (int count = 0; count < orderData.orderItems.size(); count++){
            OrderItem orderItem = orderData.orderItems.get(count);
            if (orderItem.fileName != null) FileController.deleteFile(orderItem.fileName);
        }
        // Order id 0 is skipped when removing from the map; the list removal uses object identity
        // and does not depend on the id.
        if (orderData.orderId != 0) ordersById.remove(orderData.orderId);
        orders.remove(orderData);
        saveOrders();
    }

    /**
     * Sums the new-message counts of all orders and sets the app icon badge to that sum through
     * ShortcutBadger, or removes the badge when the sum is 0. It also returns the sum.
     */
    public int getNewMessagesCount(){
        int msgCount = 0;
        for(OrderData orderData : orders) msgCount += orderData.newMessageCount;
        if (msgCount > 0) ShortcutBadger.applyCount(Static.mainActivity, msgCount);
        else ShortcutBadger.removeCount(Static.mainActivity);
        return msgCount;
    }

    /**
     * Shows either a cancel confirmation or a refusal, depending on the order's last status.
     * callback receives true only if the user confirmed and the server cancel returned 0.
     */
    public void abortOrderWithAlert(final OrderData orderData, final Activity activity, final OrderControllerOrderAlertActionCallback callback){
        // Only orders whose last status has a numeric value of 20 or less can be cancelled;
        // anything above gets the refusal dialog.
        if (orderData.getLastStatus().getNumVal() <= 20) {
            MainController.getAlertDialogBuilder(activity)
                    .setTitle("Stornieren")
                    .setMessage(R.string.abortOrderText)
                    .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Static.actualActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Static.orderController.cancelOrder(orderData, new OrderControllerCancelOrderCallback() {
                                        @Override
                                        public void onCallback(Integer errorcode) {
                                            // The server error code is reduced to a boolean for
                                            // the caller.
                                            callback.onCallback(errorcode == 0);
                                        }
                                    });
                                }
                        });
                        }
                    })
                    .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining reports false without contacting the server.
                            callback.onCallback(false);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else{
            // The refusal dialog only reports false, and only after the user taps OK.
            MainController.getAlertDialogBuilder(activity)
                    .setTitle("Stornieren nicht möglich")
                    .setMessage("Eine Stornierung ist bei einer aktiven Vorbestellung nicht möglich")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Static.actualActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCallback(false);
                                }
                            });
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Like abortOrderWithAlert, but deletion is allowed only when the last status has a numeric
     * value of 50 or more, and it calls deleteOrder.
     */
    public void deleteOrderWithAlert(final OrderData orderData, Activity activity, final OrderControllerOrderAlertActionCallback callback){
        // For example, a last status of 49 shows the refusal dialog and reports false.
        if (orderData.getLastStatus().getNumVal() >= 50) {
            MainController.getAlertDialogBuilder(activity)
                    .setTitle("Löschen")
                    .setMessage("Wollen Sie die Vorbestellung löschen?")
                    .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Static.actualActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Static.orderController.deleteOrder(orderData, new OrderControllerCancelOrderCallback() {
                                        @Override
                                        public void onCallback(Integer errorcode) {
                                            callback.onCallback(errorcode == 0);
                                        }
                                    });
                                }
                            });
                        }
                    })
                    .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onCallback(false);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else{
            MainController.getAlertDialogBuilder(activity)
                    .setTitle("Löschen nicht möglich")
                    .setMessage("Eine Vorbestellung kann erst gelöscht werden wenn diese abgeschlossen wurde")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Static.actualActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCallback(false);
                                }
                            });
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Copies the logoBanner and chatIcon of the given pharmacy into every stored order of the same
     * pharmacy, and saves only if something actually changed.
     */
    public void checkOldOrdersPharmacyInfo(PharmacyInfo pharmacyInfo){
        boolean changed = false;
        for (int count = 0; count < this.orders.size(); count++){
            OrderData orderData = this.orders.get(count);
            // Orders without pharmacy info or id are skipped; the ids are compared with equals.
            if (orderData.pharmacyInfo != null && orderData.pharmacyInfo.pharmacyId != null && orderData.pharmacyInfo.pharmacyId.equals(pharmacyInfo.pharmacyId)){
                if (!Helpers.stringValueEquals(orderData.pharmacyInfo.logoBanner, pharmacyInfo.logoBanner)){
                    orderData.pharmacyInfo.logoBanner = pharmacyInfo.logoBanner;
                    changed = true;
                }
                if (!Helpers.stringValueEquals(orderData.pharmacyInfo.chatIcon, pharmacyInfo.chatIcon)){
                    orderData.pharmacyInfo.chatIcon = pharmacyInfo.chatIcon;
                    changed = true;
                }
            }
        }
        // Saving only on change avoids rewriting the encrypted file when nothing differs.
        if (changed) this.saveOrders();
    }

    /**
     * Maps an availability id to whether to show it, a colour drawable and a label. The default is
     * hidden and red.
     */
    public static AvailabilityInfos getAvailabilityData(Integer availabilityId){
        AvailabilityInfos result = new AvailabilityInfos();
        result.show = false;
        result.color = R.drawable.availability_red;
        // A null id returns the hidden red default, with no text set.
        if (availabilityId == null) return result;
        // Ids 5 and 3 give the same green result, 4 yellow, and 2 red with a label. Any other id,
        // for example 1, falls through to the hidden default.
        switch(availabilityId){
            case 5:
                result.show = true;
                result.color = R.drawable.availability_green;
                result.text = "verfügbar";
                break;
            case 4:
                result.show = true;
                result.color = R.drawable.availability_yellow;
                result.text = "kurzfristig verfügbar";
                break;
            case 3:
                result.show = true;
                result.color = R.drawable.availability_green;
                result.text = "verfügbar";
                break;
            case 2:
                result.show = true;
                result.color = R.drawable.availability_red;
                result.text = "muss bestellt werden";
                break;
        }
        return result;
    }

    /**
     * Whether the user agreed for lastPharmacy; it is persisted only together with lastPharmacy.
     */
    public boolean lastPharmacyAgreed;
    /**
     * The pharmacy of the most recent order attempt, set by createAndSendOrder and restored by
     * loadOrders.
     */
    public PharmacyInfo lastPharmacy;
    public PharmacyInfo[] pharmacyBranches;
    /**
     * Read by createAndSendOrder as the pharmacyInfo of the new order, so it must be set before
     * ordering.
     */
    public PharmacyInfo actualPharmacyInfo;
    public OrderItem actualEditOrderItem;
    /**
     * Kept newest first by sortOrders; every entry also appears in ordersById, through addOrder
     * and orderDeleted.
     */
    public  ArrayList<OrderData> orders = new ArrayList<OrderData>();
    /**
     * The TreeMap gives lookups by order id for loadOrder and getOrderOverview. sendOrder may
     * enter an order here before it joins the list.
     */
    public Map<Integer, OrderData> ordersById = new TreeMap<Integer, OrderData>();
    /**
     * FIFO queue, consumed from the front by uploadInOrder; guarded by this controller's monitor.
     */
    private ArrayList<UploadTask> uploadTasks = new ArrayList<UploadTask>();
    /**
     * Taken by addMessageToOrder, and exposed through lock and unlock, so that message list
     * changes are not interleaved.
     */
    private Lock orderLock = new ReentrantLock();
}
