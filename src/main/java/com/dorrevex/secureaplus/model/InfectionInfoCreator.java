/*
 * Rebuilds InfectionInfo objects from a Parcel through its Parcel constructor, and allocates typed
 * arrays for unparcelling.
 */
package com.dorrevex.secureaplus.model;

import android.os.Parcel;
import android.os.Parcelable;

final class InfectionInfoCreator implements Parcelable.Creator<InfectionInfo> {
	public InfectionInfo createFromParcel(Parcel in) {
		return new InfectionInfo(in);
	}
	
	public InfectionInfo[] newArray(int size) {
		return new InfectionInfo[size];
	}
}
