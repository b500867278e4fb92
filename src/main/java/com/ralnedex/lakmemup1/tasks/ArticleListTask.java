/*
 * Loads the article listing for one category key off the main thread and hands it to an
 * ItemListView on the main thread. With network access, it fetches and parses the listing and
 * upserts each article into the article table, storing the key as its type. Without network
 * access, it rebuilds the list from rows stored under that key. A null result comes from a null
 * network response or from no stored rows, and is shown as an error message instead of a list.
 */
package com.ralnedex.lakmemup1.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralnedex.lakmemup1.article.ItemListView;
import com.ralnedex.lakmemup1.article.MessageView;
import com.ralnedex.lakmemup1.database.ArticleDbHelper;
import com.ralnedex.lakmemup1.model.ArticleSummary;
import com.ralnedex.lakmemup1.model.LookItem;
import com.ralnedex.lakmemup1.model.RemoteApi;
import com.ralnedex.lakmemup1.parser.ArticleParser;
import com.ralnedex.lakmemup1.d.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ArticleListTask extends AsyncTask<String, Void, List<ArticleSummary>> implements MessageView {
    Context context;
    String logTag = ArticleListTask.class.getSimpleName();
    String label;
    ItemListView callback;

    public ArticleListTask(Context context, ItemListView callback) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    protected List<ArticleSummary> doInBackground(String... params) {
        // params[0] is the listing key. It is sent to the remote listing call and also stored as
        // the article type that the offline path filters on.
        return loadArticleList(params);
    }

    @Override
    protected void onPostExecute(List<ArticleSummary> articles) {
        showArticleList(articles);
    }

    protected List<ArticleSummary> loadArticleList(String... params) {
        List<ArticleSummary> articles = null;
        ArticleDbHelper articleDb = new ArticleDbHelper(context);
        if (AppHelper.getInstance().isNetworkAvailable(context)) {

            JSONObject response = RemoteApi.getInstance().fetchListing(context, params[0]);
            if (response != null) {

                ArticleParser parser = new ArticleParser();
                articles = parser.parseArticles(response);

                //save fetched items to database
                for (int i = 0; i < articles.size(); i++) {
                    // Summary fields are copied onto a LookItem with the same mapping
                    // ArticleDbHelper stores, so the description goes into the link URL and the
                    // listing key into the subtitle.
                    LookItem item = new LookItem();
                    item.setItemId(articles.get(i).getArticleId());
                    item.setSubtitle(params[0]);
                    item.setImageUrl(articles.get(i).getBanner());
                    item.setTitle(articles.get(i).getName());
                    item.setLinkUrl(articles.get(i).getDescription());
                    item.setThumbnail(articles.get(i).getListingImg());
                    // Known ids go through updateArticle, which keeps their cached details and
                    // timestamp; new ids are inserted without details.
                    if (!articleDb.articleExists(articles.get(i).getArticleId())) {
                        // add article to database
                        Log.d(logTag, "db does not have this article");
                        articleDb.insertArticle(item);
                    } else {
                        //edit existing item in database
                        articleDb.updateArticle(item);
                    }
                }
            } else {
                // articles stays null here, so the view gets the no-connection message even though
                // the network was available.
                Log.d(logTag, "Connecting to Internet but response is null");
            }
        } else {
            // show data list from database
            List<LookItem> list = articleDb.getArticlesByType(params[0]);
            Log.d(logTag, "db list of articles size " + list.size());
            if (list != null) {
                // An empty result leaves articles null, so a key with no stored rows shows the
                // message rather than an empty list.
                if (!list.isEmpty()) {

                    articles = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        // Each row becomes an ArticleSummary through the reverse of the mapping
                        // used when saving, so a cached article shows the same fields offline as
                        // online.
                        ArticleSummary article = new ArticleSummary();
                        article.setArticleId(list.get(i).getItemId());
                        article.setName(list.get(i).getTitle());
                        article.setBanner(list.get(i).getImageUrl());
                        article.setDescription(list.get(i).getLinkUrl());
                        article.setListingImg(list.get(i).getThumbnail());
                        articles.add(article);
                    }
                }
            }
        }
        return articles;
    }

    protected void showArticleList(List<ArticleSummary> items) {
        // Only null triggers the message; a non-null list, even an empty one from parsing, goes to
        // showItems.
        if (items == null)
            showMessage("No Internet Connection");
        else
            callback.showItems(items);

    }

    @Override
    public void showMessage(String message) {
        // Concatenating with an empty string turns a null message into the text "null" instead of
        // passing null on.
        callback.showError("" + message);
    }
}
