/*
 * Three plain states, NO, ACTIVATED and DEACTIVATED, with no logic.
 */
package com.rentetor.apozept.Controllers.Order;

public enum ShowPaybackView {
    NO,
    ACTIVATED,
    DEACTIVATED
}
