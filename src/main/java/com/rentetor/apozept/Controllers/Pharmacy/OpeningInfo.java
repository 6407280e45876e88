/*
 * Pairs a display text about the opening state with the color resource id used to show it.
 */
package com.rentetor.apozept.Controllers.Pharmacy;

public class OpeningInfo {
    public String openingInfo;
    public int openingInfoColor;
}
