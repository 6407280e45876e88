/*
 * Abstract callback receiving one Integer error code, which may be null.
 */
package com.rentetor.apozept.Controllers.Order;

public abstract class OrderControllerCancelOrderCallback {
    public abstract void onCallback(Integer errorCode);
}
