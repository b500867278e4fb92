package com.ralnedex.lakmemup1.model;

import java.util.List;

/**
 * One article as ArticleParser reads it from a details reply. Template 2 is a video article,
 * template 3 a DIY article with steps. The thumbnail is the listing image.
 */
public class ArticleDetails {

    /** The template's own content: the video of a video article, the steps of a DIY article. */
    public static class ArticleData {
        private final String videoUrl;
        private final List<DecodeItem> decodeSteps;

        public ArticleData(String videoUrl, List<DecodeItem> decodeSteps) {
            this.videoUrl = videoUrl;
            this.decodeSteps = decodeSteps;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        /** Never null; empty when the article has no steps. */
        public List<DecodeItem> getDecodeSteps() {
            return decodeSteps;
        }
    }

    private final int articleId;
    private final String name;
    private final String description;
    private final String banner;
    private final String listingImg;
    private final int templateType;
    private final String lookId;
    private final ArticleData articleData;
    private final List<Product> products;
    private final ArticleSummary nextArticle;
    private int[] productIds;

    public ArticleDetails(int articleId, String name, String description, String banner, String listingImg,
                          int templateType, String lookId, ArticleData articleData, List<Product> products,
                          ArticleSummary nextArticle) {
        this.articleId = articleId;
        this.name = name;
        this.description = description;
        this.banner = banner;
        this.listingImg = listingImg;
        this.templateType = templateType;
        this.lookId = lookId;
        this.articleData = articleData;
        this.products = products;
        this.nextArticle = nextArticle;
    }

    public int getArticleId() {
        return articleId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getBanner() {
        return banner;
    }

    public String getListingImg() {
        return listingImg;
    }

    public String getThumbnail() {
        return listingImg;
    }

    public int getTemplateType() {
        return templateType;
    }

    /** Null when the article shows products rather than a look. */
    public String getLookId() {
        return lookId;
    }

    public ArticleData getArticleData() {
        return articleData;
    }

    public List<Product> getProducts() {
        return products;
    }

    /** Null for the last article of a category. */
    public ArticleSummary getNextArticle() {
        return nextArticle;
    }

    public int getNextArticleId() {
        return nextArticle == null ? 0 : nextArticle.getArticleId();
    }

    public int[] getProductIds() {
        return productIds;
    }

    public void setProductIds(int[] productIds) {
        this.productIds = productIds;
    }
}
