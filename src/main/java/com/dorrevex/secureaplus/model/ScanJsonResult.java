/*
 * Result holder pairing an av string array with a list of ScanAppInfo entries; it has no
 * constructor arguments, so both fields stay null until their setters run.
 */
package com.dorrevex.secureaplus.model;

import java.util.ArrayList;

public class ScanJsonResult {


    private String av[];

    private ArrayList<ScanAppInfo> result;


    public String[] getAv() {

        return this.av;
    }

    public ArrayList<ScanAppInfo> getResult() {

        return this.result;
    }


    public void setAv(String av[]) {

        this.av = av;
    }

    public void setResult(ArrayList<ScanAppInfo> result) {

        this.result = result;
    }
}
