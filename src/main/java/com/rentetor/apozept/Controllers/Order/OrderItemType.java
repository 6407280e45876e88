package com.rentetor.apozept.Controllers.Order;

/**
 * OrderItem stores its type as a String, not as this enum.
 */
public enum  OrderItemType {
    IMAGE,
    TEXT
}
