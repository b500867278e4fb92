package com.ralnedex.lakmemup1.article;

import com.ralnedex.lakmemup1.model.ArticleSummary;

import java.util.List;

/**
 * Defines the {@link ItemListView} class.
 */
public interface ItemListView {

    /**
     * Called to show list of articles.
     * @param items The items to display.
     */
    void showItems(List<ArticleSummary> items);

    /**
     * Called to show user response to an operation.
     *
     * @param message The message string.
     */
    void showError(String message);
}
