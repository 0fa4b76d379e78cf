package com.dorrevex.secureaplus.model;

/**
 * A scan verdict. The keys are the status numbers the server sends in ScanAppInfo.status; an app
 * that was not looked up yet keeps ScanAppInfo's default, UNKNOWN.
 */
public enum ScanResult {
    CLEAN(0),
    INFECTED(1),
    UNKNOWN(2),
    NOT_SCANNED(3);

    private final int key;

    ScanResult(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
