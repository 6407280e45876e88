/*
 * Gets the response's errorCode and full JSON, or -1 and null on failure or disconnect.
 */
package com.rentetor.apozept.JsonSocket;

import org.json.JSONObject;

public abstract class JsonSocketResponseCallback {
    public abstract void onCallback(Integer errorCode, JSONObject responseData);
}
