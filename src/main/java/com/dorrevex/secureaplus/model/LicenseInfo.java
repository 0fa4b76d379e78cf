/*
 * Mutable holder for one license: product key, activation, creation and expiry dates kept as
 * strings exactly as given, a seat count and seats used, and a float validity period. Nothing here
 * parses the dates or compares the counts; each getter returns its field as stored.
 */
package com.dorrevex.secureaplus.model;

public class LicenseInfo {

    private String activationDate;
    private String creationDate;
    private String expiryDate;
    private int licCount;
    private int licUsed;
    private String productKey;
    /**
     * No unit is attached here; the value is kept as passed.
     */
    private float validityPeriod;

    /**
     * Argument order differs from field order: key, activation date, count, used, validity, expiry
     * date, then creation date, so the String dates must be passed in exactly this sequence.
     */
    public LicenseInfo(String productKey, String activationDate, int licCount, int licUsed, float validityPeriod, String expiryDate, String creationDate) {

        this.productKey = productKey;
        this.activationDate = activationDate;
        this.licCount = licCount;
        this.licUsed = licUsed;
        this.validityPeriod = validityPeriod;
        this.expiryDate = expiryDate;
        this.creationDate = creationDate;
    }

    public String getActivationDate() {

        return activationDate;
    }

    public String getCreationDate() {

        return creationDate;
    }

    public String getExpiryDate() {

        return expiryDate;
    }

    public int getLicCount() {

        return licCount;
    }

    public int getLicUsed() {

        return licUsed;
    }

    public String getProductKey() {

        return productKey;
    }

    public float getValidityPeriod() {

        return validityPeriod;
    }

    public void setActivationDate(String activationDate) {

        this.activationDate = activationDate;
    }

    public void setCreationDate(String creationDate) {

        this.creationDate = creationDate;
    }

    public void setExpiryDate(String expiryDate) {

        this.expiryDate = expiryDate;
    }

    public void setLicCount(int licCount) {

        this.licCount = licCount;
    }

    public void setLicUsed(int licUsed) {

        this.licUsed = licUsed;
    }

    public void setProductKey(String productKey) {

        this.productKey = productKey;
    }

    public void setValidityPeriod(float validityPeriod) {

        this.validityPeriod = validityPeriod;
    }
}
