/*
 * Hosts the app's article screens as fragments swapped in one container view. onCreate picks the
 * first fragment from the intent: a "deep_link" extra chooses the studio, DIY, article list or
 * article detail screen and marks the launch as "notification"; without it the studio screen is
 * shown. The fragments then call back through the listener methods, which replace the container's
 * fragment and push the change on the back stack. After the first fragment is set, analytics is
 * initialised and the launch type is sent as custom dimension 5; the try and buy callbacks only
 * log.
 */
package com.ralnedex.lakmemup1;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.ralnedex.lakmemup1.analytics.AnalyticsTracker;
import com.ralnedex.lakmemup1.article.ArticleActionListener;
import com.ralnedex.lakmemup1.article.ArticleDetailsFragment;
import com.ralnedex.lakmemup1.article.ArticleListFragment;
import com.ralnedex.lakmemup1.article.ArticleSelectionListener;
import com.ralnedex.lakmemup1.article.DiyFragment;
import com.ralnedex.lakmemup1.article.StudioFragment;
import com.ralnedex.lakmemup1.c.ErrorCallback;
import com.ralnedex.lakmemup1.d.AppConstants;
import com.ralnedex.lakmemup1.d.AppHelper;

public class MainActivity extends AppCompatActivity implements ArticleActionListener, ArticleSelectionListener, DiyFragment.DiySectionListener, StudioFragment.StudioListener, ErrorCallback {
    public String TAG = MainActivity.class.getSimpleName();
    /**
     * Launch type reported as dimension 5; it becomes "notification" whenever the intent carries a
     * "deep_link" extra, even if its value matches no branch below.
     */
    String deepLinkType = "normal";
    /**
     * View id of the fragment container, looked up by name at runtime like the layout, and used by
     * every transaction in this class.
     */
    int containerId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppHelper.getInstance().getResourceId(getPackageName(),"layout","dvm_activity_main"));
        containerId = AppHelper.getInstance().getResourceId(getPackageName(),"id","container");
        Bundle bundle = getIntent().getExtras();

        if ( bundle!=null && bundle.containsKey("deep_link") ){
               String deepLink = bundle.getString("deep_link");
               String id = bundle.getString("deep_link_id");
               deepLinkType = "notification";
               // A deep_link value matching none of the four names adds no fragment, leaving the
               // container empty.
               if ( deepLink.equals("LAKME_STUDIO") ) {
                   // Added without a back-stack entry, so this root fragment is not undone by
                   // Back.
                   getSupportFragmentManager().beginTransaction().add(containerId,new StudioFragment()).commit();
               }
              else if ( deepLink.equals("DIY") ){
                   getSupportFragmentManager().beginTransaction().add(containerId,new DiyFragment()).commit();
               }
               else if ( deepLink.equals("ARTICLE_LISTING") ) {
                   Bundle bundle1 = new Bundle();
                   // The deep_link_id extra is passed on unchanged as the list's article type.
                   bundle1.putString("article_type",id);
                   Fragment f = new ArticleListFragment();
                   f.setArguments(bundle1);
                   getSupportFragmentManager().beginTransaction().addToBackStack(getPackageName()).add(containerId,f).commit();

               }
               else if ( deepLink.equals("ARTICLE_DETAIL") ){
                   Bundle b = new Bundle();
                   // deep_link_id must hold a decimal integer here, otherwise parseInt throws
                   // NumberFormatException and onCreate fails.
                   b.putInt("article_id",Integer.parseInt(id));
                   Fragment detailsFragment = new ArticleDetailsFragment();
                   detailsFragment.setArguments(b);
                   getSupportFragmentManager().beginTransaction().addToBackStack(getPackageName()).add(containerId,detailsFragment).commit();
               }

           }
            else
           getSupportFragmentManager().beginTransaction().add(containerId,new StudioFragment()).commit();

        // init sends its own launch event before the launch type is set below, so that first event
        // carries the tracker's earlier app-opened value, not deepLinkType.
        AnalyticsTracker.init(this,false);
        AppHelper.getInstance().saveScreenInfo(this);
        AppHelper.getInstance().registerForPush(this,false);
        // Index 5 also stores the value as the tracker's app-opened-via field, which is attached
        // to later event parameters.
        AnalyticsTracker.setDimension(this,5,deepLinkType);

    }

    @Override
    public void onArticleSelected(int articleId) {
        Log.d(TAG, "new OnArticeSelected id");
        Bundle bundle = new Bundle();
        bundle.putInt("article_id", articleId);
        ArticleDetailsFragment articleDetailsFragment = new ArticleDetailsFragment();
        articleDetailsFragment.setArguments(bundle);
        // replace rather than add, so the previous fragment is removed; the back-stack entry
        // restores it on Back.
        getSupportFragmentManager().beginTransaction().addToBackStack(getPackageName()).replace(containerId, articleDetailsFragment).commit();

    }
    @Override
    public void onSectionSelected(String s) {
        Bundle b = new Bundle();
        b.putString("article_type",s);
        Fragment listFragment = new ArticleListFragment();
        listFragment.setArguments(b);

        // Same back-stack handling as article selection; the section string becomes the list's
        // article type.
        getSupportFragmentManager().beginTransaction().addToBackStack(getPackageName()).replace(containerId,listFragment).commit();

    }

    @Override
    public void openTrends() {
        Bundle bundle = new Bundle();
        bundle.putString("article_type",AppConstants.trendsInspirationCategory);
        Fragment f = new ArticleListFragment();
        f.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().addToBackStack(getPackageName()).replace(containerId,f).commit();

    }

    @Override
    public void openDiy() {
        getSupportFragmentManager().beginTransaction().addToBackStack(getPackageName()).replace(containerId,new DiyFragment()).commit();

    }

    @Override
    public void tryLook(int id) { }

    @Override
    public void buyLook(int id) {
    }

    @Override
    public void tryProducts(int[] product_ids) {
        // Only the array length and its first element are logged; nothing is opened.
        if ( product_ids != null ){
            Log.d(TAG,"try product-ids size " + product_ids.length);
            Log.d(TAG,"try product_id at 0 " + product_ids[0]);
        }
    }

    @Override
    public void buyProducts(int[] product_id) {
        if ( product_id != null ){
            Log.d(TAG,"buy product-ids size " + product_id.length);
            Log.d(TAG,"buy product_id at 0 " + product_id[0]);
        }
        else Log.d(TAG,"product ids null");
    }
  
    /** The YouTube video id of a video article; only logged here, like try and buy. */
    @Override
    public void onError(String videoId) { Log.d(TAG, "play video " + videoId); }

    @Override
    public void retry() {

    }
  
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        if (newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }
}
