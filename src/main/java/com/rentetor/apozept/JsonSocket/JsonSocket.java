/*
 * Keeps one connection, a WebSocket when webSocketPath is set and a TLS socket to server and port
 * otherwise, exchanging JSON messages that each start with a 4-byte little-endian length. Outgoing
 * requests get increasing requestIds and wait in sentRequests until a message with a matching
 * responseId reaches their callback. Requests that cannot go out yet, given their send mode and
 * the connection, loggedIn and dataLoaded flags, wait in openRequestsToSend until
 * sendOpenToSendRequests runs, which happens on connect. Messages carrying a requestId but no
 * responseId go to the handler registered for their command, and unknown commands are answered
 * with errorCode 2. disconnect requeues sent requests that have a clientTransactionId and fails
 * the rest with -1.
 */
package com.rentetor.apozept.JsonSocket;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class JsonSocket implements Runnable {
    private static final String TAG = "JsonSocket";
    /**
     * Used only on the TLS path.
     */
    private DataInputStream in;
    private DataOutputStream out;

    public String server;
    public Integer port;
    public String webSocketPath;
    public WebSocket webSocket;
    private SSLSocket sslSocket;
    public boolean isWebSocket = false;
    public JsonSocketDelegate delegate = null;

    /**
     * recvMessageLength 0 means the four header bytes are still being collected; otherwise the
     * body is being read into recvBuffer.
     */
    private int recvMessageLength = 0;
    private byte[] recvHeaderBuffer = null;
    private int recvHeaderBufferPos = 0;
    private byte[] recvBuffer = null;
    private int recvBufferPos = 0;

    /**
     * Incremented only inside the synchronized sendJson, so each sent request gets its own id; -1
     * serves as "absent" when parsing.
     */
    private int nextRequestId = 1;

    public ConnectionState connectionState = ConnectionState.OFFLINE;
    /**
     * Set by callers; this class only clears them on disconnect and checks them in sendJson.
     */
    public boolean loggedIn = false;
    public boolean dataLoaded = false;
    public boolean disconnecting = false;

    /**
     * Written by senders and read on the receive thread, so every access holds internLock.
     */
    private Map<Integer, JsonRequest> sentRequests = new TreeMap<>();
    private Map<String, JsonSocketIncomingCommand> incomingCommands = new HashMap<>();
    /**
     * Flushed by sendOpenToSendRequests once connected; guarded by this object's monitor.
     */
    private ArrayList<JsonRequest> openRequestsToSend = new ArrayList<>();

    /**
     * Guards only sentRequests, and is released before any callback runs so callbacks can send
     * again.
     */
    private Lock internLock = new ReentrantLock();

    @Override
    public void run() {
        connectAndReceive();
    }

    private void analyseMessage(String response) throws Exception {
        // For example {"responseId":5,"errorCode":0} removes request 5 and passes 0 and the whole
        // object to its callback; a message with neither id is ignored.
        JSONObject resultData = new JSONObject(response);
        Integer clientResponseId = resultData.optInt("responseId", -1);
        if (clientResponseId > -1) {
            //response
            internLock.lock();
            JsonRequest jsonRequest = sentRequests.get(clientResponseId);
            // -2 stands for a response without an errorCode.
            Integer errorCode = resultData.optInt("errorCode", -2);
            if (jsonRequest != null) {
                sentRequests.remove(clientResponseId);
                internLock.unlock();

                if (jsonRequest.callback != null) jsonRequest.callback.onCallback(errorCode, resultData);
            } else {
                // A response to an unknown or already answered id is dropped.
                internLock.unlock();
            }
        } else {
            //incoming command
            Integer requestId = resultData.optInt("requestId", -1);
            // optString gives an empty string for a missing key, which matches no handler unless
            // one is registered under it, so such a request is answered with errorCode 2.
            String command = resultData.optString("command");
            if (requestId > -1) {
                JsonRequest jsonRequest = new JsonRequest();
                // The handler replies through sendResponse, which needs only this requestId.
                jsonRequest.requestId = requestId;
                if (command != null) {
                    JsonSocketIncomingCommand jsonSocketIncomingCommand = incomingCommands.get(command);
                    if (jsonSocketIncomingCommand != null) {
                        jsonSocketIncomingCommand.onIncomingCommand(jsonRequest, resultData);
                    } else {
                        sendResponse(jsonRequest, 2, null);
                    }
                } else {
                    sendResponse(jsonRequest, 2, null);
                }
            }
        }
    }

    /**
     * WebSocket frames can split or join messages freely, so each call takes what the current
     * stage needs and recurses on the rest. For example, a 10-byte frame whose header announces 3
     * bytes fills the header with 4 bytes, completes the message with 3, and starts the next
     * header with the last 3.
     */
    private void checkIncomingData(byte[] data) throws Exception {
        if (recvMessageLength == 0) {
            if (recvHeaderBuffer == null) recvHeaderBuffer = new byte[4];
            int lengthUsed = 4;
            if (data.length < 4) lengthUsed = data.length;
            // Takes only the header bytes still missing, e.g. 2 when two arrived earlier.
            if (lengthUsed > 4 - recvHeaderBufferPos) lengthUsed = 4 - recvHeaderBufferPos;
            System.arraycopy(data, 0, recvHeaderBuffer, recvHeaderBufferPos, lengthUsed);
            recvHeaderBufferPos += lengthUsed;
            if (recvHeaderBufferPos == 4) {
                // Little-endian: bytes 05 00 00 00 give 5; a last byte of 0x80 or more makes the
                // int negative, which prepareRecvBuffer rejects.
                recvMessageLength = (recvHeaderBuffer[0] & 0xFF) + ((recvHeaderBuffer[1] << 8) & 0xFF00) + ((recvHeaderBuffer[2] << 16) & 0xFF0000) + ((recvHeaderBuffer[3] << 24) & 0xFF000000);
                prepareRecvBuffer();
            }
            if (data.length > lengthUsed) {
                byte[] restData = new byte[data.length - lengthUsed];
                System.arraycopy(data, lengthUsed, restData, 0, data.length - lengthUsed);
                checkIncomingData(restData);
            }
        } else {
            // Never takes more than the current message still needs, so bytes of the next message
            // stay in the remainder.
            int lengthUsed = recvMessageLength - recvBufferPos;
            if (lengthUsed > data.length) lengthUsed = data.length;
            ensureRecvCapacity(recvBufferPos + lengthUsed);
            System.arraycopy(data, 0, recvBuffer, recvBufferPos, lengthUsed);
            recvBufferPos += lengthUsed;
            if (recvBufferPos == recvMessageLength) {
                String message = new String(recvBuffer, 0, recvMessageLength, "UTF-8");
                // Cleared before analysis, so the remainder starts a new header.
                resetMessageBuffers();
                analyseMessage(message);
            }
            if (data.length > lengthUsed) {
                byte[] restData = new byte[data.length - lengthUsed];
                System.arraycopy(data, lengthUsed, restData, 0, data.length - lengthUsed);
                checkIncomingData(restData);
            }
        }
    }

    private void connectAndReceive() {
        // Stops the failure handler from reporting false after the delegate was already told true.
        Boolean calledConnectedDelegate = false;
        try {
            connectionState = ConnectionState.CONNECTING;

            if (webSocketPath != null) {
                // 240000 ms connect timeout; connectAsynchronously returns at once and the
                // listener below reports the outcome.
                WebSocketFactory webSocketFactory = new WebSocketFactory().setConnectionTimeout(240000); //4 min
                webSocket = webSocketFactory.createSocket(webSocketPath);
                isWebSocket = true;
                webSocket.connectAsynchronously();
            } else {
                SSLSocketFactory sslSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
                // createSocket connects and the hostname check below runs on its session, so
                // connecting either fails here or yields a checked socket.
                sslSocket = (SSLSocket) sslSocketFactory.createSocket(server, port);
                // The certificate must also name the server's host.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(server, sslSocket.getSession())) {
                    throw new SSLPeerUnverifiedException("Certificate does not name " + server);
                }
                in = new DataInputStream(sslSocket.getInputStream());
                out = new DataOutputStream(sslSocket.getOutputStream());
                isWebSocket = false;
            }

            if (isWebSocket) {
                JsonSocket that = this;
                webSocket.addListener(new WebSocketAdapter() {
                    @Override
                    public void onConnected(WebSocket websocket, Map<String, List<String>> headers)
                            throws Exception
                    {
                        super.onConnected(websocket, headers);
                        connectionState = ConnectionState.CONNECTED;
                        if (delegate != null) delegate.onConnected(that, true);
                        // Flushes requests queued while offline or during a previous connection.
                        sendOpenToSendRequests();
                    }

                    @Override
                    public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                        super.onConnectError(websocket, exception);
                        // Passing false keeps onDisconnected from firing; the delegate hears only
                        // onConnected with false.
                        disconnect(false);
                        if (delegate != null) delegate.onConnected(that, false);
                    }

                    @Override
                    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                        // Passing true makes disconnect notify the delegate.
                        disconnect(true);
                    }

                    @Override
                    public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
                        super.onBinaryMessage(websocket, binary);
                        checkIncomingData(binary);
                    }

                    @Override
                    public void onTextMessage(WebSocket websocket, byte[] text) throws Exception {
                        // Text frames are not parsed; only binary frames carry the length-prefixed
                        // JSON.
                        super.onTextMessage(websocket, text);
                    }
                });
            } else {
                if (delegate != null) {
                    calledConnectedDelegate = true;
                    // Called while the state is still CONNECTING, so requests the delegate sends
                    // in non-failing modes are queued and go out in the flush just below.
                    delegate.onConnected(this, true);
                }

                connectionState = ConnectionState.CONNECTED;
                sendOpenToSendRequests();

                // Ends once disconnect sets OFFLINE, which receiveMessage triggers at end of
                // stream or on any error.
                while (connectionState == ConnectionState.CONNECTED) {
                    // receiveMessage analyses each complete message itself
                    receiveMessage();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            disconnect(false);
            if (!calledConnectedDelegate && delegate != null) {
                delegate.onConnected(this, false);
            }
        }
    }

    /**
     * A negative or zero length throws, which disconnects. The buffer starts at up to 1024
     * bytes and grows, so a large announced length is not allocated at once.
     */
    private void prepareRecvBuffer() throws IOException {
        if (recvMessageLength <= 0) {
            int invalidLength = recvMessageLength;
            resetMessageBuffers();
            throw new IOException("Invalid message length: " + invalidLength);
        }
        // For example an announced 5000 bytes starts with 1024.
        recvBuffer = new byte[Math.min(recvMessageLength, 1024)];
    }

    /**
     * Growth doubles the buffer but never past recvMessageLength; long arithmetic keeps the
     * doubling from overflowing int. With 1024 bytes, 1500 needed and a 5000-byte message the
     * buffer becomes 2048; with an 1800-byte message it becomes 1800.
     */
    private void ensureRecvCapacity(int needed) {
        if (recvBuffer.length < needed) {
            long grown = Math.max((long) recvBuffer.length * 2, (long) needed);
            recvBuffer = Arrays.copyOf(recvBuffer, (int) Math.min((long) recvMessageLength, grown));
        }
    }

    private void resetMessageBuffers() {
        recvMessageLength = 0;
        recvHeaderBuffer = null;
        recvHeaderBufferPos = 0;
        recvBuffer = null;
        recvBufferPos = 0;
    }

    public void registerIncomingCommand(String command, JsonSocketIncomingCommand jsonSocketIncomingCommand) {
        incomingCommands.put(command, jsonSocketIncomingCommand);
    }

    //Zustand beenden und dem Nutzer Bescheid geben
    public void disconnect(Boolean didDisconnect) {
        // State is cleared and sockets closed before pending requests are handled, so a request
        // sent by a callback below is queued rather than written to the closed connection.
        disconnecting = true;

        loggedIn = false;
        dataLoaded = false;
        resetMessageBuffers();
        connectionState = ConnectionState.OFFLINE;

        try {
            if (sslSocket != null && !sslSocket.isClosed()) {
                sslSocket.close();
            }
            if (isWebSocket && webSocket != null) webSocket.disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        internLock.lock();
        // Copied under the lock so the callbacks below run without holding it.
        Map<Integer, JsonRequest> copy = new TreeMap<Integer, JsonRequest>(sentRequests);
        internLock.unlock();
        for (JsonRequest request : copy.values()) {
            // Requests with a clientTransactionId are queued to be sent again on the next connect,
            // with a new requestId but the same transaction id; the others get -1 and null.
            if (request.clientTransactionId != null) addToOpenRequests(request);
            else if (request.callback != null) request.callback.onCallback(-1, null);
        }


        internLock.lock();
        sentRequests.clear();
        internLock.unlock();

        // Only when didDisconnect is true is the delegate told.
        if (didDisconnect && delegate != null) {
            delegate.onDisconnected(JsonSocket.this);
        }
        disconnecting = false;
    }

    // 4-byte little-endian length prefix followed by the UTF-8 JSON text
    private void sendJsonData(JSONObject responseData) {
        try {
            byte[] responseDataBuffer = responseData.toString().getBytes("UTF-8");
            byte[] resultBuffer = new byte[4 + responseDataBuffer.length];
            // For a 300-byte body (0x12C) the prefix is 2C 01 00 00.
            resultBuffer[0] = (byte) (responseDataBuffer.length & 0x000000FF);
            resultBuffer[1] = (byte) ((responseDataBuffer.length & 0x0000FF00) >> 8);
            resultBuffer[2] = (byte) ((responseDataBuffer.length & 0x00FF0000) >> 16);
            resultBuffer[3] = (byte) ((responseDataBuffer.length & 0xFF000000) >> 24);
            System.arraycopy(responseDataBuffer, 0, resultBuffer, 4, responseDataBuffer.length);

            if (isWebSocket) {
                webSocket.sendBinary(resultBuffer);
            } else {
                out.write(resultBuffer,0,resultBuffer.length);
            }
        } catch (Exception ex) {
            // A failed write is only logged; the request stays in sentRequests until a response or
            // disconnect.
            ex.printStackTrace();
        }
    }

    /**
     * Echoes the incoming requestId as responseId; the keys are written into responseData itself.
     */
    public synchronized void sendResponse(JsonRequest request, int errorCode, JSONObject responseData) {
        try {
            if (responseData == null) responseData = new JSONObject();
            responseData.put("responseId", request.requestId);
            responseData.put("errorCode", errorCode);
            sendJsonData(responseData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized on the same monitor as sendJson and sendOpenToSendRequests, so the queue is
     * only changed under it.
     */
    private synchronized void addToOpenRequests(JsonRequest jsonRequest) {
        openRequestsToSend.add(jsonRequest);
    }

    public synchronized void sendOpenToSendRequests() {
        // Cloned and cleared before resending because sendJson can put a request straight back,
        // e.g. a LOGGEDIN request while loggedIn is still false.
        ArrayList<JsonRequest> openToSendRequests = (ArrayList<JsonRequest>) openRequestsToSend.clone();
        openRequestsToSend.clear();
        for (JsonRequest req : openToSendRequests) {
            sendJson(req.command, req.params, req.sendMode, req.clientTransactionId, req.callback);
        }
    }

    /**
     * Not connected: FAILONNOTCONNECTED and LOGGEDINFAILONNOTCONNECTED fail at once with -1, so
     * they need a non-null callback, and the other modes are queued. Connected: DATALOADED waits
     * for dataLoaded, LOGGEDIN and LOGGEDINFAILONNOTCONNECTED wait for loggedIn, and CONNECTED and
     * FAILONNOTCONNECTED go out directly. Queued requests leave only when sendOpenToSendRequests
     * runs again.
     */
    public synchronized void sendJson(String command, JSONObject messData, JsonRequestSendMode sendMode, String clientTransactionId, JsonSocketResponseCallback callback) {
        try {
            if (messData == null) messData = new JSONObject();

            JsonRequest jsonRequest = new JsonRequest();
            jsonRequest.callback = callback;
            jsonRequest.command = command;
            jsonRequest.params = messData;
            jsonRequest.sendMode = sendMode;
            jsonRequest.clientTransactionId = clientTransactionId;

            if (connectionState != ConnectionState.CONNECTED) {
                if (sendMode == JsonRequestSendMode.LOGGEDINFAILONNOTCONNECTED ||
                        sendMode == JsonRequestSendMode.FAILONNOTCONNECTED) {
                    callback.onCallback(-1, null);
                    return;
                } else {
                    addToOpenRequests(jsonRequest);
                    return;
                }
            } else {
                if (dataLoaded == false && sendMode == JsonRequestSendMode.DATALOADED) {
                    addToOpenRequests(jsonRequest);
                    return;
                } else if (loggedIn == false && (sendMode == JsonRequestSendMode.LOGGEDIN ||
                        sendMode == JsonRequestSendMode.LOGGEDINFAILONNOTCONNECTED)) {
                    addToOpenRequests(jsonRequest);
                    return;
                }
            }



            // Only requests that are actually written get an id; queued ones get one when resent.
            jsonRequest.requestId = nextRequestId;
            nextRequestId++;

            // Registered before writing, so a fast response finds its request.
            internLock.lock();
            sentRequests.put(jsonRequest.requestId, jsonRequest);
            internLock.unlock();

            // The keys are written into the caller's messData object itself.
            messData.put("command", command);
            messData.put("requestId", jsonRequest.requestId);
            if (clientTransactionId != null) {
                messData.put("clientTransactionId", clientTransactionId);
            }
            sendJsonData(messData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void sendJson(String command, JSONObject messData, JsonRequestSendMode sendMode, JsonSocketResponseCallback callback) {
        sendJson(command, messData, sendMode, null, callback);
    }

    //Wenn eine Nachricht noch unvollständig ist, dann wird sie gepuffert
    //nur wenn SocketConnected
    private String receiveMessage() {
        try {
            if (recvMessageLength == 0) {
                if (recvHeaderBuffer == null) recvHeaderBuffer = new byte[4];
                if (recvHeaderBufferPos < 4) {
                    int readCount = in.read(recvHeaderBuffer, recvHeaderBufferPos, 4 - recvHeaderBufferPos);
                    // read returns -1 at end of stream, which ends the connection.
                    if (readCount <= 0) {
                        disconnect(true);
                        return null;
                    }
                    recvHeaderBufferPos += readCount;
                    if (recvHeaderBufferPos == 4) {
                        recvMessageLength = (recvHeaderBuffer[0] & 0xFF) + ((recvHeaderBuffer[1] << 8) & 0xFF00) + ((recvHeaderBuffer[2] << 16) & 0xFF0000) + ((recvHeaderBuffer[3] << 24) & 0xFF000000);
                        prepareRecvBuffer();
                    }
                }
            } else {
                if (recvBufferPos < recvMessageLength) {
                    // Ensures at least one free byte; as the buffer never exceeds
                    // recvMessageLength, a read cannot take bytes of the next message.
                    ensureRecvCapacity(recvBufferPos + 1);
                    int readCount = in.read(recvBuffer, recvBufferPos, recvBuffer.length - recvBufferPos);
                    if (readCount <= 0) {
                        disconnect(true);
                        return null;
                    }
                    recvBufferPos += readCount;
                    if (recvBufferPos == recvMessageLength) {
                        String message = new String(recvBuffer, 0, recvMessageLength, "UTF-8");
                        // If analysis throws, the catch below disconnects, and disconnect resets
                        // the buffers.
                        analyseMessage(message);
                        resetMessageBuffers();
                        return message;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            disconnect(true);
        }
        return null;
    }
}
