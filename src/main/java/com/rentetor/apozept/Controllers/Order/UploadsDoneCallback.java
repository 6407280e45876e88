/*
 * Package-private callback receiving one Integer error code, which may be null.
 */
package com.rentetor.apozept.Controllers.Order;

abstract class UploadsDoneCallback {
    public abstract void onCallback(Integer errorCode);
}
