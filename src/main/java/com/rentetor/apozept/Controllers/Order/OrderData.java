/*
 * Models one order (items, chat messages, chat key material and pharmacy link) and round-trips all
 * of it through JSON. setFromJson rebuilds items and messages from nested arrays, passing each
 * entry to OrderItem or OrderMessage. Messages go through addOrderMessage so lastActivityTimeStamp
 * tracks the newest one, and are then sorted by pos. getLastStatus relies on that sorted order and
 * scans from the end for the latest ORDERSTATUS message. Several methods read global controllers
 * through Static, so those must be set up before these methods are called.
 */
package com.rentetor.apozept.Controllers.Order;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.Static;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderData {
    public int orderId;
    public Date timestamp;

    public int pharmacyId;
    public PharmacyInfo pharmacyInfo;
    public ArrayList<OrderItem> orderItems = new ArrayList<>();

    public ArrayList<OrderMessage> messages = new ArrayList<>();

    public String aesChatKeyType;
    /**
     * Raw chat key bytes; OrderMessage.loadThumbnail uses them to decrypt each message's stored
     * file.
     */
    public byte[] aesChatKey;
    public byte[] ownEncryptedChatKey;
    public byte[] pharmacyEncryptedChatKey;

    /**
     * Newest message timestamp seen by addOrderMessage; stays null until a message with a
     * timestamp is added.
     */
    public Date lastActivityTimeStamp;

    public int newMessageCount = 0;

    public boolean isApozept;

    /**
     * Recounts messages flagged isNew from zero, then calls the global order controller's
     * getNewMessagesCount, whose return value is ignored here.
     */
    public void calcNewMessageCount() {
        newMessageCount = 0;
        for (OrderMessage msg : messages) {
            if (msg.isNew) {
                newMessageCount++;
            }
        }
        Static.orderController.getNewMessagesCount();
    }

    /**
     * Produces the form read back by setFromJson; putOpt omits any key whose value is null, so
     * unset strings and arrays leave no entry. Any exception makes this return null instead of a
     * partial object.
     */
    public JSONObject getAsJson() {
        try {
            JSONObject obj = new JSONObject();

            obj.putOpt("orderId", this.orderId);
            obj.putOpt("timestamp", MainController.formatDateOrNull(this.timestamp));

            obj.putOpt("pharmacyId", this.pharmacyId);
            // The pharmacy snapshot is nested only when present; otherwise only pharmacyId
            // survives, and getOwnOrGeneralPharmacyInfo falls back to the global lookup.
            if (this.pharmacyInfo != null) {
                obj.putOpt("pharmacy", this.pharmacyInfo.getAsJson());
            }

            obj.putOpt("isApozept", this.isApozept);

            obj.putOpt("aesChatKeyType", this.aesChatKeyType);
            obj.putOpt("aesChatKey", MainController.base64EncodeOrNull(this.aesChatKey));
            obj.putOpt("ownEncryptedChatKey", MainController.base64EncodeOrNull(this.ownEncryptedChatKey));
            obj.putOpt("pharmacyEncryptedChatKey", MainController.base64EncodeOrNull(this.pharmacyEncryptedChatKey));


            // Items and messages are always written as arrays, empty when the lists are empty.
            JSONArray jsonArray = new JSONArray();
            for (OrderItem item : this.orderItems) {
                jsonArray.put(item.getAsJson());
            }
            obj.putOpt("items", jsonArray);

            jsonArray = new JSONArray();
            for (OrderMessage message : this.messages) {
                jsonArray.put(message.getAsJson());
            }
            obj.putOpt("messages", jsonArray);

            return obj;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Meant for a fresh object: items and messages are appended to the existing lists, not
     * cleared, and missing ints default to 0. An exception stops parsing midway, keeping the
     * fields set so far.
     */
    public void setFromJson(JSONObject obj) {
        try {
            this.orderId = obj.optInt("orderId");
            this.timestamp = MainController.parseDate(obj.optString("timestamp", null));

            this.pharmacyId = obj.optInt("pharmacyId");
            JSONObject pharm = obj.optJSONObject("pharmacy");
            if (pharm != null) {
                this.pharmacyInfo = new PharmacyInfo();
                this.pharmacyInfo.setFromJson(pharm);
            }

            this.isApozept = obj.optBoolean("isApozept");

            this.aesChatKeyType = obj.optString("aesChatKeyType", null);
            this.aesChatKey = MainController.base64DecodeOrNull(obj.optString("aesChatKey",null));
            this.ownEncryptedChatKey = MainController.base64DecodeOrNull(obj.optString("ownEncryptedChatKey",null));
            this.pharmacyEncryptedChatKey = MainController.base64DecodeOrNull(obj.optString("pharmacyEncryptedChatKey",null));

            JSONArray jsonArray = obj.optJSONArray("items");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    OrderItem item = new OrderItem();
                    item.setFromJson(jsonArray.getJSONObject(i));
                    this.orderItems.add(item);
                }
            }

            jsonArray = obj.optJSONArray("messages");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    OrderMessage message = new OrderMessage();
                    message.setFromJson(jsonArray.getJSONObject(i));
                    // Goes through addOrderMessage so lastActivityTimeStamp follows the newest
                    // message timestamp.
                    this.addOrderMessage(message);
                }

                // Sorting once after all adds puts the list in the pos order that getLastStatus
                // scans.
                this.sortMessages();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An index of -1 appends; any other index inserts there and must lie within 0..size.
     * lastActivityTimeStamp only moves forward: with 10:00 stored, a 09:00 message leaves it,
     * while an 11:00 message replaces it. A message with a null timestamp throws here unless no
     * timestamp is stored yet.
     */
    public void addOrderMessage(OrderMessage message, int index) {
        if (index == -1) {
            this.messages.add(message);
        } else {
            this.messages.add(index, message);
        }

        if (this.lastActivityTimeStamp == null || message.timestamp.compareTo(this.lastActivityTimeStamp) > 0) {
            this.lastActivityTimeStamp = message.timestamp;
        }
    }
    public void addOrderMessage(OrderMessage message) {
        this.addOrderMessage(message, -1);
    }

    public void sortMessages() {
        // Ascending by pos; Collections.sort is stable, so messages with equal pos keep their
        // insertion order.
        Collections.sort(this.messages, new Comparator<OrderMessage>() {
            @Override
            public int compare(OrderMessage message1, OrderMessage message2) {
                if (message1.pos == message2.pos) {
                    return 0;
                } else if (message1.pos < message2.pos){
                    return -1;
                } else {
                    return 1;
                }
            }
        });
    }

    /**
     * Walking backward means the last ORDERSTATUS message in list order wins. With none it returns
     * CREATED (code 0), and it returns null if that message's orderState is null.
     */
    public OrderState getLastStatus() {
        ListIterator<OrderMessage> iterator = this.messages.listIterator(this.messages.size());
        while(iterator.hasPrevious()){
            OrderMessage m = iterator.previous();
            if (m.type == OrderMessageType.ORDERSTATUS) {
                return m.orderState;
            }
        }

        return OrderState.fromInt(0);
    }

    /**
     * Prefers the order's own pharmacy snapshot, otherwise looks up pharmacyId in the global
     * pharmaciesById.
     */
    public PharmacyInfo getOwnOrGeneralPharmacyInfo() {
        if (this.pharmacyInfo != null) {
            return this.pharmacyInfo;
        } else {
            return Static.pharmacyController.pharmaciesById.get(this.pharmacyId);
        }
    }

    /**
     * Synthetic user TEXT message dated with the order timestamp; it is not added to messages and
     * its pos stays 0.
     */
    public OrderMessage getMyOrderChatMessage() {
        OrderMessage message = new OrderMessage();
        message.type = OrderMessageType.TEXT;
        message.from = OrderMessageFrom.USER;
        message.message = "Meine Bestellung";
        message.timestamp = this.timestamp;
        return message;
    }

    /**
     * Builds an EANCODE message with the profile's eanPaybackNumber under the additionalData key
     * eanCode, and a caption chosen by the configured pharmacy type. Exceptions are swallowed, so
     * a partly filled message can be returned.
     */
    public OrderMessage getPaybackOrderChatMessage() {
        OrderMessage message = new OrderMessage();
        try {

            message.type = OrderMessageType.EANCODE;
            message.from = OrderMessageFrom.USER;
            if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
                message.message = "Einfach PAYBACK Barcode an der \nKasse vorzeigen und Punkte sammeln";
            } else {
                message.message = "Meine PAYBACK Karte:";
            }
            message.additionalData = new JSONObject();
            message.additionalData.put("eanCode", Static.profileController.eanPaybackNumber);
            message.timestamp = this.timestamp;
        } catch (Exception ex) {}

        return message;
    }
}
