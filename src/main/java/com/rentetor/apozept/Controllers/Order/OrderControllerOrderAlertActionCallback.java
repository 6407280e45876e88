/*
 * Abstract callback handed one boolean, named confirmed, when invoked.
 */
package com.rentetor.apozept.Controllers.Order;

public abstract class OrderControllerOrderAlertActionCallback {
    public abstract void onCallback(boolean confirmed);
}
