/*
 * A full-screen panel around a WebView that shows a local disclaimer page, a remote privacy page,
 * or a cart page built from the user's products. setProducts either shows a splash and stops, or
 * passes a de-duplicated product set to fetchProductInfo. That method joins the product SKUs and
 * queries a product service off the UI thread with OkHttp. It parses the JSON into
 * productId~skuId~quantity entries plus a list of error codes, then on the UI thread calls
 * loadCartUrl and reports the outcome through WebViewListener.onResult. The hosting Context must
 * be an Activity, because results come back through a cast to call runOnUiThread.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.LakmeApiManager;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.common.UserSession;
import com.selverel.lakme.makeuppro.common.WebPageClient;
import com.selverel.lakme.makeuppro.util.EventTracker;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.libs.drawable.AssetDrawable;
import com.selverel.libs.widget.logoview.LogoDrawable;
import com.selverel.makeup.base.data.ProductsData;
import com.selverel.utils.DisplayUtils;

import okhttp3.Request;
import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONObject;

public class LakmeWebView extends RelativeLayout
{
    Context context;
    RelativeLayout container;
    IOLogoStaticView splashView;
    TitleBar titleBar;
    Button sendEmailButton;
    Button backButton;
    WebView webView;
    ArrayList<ProductsData> products;
    WebViewListener listener;
    ProgressBar progressBar;
    /**
     * The shop.server system property replaces the default host. The cart path is appended after
     * it, and loadCartUrl adds the query string.
     */
    final String cartUrl = System.getProperty("shop.server", "https://sdk.shortlyst.com") + "/cart/additems/";
    /**
     * Only builders are kept here. missingDialog has just an OK button. leaveDialog's Yes hides
     * the panel and calls onClose but, unlike the other close paths, does not load about:blank.
     */
    AlertDialog.Builder missingDialog;
    AlertDialog.Builder leaveDialog;

    final String privacyUrl = "https://www.beauty-brand.example/app-privacy-policy/";

    private String message = "";
    private String loadingMessage = "Loading ...";

    public LakmeWebView(Context context)
    {
        super(context);
        initView(context);
    }

    public LakmeWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public LakmeWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Inflation has to come first: every findViewById below, including those in initSplashView and
     * initEmailButton, looks inside the layout inflated into this view.
     */
    private void initView(Context context) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_lakme_webview, this);

        initSplashView();
        initEmailButton();

        container = (RelativeLayout) findViewById(R.id.webview_container);
        container.setBackgroundColor(Color.BLACK);


        webView = (WebView) findViewById(R.id.webview);
        // JavaScript is on, but scripts cannot open windows and multiple windows are off, so
        // navigation stays in this single WebView.
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setSupportZoom(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        titleBar = (TitleBar) findViewById(R.id.webview_title_bar);
        titleBar.getLayoutParams().height = Dimens.titleBarHeight;

        AssetDrawable closeIcon = ViewHelper.createTintedIcon(getContext(), "asset://gui/close.png", 0,
                R.color.color_dim, 0);

        // Loading about:blank stops the current page, so reopening the panel does not briefly show
        // the old content.
        OnClickListener onClickClose = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setVisibility(GONE);
                webView.loadUrl("about:blank");

                if (listener != null) listener.onClose();
            }
        };

        titleBar.setIcon(closeIcon, onClickClose, Dimens.iconPadding);

        titleBar.setBackgroundColor(getResources().getColor(R.color.background_dim));

        // The title bar starts hidden; only showDisclaimer and showPrivacyPolicy make it visible.
        titleBar.setVisibility(GONE);

        missingDialog = new AlertDialog.Builder(context, R.style.Theme_IAPTheme)
                .setIcon(android.R.drawable.ic_dialog_alert).setTitle("")
                .setMessage(context.getString(R.string.dialog_shortlyst_all_missing))
                .setPositiveButton("Okay", null);

        leaveDialog = new AlertDialog.Builder(context, R.style.Theme_IAPTheme)
                .setIcon(android.R.drawable.ic_dialog_alert).setTitle("")
                .setMessage("Are you sure you wish to leave the Shortlyst website?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        setVisibility(GONE);

                        if (listener != null) listener.onClose();
                    }
                }).setNegativeButton("No", null);

        backButton = (Button) findViewById(R.id.webview_backToApp);
        // The whole panel starts hidden and becomes visible only through the show methods,
        // setProducts or loadCartUrl.
        setVisibility(View.GONE);

        backButton.setText(R.string.webview_back);
        backButton.setTextColor(getResources().getColorStateList(R.color.clickable_text_color_dim));
        backButton.setGravity(Gravity.CENTER);
        backButton.setTypeface(FontManager.getLight());
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.toPixels(18));

        // The button spans the full width, has a height of 50 converted by DisplayUtils.toPixels,
        // and is pinned to the bottom of this RelativeLayout.
        LayoutParams backButtonParams = new LayoutParams(LayoutParams.FILL_PARENT, DisplayUtils.toPixels(50));
        backButtonParams.addRule(ALIGN_PARENT_BOTTOM);
        backButton.setLayoutParams(backButtonParams);

        backButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setVisibility(View.GONE);
                webView.loadUrl("about:blank");

                if (listener != null) listener.onClose();
            }
        });

        ViewHelper.setStateBackground(backButton, "gui/bottom_bar/bottom_bar_button.png",
                "asset://gui/bottom_bar/selected_tab.png", "asset://gui/bottom_bar/selected_tab.png", null);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Steps back through the WebView history while there is any. When there is none, it closes the
     * panel the same way the close icon does: hide, blank the page, notify onClose.
     */
    public void goBackOrClose()
    {
        if (webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            setVisibility(GONE);
            webView.loadUrl("about:blank");

            if (listener != null) listener.onClose();
        }
    }

    /**
     * Switches to document mode: title bar with the close icon, no back button, no splash. Cookies
     * are wiped and the cache is bypassed, and pinch zoom is on with the on-screen zoom controls
     * hidden.
     */
    public void showDisclaimer()
    {
        splashView.setVisibility(GONE);
        titleBar.setVisibility(VISIBLE);
        backButton.setVisibility(View.GONE);

        setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);

        EventTracker.setLastItemClicked("DISCLAIMER");
        CookieManager.getInstance().removeAllCookie();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        WebPageClient client = new WebPageClient(context, 1000);
        webView.setWebViewClient(client);

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);

        webView.loadUrl("file:///android_asset/gui/disclaimer/disclaimer.html");
    }
    /**
     * Same setup as showDisclaimer, but it loads the remote page with a POST and an empty body,
     * and hands the progress bar to the client so the client can manage it while the page loads.
     */
    public void showPrivacyPolicy()
    {
        splashView.setVisibility(GONE);
        titleBar.setVisibility(VISIBLE);
        backButton.setVisibility(View.GONE);

        setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);

        EventTracker.setLastItemClicked("PRIVACY POLICY");
        CookieManager.getInstance().removeAllCookie();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        WebPageClient client = new WebPageClient(context, 1000);
        webView.setWebViewClient(client);

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        progressBar.setVisibility(View.VISIBLE);
        client.setProgressBar(progressBar);
        // getBytes with a charset name declares a checked exception. It and any failure from
        // postUrl are caught and ignored here.
        try {
            webView.postUrl(privacyUrl, "".getBytes("UTF-8"));
        }catch (Exception ex) {};
    }
    /**
     * Joins each product's sku in the set's iteration order with commas and no trailing separator.
     * For example, skus A1, B2 and C3 give "A1,B2,C3", and an empty set gives "".
     */
    private String joinEanCodes(LinkedHashSet<ProductsData> products)
    {
        String eanCodes = "";

        Iterator<ProductsData> i = products.iterator();
        ArrayList<String> productIds = new ArrayList<>();

        int count = 0;
        while(i.hasNext())
        {
            ProductsData p = i.next();
            if(count != 0) {
                eanCodes += ",";
            }

            eanCodes += p.sku;
            productIds.add(new String(p.sku));
            count ++;
        }
        return  eanCodes;
    }
    /**
     * Keeps the raw list, which getProductsText reads later. When Dimens.showSplash is set, it
     * only shows the splash panel and returns without any network call.
     */
    public void setProducts(ArrayList<ProductsData> p, UserSession session)
    {
        this.products = p;

        if (Dimens.showSplash) {
            sendEmailButton.setVisibility(View.GONE);
            splashView.setVisibility(View.VISIBLE);

            setVisibility(View.VISIBLE);
            return;
        }

        sendEmailButton.setVisibility(GONE);
        splashView.setVisibility(GONE);
        titleBar.setVisibility(GONE);
        backButton.setVisibility(View.VISIBLE);

        // The LinkedHashSet drops duplicates (by ProductsData equals/hashCode) and keeps
        // first-seen order, so each SKU is requested once and in order.
        LinkedHashSet<ProductsData> productsClean = new LinkedHashSet<>();
        productsClean.addAll(products);

        fetchProductInfo(productsClean, session);
    }
    /**
     * The lookup runs on AsyncTask's shared background executor, so the blocking network call
     * stays off the UI thread. Every outcome goes back to the UI thread through runOnUiThread.
     */
    public void fetchProductInfo(LinkedHashSet<ProductsData> products, UserSession session)
    {
        backButton.setVisibility(View.VISIBLE);

        // The codes are joined on the calling thread and captured as a final string, so the
        // background task works from a fixed snapshot.
        final String eanCodes = joinEanCodes(products);

        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The joined string is split back into the requested codes, so each one can be
                // looked up as a key in the response.
                String[] productCodes = eanCodes.split(",");
                try
                {
                    OkHttpClient httpClient = new OkHttpClient();

                    Request.Builder request = new Request.Builder();
                    request.url(System.getProperty("shop.server", "https://www.shortlyst.com") + "/shopalyst-service/YOUR_PUBLISHER_ID/1.0/products/codes/EAN?productCodes=" + eanCodes + "&mode=lite");

                    // execute() blocks this background thread, and body().string() reads the whole
                    // response as text. A network error throws and lands in the outer catch.
                    String responseString = httpClient.newCall(request.build()).execute().body().string();

                    final ArrayList<String> productIDArray = new ArrayList<>();
                    final ArrayList<String> sKUCodeArray = new ArrayList<>();
                    final ArrayList<String> errorCodeArray = new ArrayList<>();

                    String productString = "";
                    String errorCodes = "";


                    try
                    {
                        // Expected shape: a top-level "result" whose value is itself JSON keyed by
                        // the requested code, with each entry holding skuId, productId and/or
                        // errorCode.
                        JSONObject product = new JSONObject(responseString);

                        String codeProducts = "";
                        // getString returns the nested object as text, which is parsed again
                        // below. Without a "result" key, codeProducts stays empty and all parsing
                        // of entries is skipped.
                        if (product.has("result"))
                            codeProducts = product.getString("result") + "\n";

                        if(!codeProducts.isEmpty())
                        {
                            JSONObject productsInfo = new JSONObject(codeProducts);

                            for (int i = 0; i < productCodes.length; i++)
                            {

                                // A requested code that is missing from the response is skipped,
                                // and it is not added to the error list either.
                                if(!productsInfo.has(productCodes[i]))
                                {
                                    continue;
                                }

                                String productData = productsInfo.getString(productCodes[i]);
                                JSONObject data = new JSONObject(productData);
                                if (data.has("skuId"))
                                {
                                    sKUCodeArray.add(data.getString("skuId"));
                                }
                                if (data.has("productId"))
                                {
                                    productIDArray.add(data.getString("productId"));
                                }
                                // The requested code is recorded here, not the errorCode value,
                                // and it goes into the cart URL's ean parameter.
                                if (data.has("errorCode"))
                                {
                                    errorCodeArray.add(productCodes[i]);
                                }
                            }

                            // Builds one cart entry per collected skuId, pairing it with the
                            // productId at the same position, always with quantity 1. For example,
                            // P1/S1 and P2/S2 give "P1~S1~1,P2~S2~1".
                            for (int i = 0; i < sKUCodeArray.size(); i++)
                            {
                                if(i != 0)
                                {
                                    productString += ",";
                                }
                                // productId~skuId~quantity
                                productString +=  productIDArray.get(i)+"~"+sKUCodeArray.get(i)+"~"+"1";
                            }

                            // Error codes are joined the same way; for example, codes X and Y give
                            // "X,Y".
                            for (int i = 0; i < errorCodeArray.size(); i++)
                            {
                                if(i != 0)
                                {
                                    errorCodes += ",";
                                }
                                errorCodes +=  errorCodeArray.get(i);
                            }
                        }

                        // Success depends only on finding at least one productId. With none,
                        // onResult(false) is sent and no cart page loads.
                        if(productIDArray.size() == 0)
                        {
                            ((Activity) context).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    listener.onResult(false);
                                }
                            });
                        }
                        else
                        {
                            // The strings are copied into final locals so the UI-thread runnable
                            // can capture them.
                            final String productsCopy = productString;
                            final String error = errorCodes;

                            ((Activity) context).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The cart page starts loading before onResult(true), so the
                                    // listener already finds the panel visible.
                                    loadCartUrl(productsCopy, error);
                                    listener.onResult(true);
                                }
                            });
                        }
                    }
                    catch(Exception e)
                    {
                        // Parse failures are logged and reported to the listener as false.
                        e.printStackTrace();
                        reportFailure();
                    }

                }
                catch(Exception e)
                {
                    // Request failures are logged and reported to the listener as false.
                    e.printStackTrace();
                    reportFailure();
                }
            }
        });
    }
    /**
     * Shared by both catch blocks, so request and parse failures reach the listener the same way
     * as an empty result: as onResult(false) on the UI thread.
     */
    private void reportFailure()
    {
        ((Activity) context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onResult(false);
            }
        });
    }
    /**
     * Shows the panel at once but defers the WebView setup and load through webView.post, which
     * runs them on the UI thread after work already queued there. Cookies are cleared first so the
     * cart starts without earlier cookies.
     */
    public void loadCartUrl(final String productString, final String errorCodes)
    {
        setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);

        EventTracker.setLastItemClicked("NYKAA");
        CookieManager.getInstance().removeAllCookie();

        webView.post(new Runnable() {
            @Override
            public void run() {
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);

                settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

                // A new client is made for each load so the progress bar is tied to this page.
                WebPageClient client = new WebPageClient(context, webView);
                webView.setWebViewClient(client);

                progressBar.setVisibility(View.VISIBLE);
                client.setProgressBar(progressBar);

                // The URL carries the product entries, the error codes under ean, and a session id
                // from LakmeApiManager; for example, products=P1~S1~1&ean=X.
                String url = cartUrl + "?pub=YOUR_PUBLISHER&pl=YOUR_PLACEMENT_ID&cm=YOUR_CAMPAIGN_ID&products=" + productString +
                        "&ean=" + errorCodes + "&sid=" + LakmeApiManager.loadFlurryId(false);

                webView.loadUrl(url);
            }
        });
    }
    public void setListener(WebViewListener listener)
    {
        this.listener = listener;
    }

    /**
     * Called from initView after inflation. It gives the splash its background and logo from asset
     * paths.
     */
    public void initSplashView()
    {
        splashView = (IOLogoStaticView) findViewById(R.id.webview_splash);

        ViewHelper.setBackgroundImage(splashView, "asset://gui/login_start_screen/background_light.jpg", false);
        new BitmapDrawable("asset://gui/login_start_screen/background_light.jpg");
        splashView.setLogo(new LogoDrawable("asset://gui/login_start_screen/logo_circle.png"));
    }

    public void initEmailButton()
    {
        sendEmailButton = (Button) findViewById(R.id.webview_send_email_button);
    }

    /**
     * Concatenates the productId of each distinct product in list order, with no separator. For
     * example, ids 7 and 9 give "79". It returns "" when setProducts has not been called.
     */
    String getProductsText()
    {
        String text = "";

        if (products != null)
        {
            LinkedHashSet<ProductsData> ps = new LinkedHashSet<ProductsData>();

            for (ProductsData p : products)
                ps.add(p);

            Iterator<ProductsData> i = ps.iterator();
            while(i.hasNext())
            {

                ProductsData p = i.next();
                text += p.productId;
            }

        }

        return text;
    }

    /**
     * onResult(true) follows a cart load, and onResult(false) means nothing matched or the lookup
     * failed. onClose fires when the panel is closed from the close icon, the back button,
     * goBackOrClose or the leave dialog.
     */
    public interface WebViewListener
    {
        public void onResult(boolean ordered);
        public void onClose();
    }
}
