/*
 * Pairs a form field name with its value for multipart uploads.
 */
package com.rentetor.apozept.Controllers;

public class KeyValueItem {
public String key;
public String value;

public KeyValueItem(String k, String v) {
    key = k;
    value = v;
}
}
