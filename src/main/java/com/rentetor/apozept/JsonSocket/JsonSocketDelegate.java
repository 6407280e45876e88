/*
 * Connection events from JsonSocket; wasConnected is false when connecting failed.
 */
package com.rentetor.apozept.JsonSocket;

public interface JsonSocketDelegate {
    void onConnected(JsonSocket sender, Boolean wasConnected);
    void onDisconnected(JsonSocket sender);
}
