/*
 * Represents one order line item, either text or an encrypted file, with product metadata, and
 * converts it to and from JSON. A new item gets fresh key and nonce material from the global
 * security controller, while the copy constructor shares the existing references. loadThumbnail
 * reads the item's file, decrypts it with aesKey and iv, and scales it to 196x196. The bitmap sits
 * in a transient field, so Java serialization skips it.
 */
package com.rentetor.apozept.Controllers.Order;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rentetor.apozept.Controllers.DesignController;
import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.Static;

import java.io.Serializable;

import org.json.JSONObject;

public class OrderItem implements Serializable {
    public int itemId;
    public String type;
    public String text;
    public Integer quantity;

    public String aesKeyType;
    public byte[] aesKey;
    public byte[] ownEncryptedKey;
    public byte[] pharmacyEncryptedKey;
    public byte[] iv;
    public String fileName;
    public String metaInfoEan;
    public String metaInfoPzn;
    public String metaInfoImageType;
    public byte[] metaInfoIv;

    public boolean isScannedProduct;
    public boolean isSearchedProduct;
    public String ePrescriptionId;
    public String productName;
    public String productQuantity;
    public String productUnit;

    // Artikelverfügbarkeit
    public String price;
    public Integer availability;

    public transient Bitmap thumbnail;

    /**
     * Each new item gets key type aes256ctr, a 32-byte key and two separately created nonces, iv
     * and metaInfoIv. setFromJson overwrites all of these with the decoded stored values.
     */
    public OrderItem() {
        this.aesKeyType = "aes256ctr";
        this.aesKey = Static.securityController.createAesKey(32);
        this.iv = Static.securityController.createAesCtrNonce();
        this.metaInfoIv = Static.securityController.createAesCtrNonce();

        this.isScannedProduct = false;

    }

    /**
     * Shallow copy: the byte arrays and the thumbnail bitmap are the same objects as in oldItem,
     * so changing one array's contents affects both items. price and availability are not copied.
     */
    public OrderItem(OrderItem oldItem) {
        this.itemId = oldItem.itemId;
        this.type = oldItem.type;
        this.text = oldItem.text;
        this.quantity = oldItem.quantity;
        this.aesKeyType = oldItem.aesKeyType;
        this.aesKey = oldItem.aesKey;
        this.ownEncryptedKey = oldItem.ownEncryptedKey;
        this.pharmacyEncryptedKey = oldItem.pharmacyEncryptedKey;
        this.iv = oldItem.iv;
        this.fileName = oldItem.fileName;
        this.thumbnail = oldItem.thumbnail;
        this.metaInfoEan = oldItem.metaInfoEan;
        this.metaInfoPzn = oldItem.metaInfoPzn;
        this.metaInfoImageType = oldItem.metaInfoImageType;
        this.metaInfoIv = oldItem.metaInfoIv;
        this.isScannedProduct = oldItem.isScannedProduct;
        this.isSearchedProduct = oldItem.isSearchedProduct;
        this.ePrescriptionId = oldItem.ePrescriptionId;
        this.productName = oldItem.productName;
        this.productQuantity = oldItem.productQuantity;
        this.productUnit = oldItem.productUnit;
    }

