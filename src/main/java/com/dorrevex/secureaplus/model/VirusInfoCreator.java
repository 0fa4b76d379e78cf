/*
 * Rebuilds VirusInfo objects from a Parcel through its Parcel constructor, and allocates typed
 * arrays for unparcelling.
 */
package com.dorrevex.secureaplus.model;

import android.os.Parcel;
import android.os.Parcelable;

final class VirusInfoCreator implements Parcelable.Creator<VirusInfo> {
	public VirusInfo createFromParcel(Parcel in) {
		return new VirusInfo(in);
	}
	
	public VirusInfo[] newArray(int size) {
		return new VirusInfo[size];
	}
}
