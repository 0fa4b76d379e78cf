/*
 * Carries one whitelist approval request (the requesting machine and user, the file's name, size
 * and SHA-256 hash, the reason, dates, a status code and a trust level) and moves it between
 * processes as a Parcelable. writeToParcel and the Parcel constructor must write and read all
 * twelve fields in the same order and with the same types. WhitelistApprovalInfoCreator reaches
 * that constructor through CREATOR. Every field also has a plain getter and setter that does no
 * checking.
 */
package com.dorrevex.secureaplus.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WhitelistApprovalInfo implements Parcelable {

    /**
     * Values meant for status; neither the constructor nor setStatus checks that status holds one
     * of them, so any int is kept as given.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_APPROVED = 1;
    public static final int STATUS_APPROVED_GLOBAL = 2;
    public static final int STATUS_REJECTED = 3;

	private long id;
	private String machineId;
	private String machineName;
	private String requestedBy;
	private String filename;
	private long filesize;
	private String reason;
	/**
	 * Both dates stay as strings and are never parsed here.
	 */
	private String requestDate;
	private int status;
	private String sha256;
	private int trustLevel;
	private String approveRejectDate;

    public WhitelistApprovalInfo(long id, String machineId, String machineName, String requestedBy, String filename,
    		long filesize, String reason, String requestDate, int status, String sha256, int trustLevel,
            String approveRejectDate) {
		this.id = id;
		this.machineId = machineId;
		this.machineName = machineName;
		this.requestedBy = requestedBy;
		this.filename = filename;
		this.filesize = filesize;
		this.reason = reason;
		this.requestDate = requestDate;
        this.status = status;
        this.sha256 = sha256;
        this.trustLevel = trustLevel;
        this.approveRejectDate = approveRejectDate;
    }
    
    /**
     * Package-private so unparcelling goes through CREATOR. Reads in exactly the order
     * writeToParcel writes: the long id, four strings, the long filesize, two strings, the int
     * status, and so on. Adding or moving a field on one side only shifts every later read.
     */
    WhitelistApprovalInfo(Parcel in) {
    	id = in.readLong();
    	machineId = in.readString();
    	machineName = in.readString();
    	requestedBy = in.readString();
    	filename = in.readString();
    	filesize = in.readLong();
    	reason = in.readString();
    	requestDate = in.readString();
    	status = in.readInt();
        sha256 = in.readString();
        trustLevel = in.readInt();
        approveRejectDate = in.readString();
    }

	@Override
	public int describeContents() {
		// No field holds a file descriptor, so no special contents flag is reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int parcelableFlags) {
		// This order is the wire format and must mirror the Parcel constructor field for field.
		dest.writeLong(id);
		dest.writeString(machineId);
		dest.writeString(machineName);
		dest.writeString(requestedBy);
		dest.writeString(filename);
		dest.writeLong(filesize);
		dest.writeString(reason);
		dest.writeString(requestDate);
		dest.writeInt(status);
        dest.writeString(sha256);
        dest.writeInt(trustLevel);
        dest.writeString(approveRejectDate);
    }

    /**
     * Android finds this field by name when unparcelling, so it must stay public, static and named
     * CREATOR.
     */
    public static final Parcelable.Creator<WhitelistApprovalInfo> CREATOR = new WhitelistApprovalInfoCreator();
    
	public String getApproveRejectDate() {
		return approveRejectDate;
	}

	public String getFilename() {
		return filename;
	}

	public long getFilesize() {
		return filesize;
	}

	public long getId() {
		return id;
	}

	public String getMachineId() {
		return machineId;
	}

	public String getMachineName() {
		return machineName;
	}

	public String getReason() {
		return reason;
	}

	public String getRequestDate() {
		return requestDate;
	}

	public String getRequestedBy() {
		return requestedBy;
	}

    public String getSha256() {
        return sha256;
    }

    public int getStatus() {
		return status;
	}

    public int getTrustLevel() {
        return trustLevel;
    }

    public void setApproveRejectDate(String approveRejectDate) {
		this.approveRejectDate = approveRejectDate;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setRequestDate(String requestDate) {
		this.requestDate = requestDate;
	}

	public void setRequestedBy(String requestedBy) {
		this.requestedBy = requestedBy;
	}

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public void setStatus(int status) {
		this.status = status;
	}

    public void setTrustLevel(int trustLevel) {
        this.trustLevel = trustLevel;
    }

}
