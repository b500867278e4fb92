/*
 * Shows the articles of one type and hands a tapped article's id to the host activity.
 * onViewCreated reads the "article_type" argument, shows a loading dialog and starts
 * ArticleListTask, which reports back through showItems or showError. showItems stores the list
 * and builds an ArticleAdapter; onStart and onResume rebuild the adapter from that stored list
 * when it exists. A row click uses the row id as the article id, logs an analytics event for the
 * trends category and calls onArticleSelected on the host.
 */
package com.ralnedex.lakmemup1.article;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralnedex.lakmemup1.R;
import com.ralnedex.lakmemup1.adapter.ArticleAdapter;
import com.ralnedex.lakmemup1.analytics.AnalyticsTracker;
import com.ralnedex.lakmemup1.d.AppConstants;
import com.ralnedex.lakmemup1.d.AppHelper;
import com.ralnedex.lakmemup1.tasks.ArticleDetailsTask;
import com.ralnedex.lakmemup1.tasks.ArticleListTask;
import com.ralnedex.lakmemup1.model.ArticleSummary;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of the Articles (DIY, Trends)
 */
public class ArticleListFragment extends Fragment implements ItemListView {

    public String tag = ArticleListFragment.class.getSimpleName();
    ArticleSelectionListener listener;
    ProgressDialog loadingDialog;
    ArticleListTask listTask;
    ArticleDetailsTask detailsTask;
    /**
     * Last list from the task, kept so onStart and onResume can rebuild the adapter without
     * fetching again.
     */
    List<ArticleSummary> articles;
    private ListView listView;
    private ArticleAdapter adapter;
    private String articleType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.getInstance().saveScreenInfo(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag, "OnCreateView called");
        return  inflater.inflate(R.layout.dvm_fragment_article_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // getArguments() must hold "article_type"; the later equals calls on articleType need it
        // non-null.
        articleType = getArguments().getString("article_type");

        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(true);

        listTask = new ArticleListTask(getContext(), this);
        listTask.execute(articleType);
        loadingDialog.show();

        //ga
        String screen_name = (articleType.equals(AppConstants.trendsInspirationCategory)) ?
                "trends_inspiration_screen" : "diy_" + articleType + "_screen";

        // The trends category gives trends_inspiration_screen and any other type t gives
        // diy_t_screen, so eyes gives diy_eyes_screen.
        AnalyticsTracker.getInstance().trackScreen(getActivity(), screen_name);

        listView = (ListView) view.findViewById(R.id.articles_recycler_view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
                Log.d(tag, "article_id clicked " + (int) id);
                // The article id is the adapter's row id narrowed from long to int, not the row
                // position.
                int article_id = (int) id;

                if (articleType.equals(AppConstants.trendsInspirationCategory)) {
                    JSONObject obj = new JSONObject();
                    try {
                        // Only trends articles are tracked; ga_label joins id and name, as in
                        // 15/Bold Brows, and the same string goes under article_id. On a
                        // JSONException the partly filled object is still sent.
                        String ga_label = article_id + "/" + ((ArticleSummary) adapter.getItem(position)).getName();
                        obj.put("ga_label", "" + ga_label);
                        obj.put("article_id", ga_label
                        );
                        obj.put("via_push", "no");
                    } catch (JSONException e) {

                    }
                    AnalyticsTracker.getInstance().trackEvents(getActivity(), "trends_inspiration_screen",
                            "trends_inspiration",
                            "article_clicked", obj);
                }
                // The dialog shown above is dismissed right after the host handles the selection,
                // within the same call.
                listener.onArticleSelected((int) id);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });

        // Cast last; the host must implement ArticleSelectionListener or this throws
        // ClassCastException.
        listener = (ArticleSelectionListener) getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "OnDestroy called");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(tag, "OnDetach called");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(tag, "OnDestroyView called");
    }

    @Override
    public void showItems(List<ArticleSummary> articleTrends) {
        this.articles = articleTrends;
        // The list is kept even when the fragment is not added, so onStart or onResume can show it
        // later.
        if (isAdded()) {
            adapter = new ArticleAdapter(getActivity(), articles);
            listView.setAdapter(adapter);
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void showError(String properMessage) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (getContext() != null) {
            Toast.makeText(getContext(), properMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(tag, "OnStart called");
        // Rebuilds from the stored list after a restart; before the first result arrives articles
        // is null and nothing changes.
        if (articles != null) {
            if (isAdded()) {
                adapter = new ArticleAdapter(getActivity(), articles);
                listView.setAdapter(adapter);
            }
            if (loadingDialog != null) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "OnResume called");
        if (articles != null) {
            if (isAdded()) {
                adapter = new ArticleAdapter(getActivity(), articles);
                listView.setAdapter(adapter);
            }
            if (loadingDialog != null) {
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(tag, "OnStop called");
        // After this the null checks skip the dialog, including in showItems and showError for a
        // task that finishes later.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

}
