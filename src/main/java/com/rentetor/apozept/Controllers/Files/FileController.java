/*
 * Reads and writes files in the app's private storage and encrypts data under a single AES key.
 * loadOrCreateAesKey has to run before any encrypted call. It unwraps own.k with the own RSA key,
 * or it creates a 32-byte key, wraps it and writes it out. Each encrypted file has a companion
 * file, the name plus .i, that holds its nonce.
 */
package com.rentetor.apozept.Controllers.Files;

import android.content.Context;

import com.rentetor.apozept.Security.RSAData;
import com.rentetor.apozept.Static;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class FileController {

    /**
     * Stays null until loadOrCreateAesKey runs; the encrypt and decrypt paths pass it on
     * unchecked.
     */
    static byte[] ownDataAesKey = null;

    /**
     * The wrapped key while own.k could not be written; encryptAndSaveFile writes it again first.
     */
    static byte[] unsavedEncryptedKey = null;

    public static byte[] loadFile(String name) {
        try {
            FileInputStream fis = Static.mainActivity.openFileInput(name);
            ByteArrayOutputStream bos =  new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ( (n = fis.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            fis.close();
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] loadFileAndDecrypt(String name) {
        // If either file is missing, loadFile returns null and that null is handed to
        // decryptWithAesKey.
        byte[] iv = loadFile(name + ".i");
        byte[] data = loadFile(name);
        return Static.securityController.decryptWithAesKey(ownDataAesKey, iv, data);
    }

    public static boolean saveFile(String name, byte[] data) {
        try {
            FileOutputStream fos = Static.mainActivity.openFileOutput(name, Context.MODE_PRIVATE);
            fos.write(data);
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void encryptAndSaveFile(String name, byte[] data) {
        // Retries the key write before any data is written. The pending copy is dropped only once
        // a write succeeds.
        if (unsavedEncryptedKey != null && saveFile("own.k", unsavedEncryptedKey)) unsavedEncryptedKey = null;
        // Decryption needs the same nonce, so a fresh one is created for every save and stored in
        // the .i file.
        byte[] iv = Static.securityController.createAesCtrNonce();
        byte[] encData = Static.securityController.encryptWithAesKey(ownDataAesKey, iv, data);
        saveFile(name + ".i", iv);
        saveFile(name, encData);
    }

    public static void loadOrCreateAesKey() {
        RSAData rsaData = Static.securityController.getOwnRSAKey();
        byte[] encryptedKey = loadFile("own.k");
        if (encryptedKey != null) {
            ownDataAesKey = rsaData.decryptData(encryptedKey);
        }
        else {
            ownDataAesKey = Static.securityController.createAesKey(32);
            encryptedKey = rsaData.encryptData(ownDataAesKey);
            if (!saveFile("own.k", encryptedKey)) unsavedEncryptedKey = encryptedKey;
        }
    }

    public static void saveEncryptedJson(String name, JSONObject json) {
        try {
            encryptAndSaveFile(name, json.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static JSONObject loadEncryptedJson(String name) {
        try {
            byte[] buffer = FileController.loadFileAndDecrypt(name);
            // A null buffer from a missing file makes this throw; the catch turns that, like any
            // other failure, into null.
            return new JSONObject(new String(buffer, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void deleteFile(String name) {
        try {
            Static.mainActivity.deleteFile(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
