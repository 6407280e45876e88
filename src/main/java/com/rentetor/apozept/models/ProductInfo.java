/*
 * Serializable record of a product's name, codes, quantity, unit and picture URLs, with a
 * field-by-field match check.
 */
package com.rentetor.apozept.models;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductInfo implements Serializable{

    public String name;
    public String ean;
    public String pzn;
    public String quantity;
    public String unit;
    public ArrayList<String> pictureUrls;

    /**
     * Matches the five text fields and ignores pictureUrls; a null field here throws
     * NullPointerException, while a null field in product only fails that match.
     */
    public boolean isEqual(ProductInfo product){
        return (this.name.equals(product.name) &&
                this.ean.equals(product.ean) &&
                this.pzn.equals(product.pzn) &&
                this.quantity.equals(product.quantity) &&
                this.unit.equals(product.unit));
    }
}
