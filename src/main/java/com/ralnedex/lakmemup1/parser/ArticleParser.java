package com.ralnedex.lakmemup1.parser;

import com.ralnedex.lakmemup1.model.ArticleDetails;
import com.ralnedex.lakmemup1.model.ArticleSummary;
import com.ralnedex.lakmemup1.model.DecodeItem;
import com.ralnedex.lakmemup1.model.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the article server's replies. Every reply is {"response": {"error", "status-code"},
 * "content": ...}: a listing's content is an array of article summaries, a details reply's content
 * one article, and a config reply's content {"key", "value"}.
 */
public class ArticleParser {

    /** The articles of a listing; empty when the reply carries none (e.g. an error reply). */
    public List<ArticleSummary> parseArticles(JSONObject response) {
        List<ArticleSummary> articles = new ArrayList<>();
        JSONArray content = response.optJSONArray("content");
        for (int i = 0; content != null && i < content.length(); i++) {
            articles.add(parseSummary(content.optJSONObject(i)));
        }
        return articles;
    }

    /** The article of a details reply, or null when the reply has none. */
    public ArticleDetails parseArticleDetails(JSONObject response) {
        JSONObject content = response == null ? null : response.optJSONObject("content");
        if (content == null) {
            return null;
        }
        JSONObject data = content.optJSONObject("article_data");
        List<DecodeItem> steps = new ArrayList<>();
        JSONArray stepsJson = data == null ? null : data.optJSONArray("decode_steps");
        for (int i = 0; stepsJson != null && i < stepsJson.length(); i++) {
            JSONObject step = stepsJson.optJSONObject(i);
            steps.add(new DecodeItem(step.optString("image_url"), step.optString("description")));
        }
        List<Product> products = new ArrayList<>();
        JSONArray productsJson = content.optJSONArray("products");
        for (int i = 0; productsJson != null && i < productsJson.length(); i++) {
            JSONObject product = productsJson.optJSONObject(i);
            products.add(new Product(product.optInt("product_id"), product.optString("product_name"),
                    product.optString("shade_name"), product.optString("image_url")));
        }
        JSONObject next = content.optJSONObject("next_article");
        return new ArticleDetails(content.optInt("article_id"), content.optString("article_name"),
                content.optString("article_description"), content.optString("article_banner_image"),
                content.optString("article_listing_image"), content.optInt("template_type"),
                content.isNull("look_id") ? null : content.optString("look_id"),
                new ArticleDetails.ArticleData(data == null ? "" : data.optString("video_url"), steps),
                products, next == null ? null : parseSummary(next));
    }

    /** The value of a config reply; 0 when the reply has none. */
    public int parseValue(JSONObject response) {
        JSONObject content = response.optJSONObject("content");
        return content == null ? 0 : content.optInt("value");
    }

    private ArticleSummary parseSummary(JSONObject json) {
        ArticleSummary article = new ArticleSummary();
        article.setArticleId(json.optInt("article_id"));
        article.setName(json.optString("article_name"));
        article.setDescription(json.optString("article_description"));
        article.setBanner(json.optString("article_banner_image"));
        article.setListingImg(json.optString("article_listing_image"));
        return article;
    }
}
