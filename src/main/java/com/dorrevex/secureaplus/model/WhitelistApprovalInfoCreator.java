/*
 * Rebuilds WhitelistApprovalInfo objects from a Parcel through its package-private Parcel
 * constructor, and allocates typed arrays for unparcelling.
 */
package com.dorrevex.secureaplus.model;

import android.os.Parcel;
import android.os.Parcelable;

final class WhitelistApprovalInfoCreator implements Parcelable.Creator<WhitelistApprovalInfo> {
	public WhitelistApprovalInfo createFromParcel(Parcel in) {
		return new WhitelistApprovalInfo(in);
	}
	
	public WhitelistApprovalInfo[] newArray(int size) {
		return new WhitelistApprovalInfo[size];
	}
}
