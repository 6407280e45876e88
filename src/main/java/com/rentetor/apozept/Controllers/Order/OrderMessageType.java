/*
 * Message kinds and the numeric codes that JSON stores for them.
 */
package com.rentetor.apozept.Controllers.Order;

public enum OrderMessageType {
    ORDERSTATUS(0),
    TEXT(1),
    PICTURE(2),
    VIDEO(3),
    AUDIO(4),
    GEO(5),
    CONTACT(6),
    PICKUPCODE(101),
    EANCODE(102);


    private int numVal;

    OrderMessageType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Unknown codes, including the -1 default, fall back to TEXT rather than null, unlike the
     * other fromInt methods here.
     */
    public static OrderMessageType fromInt(int iVal) {
        for (OrderMessageType type : OrderMessageType.values()) {
            if (type.getNumVal() == iVal) {
                return type;
            }
        }

        return OrderMessageType.TEXT;
    }
}
