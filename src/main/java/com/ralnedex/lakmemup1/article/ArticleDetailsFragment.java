/*
 * Loads one article's details in the background and fills a hidden layout once they arrive.
 * onCreate shows a loading dialog and starts ArticleDetailsTask for the "article_id" argument; the
 * task reports back through showArticle or showMessage. showArticle stores the result, switches
 * between the video layout (template 2) and the step list (template 3), binds images, text and
 * click handlers, then reveals the view. Images come from Picasso when the network is up and from
 * the AppHelper cache otherwise. Touching the next-article card reruns the task into this same
 * fragment, so each binding step clears or overwrites what the previous article left.
 */
package com.ralnedex.lakmemup1.article;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ralnedex.lakmemup1.R;
import com.ralnedex.lakmemup1.analytics.AnalyticsTracker;
import com.ralnedex.lakmemup1.c.ErrorCallback;
import com.ralnedex.lakmemup1.d.AppHelper;
import com.ralnedex.lakmemup1.d.FontManager;
import com.ralnedex.lakmemup1.tasks.ArticleDetailsTask;
import com.ralnedex.lakmemup1.model.ArticleDetails;
import com.ralnedex.lakmemup1.model.DecodeItem;
import com.ralnedex.lakmemup1.model.Product;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Article Details Fragment
 * Shows the article markup with video or
 * step by step detail depending on the article type.
 * Does not show anything while loading or on errors*/
public class ArticleDetailsFragment extends Fragment implements ArticleView {

    /**
     * Log tag for every message written by this fragment.
     */
    public String tag = ArticleDetailsFragment.class.getSimpleName();
    /**
     * Current article, replaced by each showArticle call; the click listeners read it only when
     * they fire, so a click acts on the article on screen.
     */
    ArticleDetails articleDetails;
    /**
     * The host activity, cast in onCreate; it receives try and buy requests for either a look id
     * or product ids.
     */
    ArticleActionListener listener;
    /**
     * Also the host activity, cast in onCreate; initYoutube passes the extracted video id to its
     * onError method.
     */
    ErrorCallback videoHost;
    private com.google.android.youtube.player.YouTubePlayer youTubePlayer;
    /**
     * Created and shown in onCreate, dismissed when a result or message arrives, and set to null
     * in onStop, after which every null-checked use skips it.
     */
    ProgressDialog loadingDialog;
    TextView introText;
    TextView videoDiyText;
    TextView productTitle;
    TextView nextArticleTitleText;
    TextView nextArticleHeading;
    TextView nextArticleTitle;
    TextView nextArticleText;
    ImageButton fab;
    ImageView youtubeIcon;
    ImageView bannerImage;
    ImageView nextArticleImage;
    ImageView leftArrow;
    ImageView rightArrow;
    LinearLayout decodeTitleLayout;
    LinearLayout decodeListLayout;
    LinearLayout nextArticle;
    LinearLayout decodeListContainer;
    LinearLayout hScrollLayout;
    HorizontalScrollView hScroll;
    FrameLayout decodeVideoView;
    Button buyLookButton;
    ProgressBar productProgress;
    ProgressBar bannerProgress;
    ProgressBar nextProgress;
    ProgressBar decodeProgress;
    ScrollView scrollView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog appears before the view exists because the task starts just below, and the
        // layout stays hidden until showArticle runs.
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(true);
        loadingDialog.show();

        AppHelper.getInstance().saveScreenInfo(getActivity());
        // The host activity must implement ArticleActionListener and ErrorCallback, or these casts
        // throw ClassCastException.
        listener = (ArticleActionListener) getActivity();

        ArticleDetailsTask detailsTask = new ArticleDetailsTask(getContext(), this);
        // Bundle.getInt returns 0 when the "article_id" key is missing. The task may finish before
        // or after the view is created; showArticle drops a result while getView() is null.
        detailsTask.execute(getArguments().getInt("article_id"));

