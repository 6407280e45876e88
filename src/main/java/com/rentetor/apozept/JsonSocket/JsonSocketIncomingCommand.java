/*
 * Handles a command sent by the server; reply through JsonSocket.sendResponse with the given
 * request.
 */
package com.rentetor.apozept.JsonSocket;

import org.json.JSONObject;

public abstract class JsonSocketIncomingCommand {
    public abstract void onIncomingCommand(JsonRequest request, JSONObject commandData);
}
