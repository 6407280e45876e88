/*
 * Connection phases of JsonSocket; sendJson sends directly only in CONNECTED.
 */
package com.rentetor.apozept.JsonSocket;

public enum ConnectionState {
    OFFLINE,
    CONNECTING,
    CONNECTED
}
