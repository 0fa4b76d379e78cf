/*
 * Rebuilds AppLockerInfo objects from a Parcel through its Parcel constructor, and allocates typed
 * arrays for unparcelling.
 */
package com.dorrevex.secureaplus.model;

import android.os.Parcel;
import android.os.Parcelable;

final class AppLockerInfoCreator implements Parcelable.Creator<AppLockerInfo> {
	public AppLockerInfo createFromParcel(Parcel in) {
		return new AppLockerInfo(in);
	}
	
	public AppLockerInfo[] newArray(int size) {
		return new AppLockerInfo[size];
	}
}
