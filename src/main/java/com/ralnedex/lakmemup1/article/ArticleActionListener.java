package com.ralnedex.lakmemup1.article;

/**
 * Listener for options base on article data and Products in the article.
 *
 */
public interface ArticleActionListener {

    /**
     * Ids come in the order of the article's product list.
     */
    void tryProducts(int[] productIds);

    void buyProducts(int[] productIds);

    void tryLook(int lookId);

    void buyLook(int lookId);
    void retry();
}
