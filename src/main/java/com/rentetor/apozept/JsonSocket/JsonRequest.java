/*
 * Outgoing requests keep all fields needed to resend; incoming ones carry only requestId.
 */
package com.rentetor.apozept.JsonSocket;

import org.json.JSONObject;

public class JsonRequest {
    JsonRequestSendMode sendMode;
    JsonSocketResponseCallback callback;
    String command;
    String clientTransactionId;
    JSONObject params;
    int requestId;
}
