package com.ralnedex.lakmemup1.article;

/**
 * Communication between articles list fragment and activity
 * notifies activity of an article selected
 *
 */
public interface ArticleSelectionListener {
    /**
     * Receives the adapter's item id, which ArticleListFragment passes as the article id.
     */
    void onArticleSelected(int position);
}
