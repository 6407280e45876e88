/*
 * Plain holder pairing a numeric geo id with a city and state.
 */
package com.rentetor.apozept.models;

public class CityInfo {

    public Integer geoId;
    public String city;
    public String state;
}
