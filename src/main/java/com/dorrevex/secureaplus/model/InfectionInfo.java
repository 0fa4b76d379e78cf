/*
 * Parcelable record of a file name and the VirusInfo entries found for it. writeToParcel writes
 * the name then the array, and the Parcel constructor reads them in that order, copying the
 * generic Parcelable array into a typed VirusInfo array.
 */
package com.dorrevex.secureaplus.model;

import android.os.Parcel;
import android.os.Parcelable;

public class InfectionInfo implements Parcelable {

    public static final Parcelable.Creator<InfectionInfo> CREATOR = new InfectionInfoCreator();

    private String filename;

    private VirusInfo[] virusList;

    InfectionInfo(final Parcel in) {

        filename = in.readString();

        // VirusInfo's class loader is passed so the elements can be recreated.
        Object[] objects = in.readParcelableArray(VirusInfo.class.getClassLoader());

        // A null or zero-length array leaves virusList null, so an empty array that is sent comes
        // back as null.
        if (null != objects && objects.length > 0) {

            virusList = new VirusInfo[objects.length];

            for (int i = 0; i < objects.length; i++) {

                virusList[i] = (VirusInfo) objects[i];
            }
        }
    }

    public InfectionInfo(String filename, VirusInfo[] virusList) {

        this.filename = filename;
        this.virusList = virusList;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public String getFilename() {

        return filename;
    }

    public VirusInfo[] getVirusList() {

        return virusList;
    }

    public void setFilename(String filename) {

        this.filename = filename;
    }

    public void setVirusList(VirusInfo[] virusList) {

        this.virusList = virusList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(filename);
        dest.writeParcelableArray(virusList, flags);
    }
}