        // track ga
        AnalyticsTracker.getInstance().trackScreen(getActivity(), "article_details_screen");
        videoHost = (ErrorCallback) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dvm_article_details_fragment, container, false);
    }


    /**
     * Hides the root until showArticle makes it visible, binds the view fields, and starts with
     * the step section visible; showArticle then adjusts it per template.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Hide the view till data arrives
        view.setVisibility(View.GONE);
        // bind views
        bindViews(view);
        // show the decode section titles
        showDecodeSection(view);
        Log.d(tag, "---------------View created-----------------");
    }

    /**
     * Stores references to every view that later methods change; it must run before showArticle,
     * which uses these fields without null checks.
     */
    void bindViews(View view){
        // Common banner view for both youtube and DIY
        RelativeLayout bannerLayout = (RelativeLayout) view.findViewById(R.id.banner_layout);
        bannerLayout.setVisibility(View.VISIBLE);
        bannerImage = (ImageView) view.findViewById(R.id.banner_image);
        buyLookButton = (Button)view.findViewById(R.id.buy_look_button);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        hScroll = (HorizontalScrollView) view.findViewById(R.id.hscroll);
        nextArticleTitleText = (TextView)view.findViewById(R.id.next_article_title_text);
        nextArticle = (LinearLayout)view.findViewById(R.id.next_article);
        nextArticleImage = (ImageView)view.findViewById(R.id.next_article_image);
        nextArticleTitle = (TextView)view.findViewById(R.id.next_article_title);
        nextArticleText = (TextView)view.findViewById(R.id.next_article_text);
        rightArrow = (ImageView)view.findViewById(R.id.right_arrow);
        videoDiyText = (TextView)view.findViewById(R.id.video_diy_text);
        bannerProgress =(ProgressBar)view.findViewById(R.id.progress_banner);
        nextProgress = (ProgressBar)view.findViewById(R.id.progress_next);
        leftArrow = (ImageView)view.findViewById(R.id.left_arrow);
        //check views from xml which are required for diy articles
        decodeTitleLayout = (LinearLayout) getView().findViewById(R.id.decode_title_layout);
        decodeListLayout = (LinearLayout) getView().findViewById(R.id.decode_list_layout);
        decodeVideoView = (FrameLayout) getView().findViewById(R.id.decode_video_view);
        youtubeIcon = (ImageView) getView().findViewById(R.id.youtube_icon);

        // Same layout as decodeListLayout; addDecodeSteps fills it with one row per step.
        decodeListContainer = (LinearLayout) view.findViewById(R.id.decode_list_layout);
        hScrollLayout = (LinearLayout)view.findViewById(R.id.hscroll_layout);
        introText = (TextView) getView().findViewById(R.id.the_txt1);

        productTitle = (TextView) getView().findViewById(R.id.product_title);

        // Same view as nextArticleTitleText; this reference is used for its typeface and the other
        // for hiding it.
        nextArticleHeading = (TextView)getView().findViewById(R.id.next_article_title_text);

    }

    /**
     * Runs from showArticle after each load and is skipped when the fragment is detached, since
     * FontManager needs the activity.
     */
    private void applyTypefaces(){
        if(getActivity()!=null) {
            introText.setTypeface(FontManager.getInstance(getActivity()).getLightFont());
            productTitle.setTypeface(FontManager.getInstance(getActivity()).getHeavyFont());
            nextArticleHeading.setTypeface(FontManager.getInstance(getActivity()).getHeavyFont());
            nextArticleTitle.setTypeface(FontManager.getInstance(getActivity()).getBoldFont());
            nextArticleText.setTypeface(FontManager.getInstance(getActivity()).getLightFont());
            videoDiyText.setTypeface(FontManager.getInstance(getActivity()).getMediumFont());
        }
    }

    /**
     * Shows the views required for DIY articles
     * @param view : article view inflated from xml*/
    void showDecodeSection(View view){
        // The decode title and list start visible. hideDecodeViews hides them for template 2, and
        // showArticle shows them again for template 3.
        if(getActivity()!=null) {
            LinearLayout decode_title = (LinearLayout) view.findViewById(R.id.decode_title_layout);
            LinearLayout decode_list = (LinearLayout) view.findViewById(R.id.decode_list_layout);
            decode_title.setVisibility(View.VISIBLE);
            decode_list.setVisibility(View.VISIBLE);
            TextView theText = (TextView) view.findViewById(R.id.the_txt);
            theText.setTypeface(FontManager.getInstance(getActivity()).getLightFont());
            TextView decodeTitle = (TextView) view.findViewById(R.id.decode_title);
            decodeTitle.setTypeface(FontManager.getInstance(getActivity()).getHeavyFont());
        }
    }

    /**
     * Shows the youtube video icon
     * click on that passes the article video id to the host activity*/
    void initYoutube(){
        Log.d(tag, "init youtube");
        // Only template 2 reaches here; releasePlayer hides the icon again when a later article
        // uses template 3.
        youtubeIcon.setVisibility(View.VISIBLE);
        // On click youtube icon
        youtubeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads articleDetails at click time, so after a next-article load the new
                // article's URL is used; a null from extractVideoId is passed on unchanged.
                String videoId = extractVideoId(articleDetails.getArticleData().getVideoUrl().trim());
                videoHost.onError(videoId);
            }
        });
    }

    /**
     * Hides the views related to DIY articles*/
    void hideDecodeViews(){
        // Called for template 2 only; showDecodeSection makes both layouts visible again for a
        // later template 3 article.
        decodeTitleLayout.setVisibility(View.GONE);
        decodeListLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the video view, releases the youtube player
     * and hides the youtube icon*/
    void releasePlayer(){
        decodeVideoView.setVisibility(View.GONE);
        // The player is released here and in showArticle, both after a null check.
        if(youTubePlayer!=null){
            youTubePlayer.release();
            Log.d(tag, "player released");
        }
        youtubeIcon.setVisibility(View.GONE);
    }

    /**
     * Shows the decode/diy steps
     * Adds and inflates views for each step*/
    void showDecodeSteps(Context context){
        // Rebuilds the step rows from the current article; addDecodeSteps clears the old rows
        // itself.
        addDecodeSteps(context, articleDetails.getArticleData().getDecodeSteps());
    }

    /**
     * Loads banner either for video or DIY article*/
    void setupBanner(){
        if(getActivity()!=null) {
            Log.d(tag, "set up banner");
            // The network check picks between a fresh Picasso load and a bitmap read from the
            // local cache.
            if (AppHelper.getInstance().isNetworkAvailable((Context) getActivity())) {
                String imageUrl = "";
                // Template 2 shows the listing image and template 3 the banner; any other type
                // leaves imageUrl empty.
                if (articleDetails.getTemplateType() == 2) {
                    Log.d(tag, "banner is null");
                    // if banner is null then use listing img
                    imageUrl = articleDetails.getListingImg();

                } else if (articleDetails.getTemplateType() == 3) {
                    // else use full image banner
                    imageUrl = articleDetails.getBanner();
                }
                // Picasso shows the placeholder while loading and calls back on the main thread;
                // either callback hides the banner spinner.
                Picasso.with(getActivity()).load(imageUrl)
                        .placeholder(getResources().getDrawable(R.drawable.dvm_placeholder))
                        .into(bannerImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Both callbacks, onSuccess() and onError(), hide the spinner.
                                if(bannerProgress.getVisibility() ==View.VISIBLE){
                                    bannerProgress.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError() {
                                if(bannerProgress.getVisibility() ==View.VISIBLE){
                                    bannerProgress.setVisibility(View.GONE);
                                }
                            }
                        });
                // Caches the banner URL on every online visit, whichever image was shown, so the
                // offline branch below can find it by the same key.
                AppHelper.getInstance().downloadToCache(getActivity(), articleDetails.getBanner());
            }else{

                // Offline, the banner is read from the cache by its URL; when nothing is cached
                // the spinner stays and a short toast appears (duration 0 is Toast.LENGTH_SHORT).
                Bitmap bitmap = AppHelper.getInstance().loadCachedBitmap(getActivity(), articleDetails.getBanner());
                if(bitmap!=null)
                {
                    bannerImage.setImageBitmap(bitmap);
                    if(bannerProgress.getVisibility() ==View.VISIBLE){
                        bannerProgress.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(getContext(), "No image available offline",0).show();
                }
            }
        }
    }

    /**
     * After fetching data, binds data and adds body text
     * Loads images and texts for product list*/
    void bindContent(){
        // showArticle calls this only with a view, but the guard also covers the fragment being
        // detached.
        if(getView()==null || getActivity()==null)return;
        //fab
        fab = (ImageButton) getView().findViewById(R.id.fab);
        // other views
        videoDiyText.setText(articleDetails.getDescription());
        // Product views
        if(articleDetails.getProducts()!=null  && !articleDetails.getProducts().isEmpty()){
            // Product rows are rebuilt for each article; with no products the old rows are removed
            // so a previous article's products are not left behind.
            addProductViews(getView(), articleDetails.getProducts());
        } else {
            hScrollLayout.removeAllViews();
        }
        // next article

        if(articleDetails.getNextArticle()!=null){
            // Installed only when a next article exists; the listener reads articleDetails when
            // touched, so after the reload it points to the following article.
            nextArticle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts on the finger lift only; returning true for every event keeps the
                    // gesture routed to this view so ACTION_UP arrives.
                    if(event.getAction()==MotionEvent.ACTION_UP){

                        Log.d(tag, "on touch next "+articleDetails.getNextArticleId());
                        // refresh everything
                        if(loadingDialog!=null){
                            loadingDialog.show();
                        }
                        // Repeats the onCreate loading sequence: hide the content, scroll back to
                        // the top and start a new task with this fragment as the ArticleView, so
                        // showArticle rebinds everything for the new id.
                        getView().setVisibility(View.GONE);
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                        ArticleDetailsTask detailsTask = new ArticleDetailsTask(getActivity(), ArticleDetailsFragment.this);
                        detailsTask.execute(articleDetails.getNextArticleId());
                    }
                    return true;
                }
            });
            // Same online or offline choice as setupBanner, here for the next-article thumbnail
            // and its spinner.
            if(AppHelper.getInstance().isNetworkAvailable((Context) getActivity())){
                Picasso.with(getActivity()).load(articleDetails.getNextArticle().getImageUrl())
                        .placeholder(getResources().getDrawable(R.drawable.dvm_placeholder))
                        .into(nextArticleImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                if(nextProgress.getVisibility()==View.VISIBLE){
                                    nextProgress.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError() {
                                if(nextProgress.getVisibility()== View.VISIBLE){
                                    nextProgress.setVisibility(View.GONE);
                                }
                            }
                        });

                AppHelper.getInstance().downloadToCache(getActivity(), articleDetails.getNextArticle().getImageUrl());
            }else{

                // Offline, the thumbnail comes from the cache filled by the call above on an
                // earlier online visit; a missing entry only shows a toast.
                Bitmap bitmap = AppHelper.getInstance().loadCachedBitmap(getActivity(), articleDetails.getNextArticle().getImageUrl());
                if(bitmap!=null){
                    nextArticleImage.setImageBitmap(bitmap);
                    if(nextProgress.getVisibility()==View.VISIBLE){
                        nextProgress.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(getContext(), "No image available offline",0).show();
                }
            }
            nextArticleTitle.setText(articleDetails.getNextArticle().getTitle());
            nextArticleText.setText(articleDetails.getNextArticle().getDescription());

        }else {
            // no next article: hide the section
            nextArticle.setVisibility(View.GONE);
            nextArticleTitleText.setVisibility(View.GONE);
        }
        // buy product or look
        buyLookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracking runs before the request is dispatched and reads the same article data.
                trackTryOrBuy(false);
                // A look id that is null or contains the text "null" means no look, so the product
                // ids are bought instead; any other value is parsed as an int. getProductIds is
                // filled at the end of showArticle, after this listener is set but before any
                // click can be handled.
                if(articleDetails.getLookId() == null || articleDetails.getLookId().contains("null")){
                    Log.d(tag, "Look id null");
                    listener.buyProducts(articleDetails.getProductIds());
                }else{

                    listener.buyLook(Integer.parseInt(articleDetails.getLookId()));
                }
            }
        });
        // Fab click to view products
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(tag, "onClick Fab");
                // Same look-or-products rule as the buy button, sent to the try methods instead.
                trackTryOrBuy(true);
                if(articleDetails.getLookId() == null || articleDetails.getLookId().contains("null")) {
                    listener.tryProducts(articleDetails.getProductIds());
                }else{
                    listener.tryLook(Integer.parseInt(articleDetails.getLookId()));
                }
            }
        });

        // Arrow listeners
        leftArrow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event, not only a tap, smooth-scrolls the product strip fully to one
                // end; returning true consumes the event.
                hScroll.setSmoothScrollingEnabled(true);
                hScroll.fullScroll(HorizontalScrollView.FOCUS_LEFT );
                return true;
            }
        });
        rightArrow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hScroll.setSmoothScrollingEnabled(true);
                hScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                return true;
            }
        });

    }

    /**
     * After getting data form async task binds data to views
     * @param details: Article data for the selected article*/
    @Override
    public void showArticle(ArticleDetails details) {
        // A result that arrives while the view is gone is dropped.
        if(getView()!=null){
            if(loadingDialog!=null){
                loadingDialog.dismiss();
            }
            articleDetails = details;
            // Any player is released before the new article is bound.
            if (youTubePlayer != null) {
                youTubePlayer.release();
            }
            if(articleDetails!=null) {
                Log.d(tag, "-------------------Articles Fetched---------------");
                // select banner to show and show the videoview fragment
                if (articleDetails.getTemplateType() == 3) { //DIY
                    // Template 3 (step by step): the video area and icon are hidden, and the step
                    // title and list shown and refilled.
                    releasePlayer();
                    showDecodeSection(getView());
                    showDecodeSteps(getActivity());
                }

                if(articleDetails.getTemplateType() ==2){ //youtube
                    // Template 2 (video): the step layouts are hidden and the YouTube icon shown;
                    // a type other than 2 or 3 changes neither section.
                    hideDecodeViews();
                    initYoutube();
                }
                // Apply typefaces
                applyTypefaces();
                // Load images & bind text data
                setupBanner();
                // Images and text are bound before the root is made visible, so the article
                // appears in one step.
                bindContent();
                getView().setVisibility(View.VISIBLE);
                //get product ids
                List<Integer> list = new ArrayList<>();
                for(Product product: articleDetails.getProducts()){
                    list.add(product.getProductId());
                }
                articleDetails.setProductIds(toIntArray(list));
            }
        }
    }

    @Override
    public void showMessage(String error) {
        // Error path: the dialog is dismissed and the root stays hidden; the toast is skipped once
        // the fragment has no context.
        if(loadingDialog!=null){
            loadingDialog.dismiss();
        }
        if (getContext() != null) {
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
        }
    }

    /*
    * Create Row layout for Decode step
    * @param context */
    void addDecodeSteps(Context context, List<DecodeItem> decodeSteps) {
        if(context!=null) {
            // Clears rows from a previous article before adding the new ones.
            decodeListContainer.removeAllViewsInLayout();
            for (int i = 0; i < decodeSteps.size(); i++) {
                LayoutInflater layoutInflater
                        = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the row root's XML layout parameters are not
                // applied; addView gives it the container's defaults.
                View addView = layoutInflater.inflate(R.layout.dvm_decode_row, null);
                ImageView decodeStepImage = (ImageView) addView.findViewById(R.id.decode_step_image);
                decodeProgress = (ProgressBar) addView.findViewById(R.id.progress_decode);
                TextView decodeStepDesc = (TextView) addView.findViewById(R.id.decode_step_desc);
                decodeStepDesc.setTypeface(FontManager.getInstance(getActivity()).getBoldFont());
                // Online, each step image is loaded by Picasso and also cached for offline use;
                // offline, the cached bitmap is used or a toast is shown for each missing image.
                if (AppHelper.getInstance().isNetworkAvailable((Context) getActivity())) {
                    Picasso.with(getActivity()).load(decodeSteps.get(i).getImageUrl())
                            .placeholder(getResources().getDrawable(R.drawable.dvm_placeholder))
                            .into(decodeStepImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    decodeProgress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    if (decodeProgress.getVisibility() == View.VISIBLE) {
                                        decodeProgress.setVisibility(View.GONE);
                                    }
                                }
                            });
                    AppHelper.getInstance().downloadToCache(getActivity(), decodeSteps.get(i).getImageUrl());
                    decodeProgress.setVisibility(View.INVISIBLE);
                }else{

                    Bitmap bitmap = AppHelper.getInstance().loadCachedBitmap(getActivity(), decodeSteps.get(i).getImageUrl());
                    if(bitmap!=null){
                        decodeStepImage.setImageBitmap(bitmap);
                        decodeProgress.setVisibility(View.GONE);
                    }else {
                        Toast.makeText(getContext(), "No image available offline",0).show();
                    }
                }
                // The description is set in both branches, so a step keeps its text even when its
                // image is missing.
                decodeStepDesc.setText(decodeSteps.get(i).getDescription());
                decodeListContainer.addView(addView);
            }
        }
    }

    /*
    * Adds products views in horizontal scroll layout.
    * */
     void addProductViews(View view, List<Product> products){
         if(getActivity()!=null) {
            // Clears the strip first, so loading another article does not append to the old
            // products.
            hScrollLayout.removeAllViewsInLayout();

             // Each product tile is half the screen width, so 1080 px gives 540 px and about two
             // tiles show at once; the height comes from the products_list_height dimension.
             int width = AppHelper.getInstance().getScreenWidth(getActivity()) / 2;
             Resources r = getResources();
             int height = (int) r.getDimension(R.dimen.products_list_height);

             for(int i=0; i<products.size(); i++){
                 View row = LayoutInflater.from(getActivity()).inflate(R.layout.dvm_product_list_item, null);

                 row.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                 ImageView productImage = (ImageView)row.findViewById(R.id.product_image_view);
                 TextView productName = (TextView) row.findViewById(R.id.product_name_text_view);
                 // Final so each Picasso callback hides the spinner of its own row.
                 final ProgressBar rowProgress = (ProgressBar) row.findViewById(R.id.progress_product);
                 productProgress = rowProgress;
                 if(AppHelper.getInstance().isNetworkAvailable((Context) getActivity())) {
                     Picasso.with(getActivity()).load(products.get(i).getImageUrl())
                             .placeholder(R.drawable.dvm_placeholder).into(productImage, new Callback() {
                         @Override
                         public void onSuccess() {
                             if(rowProgress.getVisibility()==View.VISIBLE){
                                 rowProgress.setVisibility(View.INVISIBLE);
                             }
                             rowProgress.setVisibility(View.INVISIBLE);
                         }

                         @Override
                         public void onError() {
                             if(rowProgress.getVisibility()==View.VISIBLE){
                                 rowProgress.setVisibility(View.GONE);
                             }
                            rowProgress.setVisibility(View.INVISIBLE);
                         }
                     });
                     productProgress.setVisibility(View.INVISIBLE);
                     AppHelper.getInstance().downloadToCache(getActivity(),products.get(i).getImageUrl());
                 } else{
                     // Offline, the cached bitmap is used if present; the spinner is hidden either
                     // way and a toast is shown when nothing is cached.
                     Bitmap bitmap = AppHelper.getInstance().loadCachedBitmap(getActivity(), products.get(i).getImageUrl());
                     if(bitmap!=null){
                         productImage.setImageBitmap(bitmap);
                         productProgress.setVisibility(View.GONE);
                         Log.d(tag, "product progress gone");
                     }else{
                         productProgress.setVisibility(View.GONE);
                         Toast.makeText(getContext(), "No image available offline",0).show();
                     }
                 }
                 productName.setTypeface(FontManager.getInstance(getActivity()).getLightFont());
                 // A non-empty shade name is joined with an underscore, so "Matte Lip" and "Red"
                 // give "Matte Lip_Red"; an empty one shows the product name alone.
                 if(!products.get(i).getShadeName().equals("")) {
                     productName.setText(products.get(i).getProductName() + "_" + products.get(i).getShadeName());
                 }else{
                     productName.setText(products.get(i).getProductName());
                 }

                 hScrollLayout.addView(row);
             }
         }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels and drops the dialog when the fragment stops; later code checks for null, so no
        // dialog shows for loads started afterwards.
        if(loadingDialog!=null){
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    /**
     * Adds ga tracking for "Buy now" "Try now" clicks
     * @param isTry : boolean for try or buy parts*/
    private void trackTryOrBuy(boolean isTry){
        // track ga
        JSONObject jsonObject = new JSONObject();
        // Builds the analytics payload from the current article. For article 7 named Glow with
        // products (1, Kajal) and (2, Gloss): article "7/Glow", ga_label
        // "7/Glow_1/Kajal,7/Glow_2/Gloss", product_id "1,2" and product_name "Kajal,Gloss".
        String article = articleDetails.getArticleId() + "/" + articleDetails.getName();
        try {
            // isTry true maps to try_now_clicked and false to buy_now_clicked; the same string is
            // also the event action.
            String part = (!isTry) ? "buy_now_clicked" : "try_now_clicked";
            jsonObject.put("look",articleDetails.getLookId());
            jsonObject.put("part_type", part);
            String ga_label = "", product_id = "", product_name="";
            for (Product product : articleDetails.getProducts()) {
                String label = article + "_" + product.getProductId() + "/" + product.getProductName();
                ga_label += label + ",";
                product_id +=  product.getProductId() + ",";
                product_name += product.getProductName() + ",";
            }
            // drop the trailing comma
            ga_label = ga_label.isEmpty() ? ga_label : ga_label.substring(0, ga_label.length() - 1);
            // Each list ends with a comma, which is cut off; the isEmpty check keeps an article
            // without products from calling substring with an end of -1.
            product_id = product_id.isEmpty() ? product_id : product_id.substring(0, product_id.length() - 1);
            product_name = product_name.isEmpty() ? product_name : product_name.substring(0, product_name.length() - 1);
            jsonObject.put("article", article);
            jsonObject.put("product_id", product_id);
            jsonObject.put("product_name", product_name);
            jsonObject.put("ga_label", ga_label);

            // A JSONException from put skips the event and is only logged.
            AnalyticsTracker.getInstance().trackEvents(getActivity(), "article_detail_screen",
                    "article_detail",
                    part, jsonObject);
        }catch (JSONException e){
            e.printStackTrace();
            Log.d(tag, "ga_track not working ");
        }
    }

    /*
    * Extracts video id from the video url,
    * or null if there is none.*/
    public static String extractVideoId(String videoUrl) {
        // A lookbehind finds the text after watch?v=, /videos/ or embed/, and the match runs up to
        // the first #, & or ?. For input ending in watch?v=abc123&t=30 the result is abc123; only
        // the first match counts.
        String regex = "(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";

        Pattern compiledPattern = Pattern.compile(regex);
        Matcher matcher = compiledPattern.matcher(videoUrl);

        // find() fails when none of the three markers is present, giving null; a marker followed
        // directly by & or ? gives an empty string.
        if(matcher.find()){
            return matcher.group();
        } else {
            return null;
        }
    }

    /**
     * Converts List to int[]*
     * @param integers: list of product ids
     * @return int[] array*/
    public static int[] toIntArray(List<Integer> integers) {
        // Unboxes in iteration order, and a null element throws NullPointerException; an empty
        // list gives an empty array.
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = iterator.next();
        }
        return ret;
    }


}
