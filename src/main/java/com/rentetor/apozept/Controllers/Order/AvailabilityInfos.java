/*
 * Holds a text, a color value and a show flag, with no logic of its own.
 */
package com.rentetor.apozept.Controllers.Order;

public class AvailabilityInfos {
    public String text;
    public Integer color;
    public Boolean show;
}
