/*
 * Rebuilds ScanAppInfo objects from a Parcel through its Parcel constructor, and allocates typed
 * arrays for unparcelling.
 */
package com.dorrevex.secureaplus.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ScanAppInfoCreator implements Parcelable.Creator<ScanAppInfo> {
	public ScanAppInfo createFromParcel(Parcel in) {
		return new ScanAppInfo(in);
	}
	
	public ScanAppInfo[] newArray(int size) {
		return new ScanAppInfo[size];
	}
}
