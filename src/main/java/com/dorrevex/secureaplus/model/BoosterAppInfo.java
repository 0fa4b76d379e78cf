package com.dorrevex.secureaplus.model;

/**
 * An app with cache files on external storage: its label, package name, the bytes its cache
 * uses, and whether the user ticked it for clearing.
 */
public class BoosterAppInfo {

    private String label;

    private String packageName;

    private long usedCache;

    private boolean checked;

    public BoosterAppInfo(String label, String packageName, long usedCache) {
        this.label = label;
        this.packageName = packageName;
        this.usedCache = usedCache;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getUsedCache() {
        return usedCache;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
