package com.ralnedex.lakmemup1.model;

/**
 * A product used in an article, shown in the details screen's product strip.
 */
public class Product {
    private final int productId;
    private final String productName;
    private final String shadeName;
    private final String imageUrl;

    public Product(int productId, String productName, String shadeName, String imageUrl) {
        this.productId = productId;
        this.productName = productName;
        this.shadeName = shadeName;
        this.imageUrl = imageUrl;
    }

    public int getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    /** "" when the product has no shade. */
    public String getShadeName() {
        return shadeName;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
