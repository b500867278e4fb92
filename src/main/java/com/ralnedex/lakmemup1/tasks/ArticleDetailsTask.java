/*
 * Loads one article's details off the main thread, using the network when it is available and
 * otherwise the details JSON cached in the article table. When online, it fetches and parses the
 * details, evicts the oldest cached article and its two images if the cache is over its limit,
 * then stores the raw response with a fresh timestamp. When offline, it parses the cached string
 * instead. The result is delivered on the main thread to the ArticleView callback, and a null
 * result is shown as a message.
 */
package com.ralnedex.lakmemup1.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralnedex.lakmemup1.article.ArticleView;
import com.ralnedex.lakmemup1.article.MessageView;
import com.ralnedex.lakmemup1.database.ArticleDbHelper;
import com.ralnedex.lakmemup1.model.ArticleDetails;
import com.ralnedex.lakmemup1.model.LookItem;
import com.ralnedex.lakmemup1.model.RemoteApi;
import com.ralnedex.lakmemup1.parser.ArticleParser;
import com.ralnedex.lakmemup1.d.AppHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetailsTask extends AsyncTask<Integer, Void, ArticleDetails> implements MessageView {
    private String logTag = ArticleDetailsTask.class.getSimpleName();
    ArticleView callback;
    ArticleDetails details = null;
    Context context;
    String label;

    public ArticleDetailsTask(Context context) {
        this.context = context;

    }

    public ArticleDetailsTask(Context context, ArticleView callback) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    protected ArticleDetails doInBackground(Integer... params) {
        return loadDetails(params);
    }

    protected ArticleDetails loadDetails(Integer... ids) {
        ArticleDetails details = null;
        ArticleDbHelper articleDb = new ArticleDbHelper(context);
        ArticleParser parser = new ArticleParser();

        if (AppHelper.getInstance().isNetworkAvailable(context)) {
            JSONObject response = RemoteApi.getInstance().fetchDetails(context, ids[0]);
            if (response != null) {
                details = parser.parseArticleDetails(response);

                // trim the cache when the article count exceeds the limit
                if (articleDb.countAllArticles() > AppHelper.getInstance().getCacheLimit(context)) {
                    // Only one row is evicted per call. With a limit of 20 and 21 rows, the count
                    // drops to 20 before the new details are stored; with 23 rows it drops only to
                    // 22.
                    LookItem oldest = articleDb.getArticle(articleDb.getLastArticleId());
                    articleDb.removeArticle(oldest.getItemId());
                    // The LookItem was read before the delete, so its image URLs are still
                    // available for removing the cached files.
                    AppHelper.getInstance().deleteCachedImage(context, oldest.getThumbnail());
                    AppHelper.getInstance().deleteCachedImage(context, oldest.getImageUrl());
                }
                // Storing after the trim stamps this article with the newest time, which puts it
                // last in eviction order; if its row is not in the table, the update changes
                // nothing.
                articleDb.updateArticleDetails(ids[0], response.toString());
            }
        } else {
            // The caption carries the details column as read by getArticle; it is null when the id
            // is unknown or details were never stored.
            String response = (articleDb.getArticle(ids[0])).getCaption();
            if (response != null) {

                JSONObject articleJson = null;
                try {
                    articleJson = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                details = parser.parseArticleDetails(articleJson);
            } else
                Log.d(logTag, "response from db is null");
        }
        return details;
    }

    @Override
    protected void onPostExecute(ArticleDetails details) {
        showDetails(details);
    }

    protected void showDetails(ArticleDetails details) {
        super.onPostExecute(details);
        // This runs on the main thread. Every null result, whether from no network, a null
        // response or missing cached details, is reported with the same no-connection text.
        if (details == null)
            showMessage("No Internet Connection");
        else
            callback.showArticle(details);
    }

    @Override
    public void showMessage(String message) {
        // Forwards to the callback set by the two-argument constructor.
        callback.showMessage(message);
    }
}
