/*
 * Abstract callback that receives a search error code, the parsed products, and the responseId of
 * the reply as searchId.
 */
package com.rentetor.apozept.Controllers.Connection;

import com.rentetor.apozept.models.ProductInfo;

import java.util.ArrayList;

public abstract class CCProductSearchCallback {
    public abstract void onCallback(Integer errorcode, ArrayList<ProductInfo> products, Integer searchId);
}
