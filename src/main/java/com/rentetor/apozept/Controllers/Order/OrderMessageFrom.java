/*
 * Sender codes stored in JSON: SYSTEM 0, PHARMACY 1, USER 2.
 */
package com.rentetor.apozept.Controllers.Order;

public enum OrderMessageFrom {
    SYSTEM(0),
    PHARMACY(1),
    USER(2);

    private int numVal;

    OrderMessageFrom(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Linear search over the constants; unknown codes, including the -1 default used by the
     * parsers, return null.
     */
    public static OrderMessageFrom fromInt(int iVal) {
        for (OrderMessageFrom sender : OrderMessageFrom.values()) {
            if (sender.getNumVal() == iVal) {
                return sender;
            }
        }
        return null;
    }
}
