package com.rentetor.apozept.Controllers.Order;

/**
 * Single-method listener given an OrderMessage; OrderMessage holds it through a weak reference.
 */
public interface OrderMessageUploadObserver {
    public void orderMessageUploaded(OrderMessage message);
}
