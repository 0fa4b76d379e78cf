/*
 * Parcelable pair of an engine name and its result string. writeToParcel writes name then result,
 * and the package-private Parcel constructor reads them back in that order; CREATOR comes from
 * EngineInfoCreator.
 */
package com.dorrevex.secureaplus.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EngineInfo implements Parcelable {

    public static final Parcelable.Creator<EngineInfo> CREATOR = new EngineInfoCreator();

    private String name;

    private String result;

    EngineInfo(Parcel in) {

        this.name = in.readString();
        this.result = in.readString();
    }

    public EngineInfo(String name, String result) {

        this.name = name;
        this.result = result;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public String getName() {

        return name;
    }

    public String getResult() {

        return result;
    }

    public void setName(String name) {

        this.name = name;
    }

    public void setResult(String result) {

        this.result = result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Swapping these two writes without changing the constructor would swap name and result on
        // the receiving side.
        dest.writeString(name);
        dest.writeString(result);
    }
}
