package com.rentetor.apozept.Controllers.Pharmacy;

import java.util.ArrayList;

public class OpeningTime {
// 0=mon, 1=tue, 2=wed, 3=thu, 4=fri, 5=sat, 6=sun
    public ArrayList<String> startTime = new ArrayList<String>();
    /**
     * Parallel lists: startTime.get(i) and endTime.get(i) form one interval, so both must always
     * grow together.
     */
    public ArrayList<String> endTime = new ArrayList<String>();
}
