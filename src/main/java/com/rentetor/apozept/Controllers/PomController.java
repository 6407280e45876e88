/*
 * Keeps the product-of-the-month menu title and icon. getPomData requests them from the server and
 * decodes the icon. It then stores the title and icon text through savePomData and refreshes
 * MainActivity on the UI thread. loadPomData restores the stored copy, so the menu can be filled
 * before a server response arrives. menuImageData holds the Base64 text and menuImage the decoded
 * bitmap.
 */
package com.rentetor.apozept.Controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.JsonSocket.JsonRequestSendMode;
import com.rentetor.apozept.JsonSocket.JsonSocketResponseCallback;
import com.rentetor.apozept.MainActivity;
import com.rentetor.apozept.Static;

import org.json.JSONObject;

public class PomController {
public String menuName;
public Bitmap menuImage;
public String menuImageData;

public void getPomData() {
    //Get Data of current product of month
    JSONObject data = new JSONObject();
    // The response arrives in a callback, so the fields change later, not when this method
    // returns. Any parse or decode exception is ignored.
    Static.connectionController.sendJson("getLindaProductOfMonth", data, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
        @Override
        public void onCallback(Integer errorCode, JSONObject responseJson) {
            if (errorCode == 0) {
                try {
                    JSONObject info = responseJson.getJSONObject("info");
                    if (info != null) {
                        menuName = info.optString("mainMenuName");
                        String imgStr = info.optString("productMenuIcon");
                        Log.d("test", imgStr);
                        if (!imgStr.isEmpty()) {
                            // Drops everything up to the first comma, such as a data-URI prefix.
                            // With no comma, indexOf gives -1 and the whole string is kept.
                            menuImageData = imgStr.substring(imgStr.indexOf(",") + 1);
                            byte[] decodedString = Base64.decode(menuImageData, Base64.NO_WRAP);
                            menuImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                            savePomData();

                            // The activity is checked again inside the Runnable, because the
                            // current activity can change before the UI thread runs it.
                            if (Static.actualActivity instanceof MainActivity) {
                                Static.actualActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Static.actualActivity instanceof MainActivity) {
                                            ((MainActivity)Static.actualActivity).setPomData();
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    });
}

/**
 * org.json's put drops a key whose value is null, so a missing title or image is saved without
 * that key.
 */
public void savePomData() {
    try {
        JSONObject obj = new JSONObject();
        obj.put("menuName", menuName);
        obj.put("menuImageData", menuImageData);
		FileController.saveFile("pom.dat", obj.toString().getBytes("UTF-8"));
    } catch (Exception e) {
    	e.printStackTrace();
    }
}

/**
 * Any failure, such as an unreadable file or bad JSON, is printed and leaves the fields unchanged.
 */
public void loadPomData() {
    try {
		byte[] data = FileController.loadFile("pom.dat");
		JSONObject pomJSON = new JSONObject(new String(data));

		// The built-in German title is used only when the stored JSON lacks "menuName".
		menuName = pomJSON.optString("menuName", "AKTUELLE PRODUKT\nEMPFEHLUNGEN");
		// optString gives an empty string for a missing key, so that string is what gets decoded.
		menuImageData = pomJSON.optString("menuImageData");
		if (menuImageData != null) {
			byte[] decodedString = Base64.decode(menuImageData, Base64.NO_WRAP);
			menuImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		}
    } catch (Exception e) {
    	e.printStackTrace();
    }
}
}
