/*
 * Rebuilds EngineInfo objects from a Parcel through its Parcel constructor, and allocates typed
 * arrays for unparcelling.
 */
package com.dorrevex.secureaplus.model;

import android.os.Parcel;
import android.os.Parcelable;

final class EngineInfoCreator implements Parcelable.Creator<EngineInfo> {
	public EngineInfo createFromParcel(Parcel in) {
		return new EngineInfo(in);
	}
	
	public EngineInfo[] newArray(int size) {
		return new EngineInfo[size];
	}
}
