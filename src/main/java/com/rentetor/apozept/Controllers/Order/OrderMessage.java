/*
 * Represents one order chat message and fills it from two formats. getAsJson and setFromJson
 * handle the app's own JSON form. setFromServerJsonAndDecrypt reads the server's format and
 * decrypts text and pickup-code payloads with a chat key that the caller supplies. Enums are
 * stored as their numeric codes. loadThumbnail decrypts the stored file with the OrderData chat
 * key and this message's iv.
 */
package com.rentetor.apozept.Controllers.Order;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.rentetor.apozept.Controllers.DesignController;
import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.DateUtils;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.Static;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONObject;

public class OrderMessage {
    public int messageId;

    public String message;
    public Date timestamp;
    public OrderMessageType type;
    public OrderMessageFrom from;
    /**
     * Sort key used by OrderData.sortMessages.
     */
    public int pos;
    public byte[] iv;
    public int intValue;
    public String fileName;
    public String fileToken;
    public Bitmap thumbnail;
    public boolean isNew;
    public OrderState orderState;
    public JSONObject additionalData;

    /**
     * Held weakly, so a pending upload does not keep its observer from being garbage collected.
     */
    public WeakReference<OrderMessageUploadObserver> uploadObserver;
    public boolean isUploading = false;

    /**
     * Any exception returns null; for example, a null type or from fails at getNumVal. orderState
     * is optional, and thumbnail and upload state are not saved.
     */
    public JSONObject getAsJson() {
        try {
            JSONObject obj = new JSONObject();

            obj.putOpt("messageId", this.messageId);
            obj.putOpt("message", this.message);
            obj.putOpt("timestamp", MainController.formatDateOrNull(this.timestamp));
            obj.putOpt("type", this.type.getNumVal());
            obj.putOpt("from", this.from.getNumVal());
            obj.putOpt("pos", this.pos);
            obj.putOpt("iv", MainController.base64EncodeOrNull(this.iv));
            obj.putOpt("intValue", this.intValue);
            if (this.orderState != null) {
                obj.putOpt("orderState", this.orderState.getNumVal());
            }
            obj.putOpt("fileName", this.fileName);
            obj.putOpt("fileToken", this.fileToken);
            obj.putOpt("isNew", this.isNew);
            obj.putOpt("additionalData", this.additionalData);

            return obj;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A missing type falls back to TEXT through fromInt(-1), while a missing from or orderState
     * becomes null.
     */
    public void setFromJson(JSONObject obj) {
        try {
            this.messageId = obj.optInt("messageId");
            this.message = obj.optString("message", null);
            this.timestamp = MainController.parseDate(obj.optString("timestamp", null));
            this.type = OrderMessageType.fromInt(obj.optInt("type", -1));
            this.from = OrderMessageFrom.fromInt(obj.optInt("from", -1));
            this.pos = obj.optInt("pos");
            this.iv = MainController.base64DecodeOrNull(obj.optString("iv", null));
            this.intValue = obj.optInt("intValue");
            this.orderState = OrderState.fromInt(obj.optInt("orderState", -1));
            this.fileName = obj.optString("fileName", null);
            this.fileToken = obj.optString("fileToken", null);
            this.isNew = obj.optBoolean("isNew", false);
            this.additionalData = obj.optJSONObject("additionalData");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * pos is read with getInt, so a missing pos throws right after messageId is set and the catch
     * ends parsing. The timestamp comes from the top-level timeStamp, else from message.timeStamp.
     */
    public void setFromServerJsonAndDecrypt(JSONObject obj, byte[] aesKey) {
        try {
            this.messageId = obj.optInt("messageId");
            String timeStampString = obj.optString("timeStamp", null);
            this.pos = obj.getInt("pos");

            JSONObject message = obj.optJSONObject("message");
            if (message != null) {
                if (timeStampString == null) {
                    timeStampString = message.optString("timeStamp", null);
                }
                this.from = OrderMessageFrom.fromInt(message.optInt("from", -1));
                this.type = OrderMessageType.fromInt(message.optInt("type", -1));
                JSONObject value = message.optJSONObject("value");
                if (this.type == OrderMessageType.TEXT && value != null) {
                     String msg = value.optString("textUnencrypted", null);
                     if (msg != null) {
                         this.message = msg;
                     } else if (value.optString("iv") != null && value.optString("textEncrypted") != null) {
                         // The text is decrypted with the passed chat key and the message's own
                         // iv, then read as UTF-8.
                         this.iv = Base64.decode(value.optString("iv"), Base64.NO_WRAP);
                         byte[] data = Base64.decode(value.optString("textEncrypted"), Base64.NO_WRAP);
                         data = Static.securityController.decryptWithAesKey(aesKey, this.iv, data);
                         this.message = new String(data, "UTF-8");
                     }
                } else if (this.type == OrderMessageType.ORDERSTATUS) {
                    // For status messages, value is a plain int rather than an object; unknown
                    // codes leave orderState null.
                    this.intValue = message.optInt("value");
                    this.orderState = OrderState.fromInt(this.intValue);
                } else if (this.type == OrderMessageType.PICKUPCODE) {
                    this.iv = Base64.decode(value.optString("iv"), Base64.NO_WRAP);
                    byte[] data = Base64.decode(value.optString("textEncrypted"), Base64.NO_WRAP);
                    data = Static.securityController.decryptWithAesKey(aesKey, this.iv, data);
                    // The decrypted pickup payload must itself be a JSON object; it is kept in
                    // additionalData.
                    this.additionalData = new JSONObject(new String(data, "UTF-8"));
                }
            }

            if (timeStampString != null) {
                this.timestamp = DateUtils.parseIso8601DateTime(timeStampString);
            }

            // When parsing gets this far, a missing or unparsed timestamp becomes the current
            // time, which OrderData.addOrderMessage later compares against.
            if (this.timestamp == null) {
                this.timestamp = new Date();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the order-wide chat key with this message's iv, and scales the image to 192x192.
     */
    public void loadThumbnail(OrderData orderData) {
        byte[] fileData = FileController.loadFile(this.fileName);
        if (fileData != null) {
            fileData = Static.securityController.decryptWithAesKey(orderData.aesChatKey, this.iv, fileData);
            Bitmap bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
            bmp = DesignController.resizeBitmap(bmp, 192, 192);
            this.thumbnail = bmp;
        }
    }
}
