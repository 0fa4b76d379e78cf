/*
 * Parcelable description of one scanned app or file: label, package, source path, file hash and
 * size, URI, status code, scan date, system flag and VirusInfo hits. The three public constructors
 * differ only in whether the source dir and system flag are set. None of them sets the scan date,
 * viruses or status, which stay null, null and ScanResult.UNKNOWN's key until their setters run.
 * Two nested comparators order lists by label, or by status then label.
 */
package com.dorrevex.secureaplus.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;

public class ScanAppInfo implements Parcelable {

    public static final Parcelable.Creator<ScanAppInfo> CREATOR = new ScanAppInfoCreator();

    private String label;

    private String filehash;

    private String packageName;

    /**
     * Kept as the string form of the Uri; getUri parses it again on each call, and a null Uri
     * passed to a constructor or setUri throws NullPointerException.
     */
    private String uri;

    private String sourceDir;

    private long filesize;

    private String scanDate;

    /**
     * Null unless set or read from a parcel; writeTypedList and createTypedArrayList carry a null
     * list through as null.
     */
    private ArrayList<VirusInfo> virus;

    private boolean systemApp;

    /**
     * Starts as UNKNOWN until a scan result sets it.
     */
    private int status = ScanResult.UNKNOWN.getKey();

    /**
     * Reads hash, size, package, label, uri, source dir, status, scan date, system flag, then
     * viruses; keep this order in step with writeToParcel.
     */
    ScanAppInfo(final Parcel in) {

        filehash = in.readString();
        filesize = in.readLong();
        packageName = in.readString();
        label = in.readString();
        uri = in.readString();
        sourceDir = in.readString();
        status = in.readInt();
        scanDate = in.readString();
        systemApp = in.readInt() != 0;
        // Matches writeTypedList, the last write in writeToParcel.
        virus = in.createTypedArrayList(VirusInfo.CREATOR);
    }

    /**
     * Used where there is no source dir: sourceDir stays null and systemApp false.
     */
    public ScanAppInfo(String label, String packageName, String filehash, long filesize, Uri uri) {

        this.label = label;
        this.packageName = packageName;
        this.filehash = filehash;
        this.filesize = filesize;
        this.uri = uri.toString();
    }

    public ScanAppInfo(String label, String packageName, String sourceDir, String filehash, long filesize, Uri uri) {

        this.label = label;
        this.packageName = packageName;
        this.sourceDir = sourceDir;
        this.filehash = filehash;
        this.filesize = filesize;
        this.uri = uri.toString();
    }

    public ScanAppInfo(String label, String packageName, String sourceDir, String filehash, long filesize, boolean systemApp, Uri uri) {

        this.label = label;
        this.packageName = packageName;
        this.sourceDir = sourceDir;
        this.filehash = filehash;
        this.filesize = filesize;
        this.systemApp = systemApp;
        this.uri = uri.toString();
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public String getFilehash() {

        return filehash;
    }

    public long getFilesize() {

        return filesize;
    }

    public String getLabel() {

        return label;
    }

    public String getPackageName() {

        return packageName;
    }

    public String getScanDate() {

        return scanDate;
    }

    public String getSourceDir() {

        return sourceDir;
    }

    public int getStatus() {

        return status;
    }

    public Uri getUri() {

        return Uri.parse(uri);
    }

    public ArrayList<VirusInfo> getVirus() {

        return virus;
    }

    public boolean isSystemApp() {

        return systemApp;
    }

    public void setFilehash(String filehash) {

        this.filehash = filehash;
    }

    public void setFilesize(long filesize) {

        this.filesize = filesize;
    }

    public void setLabel(String label) {

        this.label = label;
    }

    public void setPackageName(String packageName) {

        this.packageName = packageName;
    }

    public void setScanDate(String scanDate) {

        this.scanDate = scanDate;
    }

    public void setSourceDir(String sourceDir) {

        this.sourceDir = sourceDir;
    }

    public void setStatus(int status) {

        this.status = status;
    }

    public void setSystemApp(boolean systemApp) {

        this.systemApp = systemApp;
    }

    public void setUri(Uri uri) {

        this.uri = uri.toString();
    }

    public void setVirus(ArrayList<VirusInfo> virus) {

        this.virus = virus;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(filehash);
        dest.writeLong(filesize);
        dest.writeString(packageName);
        dest.writeString(label);
        dest.writeString(uri);
        dest.writeString(sourceDir);
        dest.writeInt(status);
        dest.writeString(scanDate);
        // The Parcel constructor turns any nonzero int back into true.
        dest.writeInt(systemApp ? 1 : 0);
        dest.writeTypedList(virus);
    }

    public static class LabelComparator implements Comparator<ScanAppInfo> {

        @Override
        public int compare(ScanAppInfo o1, ScanAppInfo o2) {

            // Case-insensitive, so "alpha" sorts before "Beta"; a null label on either side throws
            // NullPointerException.
            return o1.getLabel().compareToIgnoreCase(o2.getLabel());
        }
    }

    public static class StatusComparator implements Comparator<ScanAppInfo> {

        @Override
        public int compare(ScanAppInfo o1, ScanAppInfo o2) {

            // infected first, then other states, clean last
            int status1 = (o1.getStatus() == ScanResult.CLEAN.getKey()) ? 2 : (o1.getStatus() == ScanResult.INFECTED.getKey()) ? 0 : 1;
            int status2 = (o2.getStatus() == ScanResult.CLEAN.getKey()) ? 2 : (o2.getStatus() == ScanResult.INFECTED.getKey()) ? 0 : 1;

            // A negative value puts o1 first. For example, an INFECTED entry (rank 0) against a
            // CLEAN one (rank 2) gives -2.
            int value = status1 - status2;

            if (value == 0) {

                // Equal ranks fall back to the same case-insensitive label order as
                // LabelComparator.
                value = o1.getLabel().compareToIgnoreCase(o2.getLabel());
            }

            return value;
        }
    }
}
