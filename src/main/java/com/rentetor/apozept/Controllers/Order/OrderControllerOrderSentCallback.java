/*
 * Abstract callback receiving one Integer error code, which may be null.
 */
package com.rentetor.apozept.Controllers.Order;

public abstract class OrderControllerOrderSentCallback {
    public abstract void onCallback(Integer errorCode);
}
