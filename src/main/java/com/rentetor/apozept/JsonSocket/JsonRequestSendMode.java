package com.rentetor.apozept.JsonSocket;

/**
 * Tells sendJson whether to send, queue or fail while offline, logged out or before data is
 * loaded.
 */
public enum JsonRequestSendMode {
    CONNECTED,
    FAILONNOTCONNECTED,
    LOGGEDIN,
    LOGGEDINFAILONNOTCONNECTED, //commands that waits and loads until logged in
    DATALOADED
}
