package com.ralnedex.lakmemup1.model;

/**
 * One article of a category listing, also the "next article" of a details reply. The list row
 * reads it as id, title, description and image (the listing image).
 */
public class ArticleSummary {
    private int articleId;
    private String name = "";
    private String banner = "";
    private String description = "";
    private String listingImg = "";

    public int getArticleId() {
        return articleId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getListingImg() {
        return listingImg;
    }

    public void setListingImg(String listingImg) {
        this.listingImg = listingImg;
    }

    public int getId() {
        return articleId;
    }

    public String getTitle() {
        return name;
    }

    public String getImageUrl() {
        return listingImg;
    }

    /** Never null: an article without a listing image gives "". */
    public String getImagePath() {
        return listingImg == null ? "" : listingImg;
    }
}
