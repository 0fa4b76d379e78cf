/*
 * Parcelable detection record holding an engine, a name, a last-scan string and a scan time.
 * writeToParcel writes engine, name and last scan, and the package-private Parcel constructor
 * reads them back in that order; CREATOR comes from VirusInfoCreator.
 */
package com.dorrevex.secureaplus.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VirusInfo implements Parcelable {

    public static final Parcelable.Creator<VirusInfo> CREATOR = new VirusInfoCreator();

    private String Engine;

    private String Name;

    private String LastScan;

    /**
     * Set only through setScanTime. Neither constructor fills it and the parcel does not carry it,
     * so it is null after a round trip.
     */
    private String ScanTime;

    VirusInfo(Parcel in) {

        Engine = in.readString();
        Name = in.readString();
        LastScan = in.readString();
    }

    public VirusInfo(String engine, String name, String lastScan) {

        Engine = engine;
        Name = name;
        LastScan = lastScan;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public String getEngine() {

        return Engine;
    }

    public String getLastScan() {

        return LastScan;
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

    public void setLastScan(String lastScan) {

        LastScan = lastScan;
    }

    public void setName(String name) {

        Name = name;
    }

    public void setScanTime(String scanTime) {

        ScanTime = scanTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(Engine);
        dest.writeString(Name);
        dest.writeString(LastScan);
    }
}
