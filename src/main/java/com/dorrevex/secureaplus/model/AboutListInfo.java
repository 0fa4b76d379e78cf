package com.dorrevex.secureaplus.model;

/**
 * One row of the About list: an icon and its label.
 */
public class AboutListInfo {

    private int imageId;

    private String title;

    public AboutListInfo(int imageId, String title) {
        this.imageId = imageId;
        this.title = title;
    }

    public int getImageId() {
        return imageId;
    }

    public String getTitle() {
        return title;
    }
}
