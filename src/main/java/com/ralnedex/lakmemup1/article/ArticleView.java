package com.ralnedex.lakmemup1.article;

import com.ralnedex.lakmemup1.model.ArticleDetails;

/**
 * Defines the methods show details of an article.
 */
public interface ArticleView {
    /**
     * Shows item details.
     *
     * @param details Item details to be shown.
     */
    void showArticle(ArticleDetails details);

    /**
     * Called to show user response to an operation.
     *
     * @param message The message string.
     */
    void showMessage(String message);
}
