/*
 * Parcelable record of one app's package name, display label and enabled flag, changed through
 * plain setters. CREATOR comes from AppLockerInfoCreator, and the package-private Parcel
 * constructor is the read side of writeToParcel.
 */
package com.dorrevex.secureaplus.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AppLockerInfo implements Parcelable {

    public static final Parcelable.Creator<AppLockerInfo> CREATOR = new AppLockerInfoCreator();

    /**
     * Marked transient, which keeps it out of Java serialization and Gson's default field mapping,
     * yet writeToParcel still sends it.
     */
    private transient String label;

    private String packageName;

    private boolean enable;

    /**
     * Reads package name, label, then the enable flag, the same order writeToParcel uses.
     */
    AppLockerInfo(Parcel in) {

        packageName = in.readString();
        label = in.readString();
        enable = in.readInt() != 0;
    }

    public AppLockerInfo(String label, String packageName, boolean enable) {

        this.label = label;
        this.packageName = packageName;
        this.enable = enable;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public String getLabel() {

        return label;
    }

    public String getPackageName() {

        return packageName;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setLabel(String label) {

        this.label = label;
    }

    public void setPackageName(String packageName) {

        this.packageName = packageName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(packageName);
        dest.writeString(label);
        // Stored as 1 or 0; the Parcel constructor treats any nonzero int as true.
        dest.writeInt(enable ? 1 : 0);
    }
}
