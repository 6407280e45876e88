/*
 * Abstract callback that receives the findProduct result: an error code, the product's fields, and
 * the price, currency and availability for a given pharmacy.
 */
package com.rentetor.apozept.Controllers.Connection;

import java.util.ArrayList;

public abstract class CCProductDataCallback {
    public abstract void onCallback(Integer errorCode, String pzn, String name, ArrayList<String> pictureUrls, Integer availability, Double price, String currency, String ean, Integer quantity, String unit);
}
