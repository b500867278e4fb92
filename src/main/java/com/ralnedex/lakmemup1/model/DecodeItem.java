package com.ralnedex.lakmemup1.model;

/**
 * One step of a DIY (template 3) article: a picture and its text.
 */
public class DecodeItem {
    private final String imageUrl;
    private final String description;

    public DecodeItem(String imageUrl, String description) {
        this.imageUrl = imageUrl;
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }
}
