/*
 * Result holder for an upload with an id, a result string, a total engine count and an array of
 * VirusInfo. Fields start null or 0 and change only through setters. getVirusName hands back the
 * stored array itself, so edits by the caller show up here.
 */
package com.dorrevex.secureaplus.model;

public class UploadJsonResult {


    private String id;

    private String Result;

    private int TotalEngine;

    private VirusInfo VirusName[];


    public String getId() {

        return this.id;
    }

    public String getResult() {

        return this.Result;
    }

    public int getTotalEngine() {

        return this.TotalEngine;
    }

    public VirusInfo[] getVirusName() {

        return this.VirusName;
    }


    public void setId(String id) {

        this.id = id;
    }

    public void setResult(String result) {

        this.Result = result;
    }

    public void setTotalEngine(int TotalEngine) {

        this.TotalEngine = TotalEngine;
    }


    public void setVirusName(VirusInfo[] VirusName) {

        this.VirusName = VirusName;
    }
}
