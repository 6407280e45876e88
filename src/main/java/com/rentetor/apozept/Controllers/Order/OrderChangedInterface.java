/*
 * Single-method listener that is handed an OrderData object when invoked.
 */
package com.rentetor.apozept.Controllers.Order;

public interface OrderChangedInterface {
    public void orderChanged(OrderData orderData);
}
