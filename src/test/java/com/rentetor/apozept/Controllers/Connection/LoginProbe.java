package com.rentetor.apozept.Controllers.Connection;

import com.rentetor.apozept.Static;

/** Reads the socket's login state, which ConnectionController keeps package-private. */
public class LoginProbe {
    public static boolean loggedIn() {
        return Static.connectionController.jsonSocket.loggedIn;
    }
}