    /**
     * metaInfo is nested only when at least one of ean, pzn or imageType is set, while metaInfoIv
     * is always written at the top level. price, availability and thumbnail are not serialized.
     * Any exception returns null.
     */
    public JSONObject getAsJson() {
        try {
            JSONObject obj = new JSONObject();

            obj.putOpt("itemId", this.itemId);
            obj.putOpt("type", this.type);
            obj.putOpt("text", this.text);
            obj.putOpt("quantity", this.quantity);

            obj.putOpt("aesKeyType", this.aesKeyType);
            obj.putOpt("aesKey", MainController.base64EncodeOrNull(this.aesKey));
            obj.putOpt("ownEncryptedKey", MainController.base64EncodeOrNull(this.ownEncryptedKey));
            obj.putOpt("pharmacyEncryptedKey", MainController.base64EncodeOrNull(this.pharmacyEncryptedKey));
            obj.putOpt("iv", MainController.base64EncodeOrNull(this.iv));
            obj.putOpt("fileName", this.fileName);

            if (this.metaInfoEan != null || this.metaInfoPzn != null || this.metaInfoImageType != null) {
                JSONObject metaInfo = new JSONObject();
                metaInfo.putOpt("pzn", this.metaInfoPzn);
                metaInfo.putOpt("ean", this.metaInfoEan);
                metaInfo.putOpt("imageType", this.metaInfoImageType);

                obj.put("metaInfo", metaInfo);
            }
            obj.putOpt("metaInfoIv", MainController.base64EncodeOrNull(this.metaInfoIv));
            obj.putOpt("isScannedProduct", this.isScannedProduct);
            obj.putOpt("isSearchedProduct", this.isSearchedProduct);
            obj.putOpt("ePrescriptionId", this.ePrescriptionId);
            obj.putOpt("productName", this.productName);
            obj.putOpt("productQuantity", this.productQuantity);
            obj.putOpt("productUnit", this.productUnit);

            return obj;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * quantity defaults to 1. The product strings are read without a null default, so when absent
     * they become empty strings rather than null, which the isEmpty check below relies on.
     */
    public void setFromJson(JSONObject obj) {
        try {
            this.itemId = obj.optInt("itemId");
            this.type = obj.optString("type", null);
            this.text = obj.optString("text", null);
            this.quantity = obj.optInt("quantity", 1);

            this.aesKeyType = obj.optString("aesKeyType", null);
            this.aesKey = MainController.base64DecodeOrNull(obj.optString("aesKey"));
            this.ownEncryptedKey = MainController.base64DecodeOrNull(obj.optString("ownEncryptedKey"));
            this.pharmacyEncryptedKey = MainController.base64DecodeOrNull(obj.optString("pharmacyEncryptedKey"));
            this.iv = MainController.base64DecodeOrNull(obj.optString("iv"));
            this.fileName = obj.optString("fileName", null);

            // The three meta fields change only when a metaInfo object is present; otherwise they
            // keep their current values.
            JSONObject metaInfo = obj.optJSONObject("metaInfo");
            if (metaInfo != null) {
                this.metaInfoPzn = metaInfo.optString("pzn");
                this.metaInfoEan = metaInfo.optString("ean");
                this.metaInfoImageType = metaInfo.optString("imageType");
            }

            this.metaInfoIv = MainController.base64DecodeOrNull(obj.optString("metaInfoIv"));
            this.isScannedProduct = obj.optBoolean("isScannedProduct", false);
            this.isSearchedProduct = obj.optBoolean("isSearchedProduct", false);
            this.ePrescriptionId = obj.optString("ePrescriptionId");
            this.productName = obj.optString("productName");
            this.productQuantity = obj.optString("productQuantity");
            this.productUnit = obj.optString("productUnit");

            // Without a product name, take name and PZN from the item text ("PZN: ... Name: ...")
            if (this.productName.isEmpty() && this.text != null) {
                int startPzn = this.text.indexOf("PZN:");
                int startName = this.text.indexOf("Name:");
                if (startName > -1) {
                    // The offsets skip the label plus one space. For "PZN: 123 Name: Foo",
                    // startPzn is 0 and startName is 9, so productName is substring(15) = "Foo"
                    // and the PZN is substring(5, 9) = "123 ", with its trailing space. If "Name:"
                    // comes before "PZN:", the substring throws and the catch below ends parsing.
                    this.productName = this.text.substring(startName + 6);
                    if ((this.metaInfoPzn == null || this.metaInfoPzn.isEmpty()) && startPzn > -1) {
                        this.metaInfoPzn = this.text.substring(startPzn + 5, startName);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when FileController returns no data. aesKey and iv must be the values the file
     * was encrypted with, or the decrypted bytes will not decode into an image.
     */
    public void loadThumbnail() {
        byte[] fileData = FileController.loadFile(this.fileName);
        if (fileData != null) {
            fileData = Static.securityController.decryptWithAesKey(this.aesKey, this.iv, fileData);
            Bitmap bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
            bmp = DesignController.resizeBitmap(bmp,196, 196);
            this.thumbnail = bmp;
        }
    }
}
