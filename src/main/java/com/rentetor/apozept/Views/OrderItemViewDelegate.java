/*
 * Callbacks an OrderItemView makes when its content or a close control is tapped, each given that
 * view's OrderItem.
 */
package com.rentetor.apozept.Views;

import com.rentetor.apozept.Controllers.Order.OrderItem;

public interface OrderItemViewDelegate {
    public void textClicked(OrderItem orderItem);
    public void imageClicked(OrderItem orderItem);
    public void ePrescriptionClicked(OrderItem orderItem);
    public void closeClicked(OrderItem orderItem);
}
