package com.ralnedex.lakmemup1.model;

/**
 * One row of the article cache. ArticleDbHelper maps its fields to columns: subtitle is the
 * article type, imageUrl the banner, linkUrl the description, thumbnail the listing image and
 * caption the saved details JSON.
 */
public class LookItem {
    private int itemId;
    private String subtitle;
    private String title;
    private String imageUrl;
    private String linkUrl;
    private String thumbnail;
    private String caption;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
