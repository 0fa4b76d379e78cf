/*
 * Mutable record of an engine, a detection name and a scan time, all plain strings set by the
 * constructor. Unlike VirusInfo, it is not Parcelable and has no last-scan field.
 */
package com.dorrevex.secureaplus.model;

public class VirusFileInfo {

    private String Engine;
    private String Name;
    private String ScanTime;

    public VirusFileInfo(String engine, String name, String scanTime) {

        this.Engine = engine;
        this.Name = name;
        this.ScanTime = scanTime;
    }

    public String getEngine() {

        return Engine;
    }

    public String getName() {

        return Name;
    }

    public String getScanTime() {

        return ScanTime;
    }

    public void setEngine(String engine) {

        Engine = engine;
    }

    public void setName(String name) {

        Name = name;
    }

    public void setScanTime(String scanTime) {

        ScanTime = scanTime;
    }
}
