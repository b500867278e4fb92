package com.selverel.libs.modipage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.selverel.libs.util.LibraryLoader;
import com.selverel.libs.core.Typefaces;
import com.selverel.libs.drawable.AssetDrawable;
import com.selverel.libs.graphics.ProgressBase;
import com.selverel.libs.lifecycle.SignalManager;
import com.selverel.libs.network.TimedDownloader;
import com.selverel.libs.utils.DigestUtils;
import com.selverel.libs.widget.AutoResizeTextView;
import com.selverel.libs.widget.R;
import com.selverel.utils.AppContext;
import com.selverel.utils.DisplayUtils;
import com.selverel.utils.FileUtils;

import greendroid.widget.AsyncImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModiPage extends FrameLayout implements SignalManager.Listener {

  public interface RateListener {
    public void onRate(ModiPage modiPage);
  }

  static final String TAG = ModiPage.class.getSimpleName();
  static final String PREFS_NAME = "modipage";
  static final String NEW_ENTRY_KEY = "num_new_entry";

  static final String FACEBOOK_URL = "https://www.facebook.com/examplecompany";
  static final String INSTAGRAM_URL = "https://instagram.com/examplecompany";
  static final String TWITTER_URL = "https://twitter.com/examplecompany";
  static final String SUPPORT_EMAIL = "support@company.example";

  static final String PAGE_DIR_NAME = "modipage";
  static final String NEWS_FILE_NAME = "news.json";

  static final int SUGGESTION_COUNT = 3;

  Typeface defaultTypeface, titleTypeface;

  /**
   * emailSubject is the text to put in the Subject line for the "contact us" link.
   * upgradeUrl is opened from the upgrade link. If unset, upgrade link is not shown.
   * suggestionsUrl is the url to get the 3 suggested apps from.  If unset, not shown.
   */
  String emailSubject, upgradeUrl, suggestionsUrl;

  PageLayout mainPage;
  PageLayout newsPage;
  LinearLayout suggestContainer;
  FrameLayout newsButtonContainer;

  NewsAdapter newsAdapter;

  RateListener rateListener;

  int iconSize;
  int iconPadding;
  int iconTint;

  boolean upgradeVisible;

  int accentColor;
  int itemColor;

  Object newsLock, suggestLock;

  public ModiPage(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    // Icon size is the smaller of 8% of the screen size and 1.5 times the touch size. Example:
    // 1080 and 100 give min(86.4, 150) = 86, with padding 8.
    iconSize = (int) Math.min(DisplayUtils.getScreenSize() * 0.08, DisplayUtils.getTouchSize() * 1.5);
    iconPadding = (int) (iconSize * 0.1);
    iconTint = (DisplayUtils.getDeviceClass() < 64) ? -2 : -1;

    defaultTypeface = Typefaces.getDefaultTypeface();
    titleTypeface = Typefaces.getTitleTypeface();

    emailSubject = null;

    upgradeVisible = false;
    upgradeUrl = null;

    suggestionsUrl = null;

    itemColor = 0xFFCCCCCC;
    accentColor = 0xFFFF0000;

    newsLock = new Object();
    suggestLock = new Object();

    setBackgroundColor(0xEEFFFFFF);
  }

  View createMenuItem(String iconUrl, String itemText, int height, int padding, OnClickListener onClickListener) {
    LinearLayout menuItem = new LinearLayout(getContext());
    // The icon takes 30% and the label 70% of the width. Label text is 25% of the item height.
    menuItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
    menuItem.setOrientation(LinearLayout.HORIZONTAL);
    menuItem.setClickable(true);
    menuItem.setOnClickListener(onClickListener);

    ProgressBase background = new ProgressBase();
    // Clearing the alpha byte keeps the item transparent until pressed, when the full itemColor
    // shows.
    background.normalColor = itemColor & 0x00FFFFFF;
    background.pressedColor = itemColor;
    menuItem.setBackgroundDrawable(background);

    ImageView icon = new ImageView(getContext());
    icon.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.3f));
    icon.setPadding(padding, padding, padding, padding);
    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    AssetDrawable iconDrawable = new AssetDrawable(iconUrl);
    iconDrawable.sampleSize = iconTint;
    icon.setImageDrawable(iconDrawable);

    TextView label = new TextView(getContext());
    label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.7f));
    label.setPadding(3 * padding, padding, padding, padding);
    label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    label.setTypeface(defaultTypeface);
    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.25f);
    label.setText(itemText);
    label.setTextColor(getResources().getColor(R.color.modipage_default_text));

    menuItem.addView(icon);
    menuItem.addView(label);

    return menuItem;
  }

  /**
   * Returns an empty list for null or empty input. Each entry needs the string fields date, title
   * and url. Parsing stops at the first malformed entry, and the entries before it are kept.
   */
  ArrayList<NewsItem> parseNews(String source) {
    ArrayList<NewsItem> items = new ArrayList<NewsItem>();
    if (!TextUtils.isEmpty(source)) {
      try {
        JSONArray jsonNews = new JSONArray(source);
        for (int i = 0, len = jsonNews.length(); i < len; i++) {
          JSONObject newsItem = jsonNews.getJSONObject(i);
          String date = newsItem.getString("date");
          String title = newsItem.getString("title");
          String url = newsItem.getString("url");
          items.add(new NewsItem(date, title, url));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return items;
  }

  String getNewsUrl() {
    StringBuilder newsUrl = new StringBuilder();
    newsUrl.append(System.getProperty("modipage.server", "https://www.company.example") + "/news/mobile_");

    AppContext.Market store = AppContext.getInstance().market;
    // A null market is treated as GooglePlay, which selects the android suffix. Samsung and Amazon
    // get their own, e.g. mobile_amazon.json.
    if (store == null) store = AppContext.Market.GooglePlay;
    switch (store) {
    case Samsung:
      newsUrl.append("samsung");
      break;
    case Amazon:
      newsUrl.append("amazon");
      break;
    default:
      newsUrl.append("android");
      break;
    }

    newsUrl.append(".json");

    return newsUrl.toString();
  }

  SharedPreferences getPrefs() {
    return getContext().getSharedPreferences(PREFS_NAME, 0);
  }

  /**
   * App-private directory for the news cache, unlike getModiPageDir, which sits under
   * FileUtils.getStorageDir.
   */
  File getPageDir() {
    return getContext().getDir(PAGE_DIR_NAME, 0);
  }

  /**
   * Returns false without touching the file for a null or empty source or a missing directory.
   */
  boolean saveNews(String source) {
    boolean success = false;
    if (!TextUtils.isEmpty(source)) {
      File pageDir = getPageDir();
      if (pageDir.isDirectory()) {
        File newsFile = new File(pageDir, NEWS_FILE_NAME);
        if (newsFile.exists()) {
          newsFile.delete();
        }

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
          fos = new FileOutputStream(newsFile);
          osw = new OutputStreamWriter(fos, "UTF-8");
          osw.write(source);
          osw.close();
          success = true;
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          IOUtils.closeQuietly(osw);
          IOUtils.closeQuietly(fos);
        }

        Log.d(TAG, "Saved news json string to file? " + success + " " + newsFile.getName());
        // A failed write deletes the partial file so readCachedNews never returns truncated JSON.
        if (!success) {
          newsFile.delete();
        }
      }
    }
    return success;
  }

  String readCachedNews() {
    String newsString = null;

    File pageDir = getPageDir();
    if (pageDir.isDirectory()) {
      File newsFile = new File(pageDir, NEWS_FILE_NAME);
      if (newsFile.isFile()) {

        FileInputStream fis = null;
        try {
          fis = new FileInputStream(newsFile);
          newsString = IOUtils.toString(fis, "UTF-8");
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          IOUtils.closeQuietly(fis);
        }
      }
    }

    return newsString;
  }

  void loadSuggestions() {
    if (suggestContainer == null) {
      Log.e(TAG, "Cannot load suggested apps because mSuggestContainer is null");
      return;
    }

    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {

        // suggestLock keeps a resume-triggered load and the build-time load from fetching at the
        // same time. Parsing and view changes run later on LibraryLoader's handler, outside the
        // lock.
        synchronized (suggestLock) {
          final String json = fetchJson(suggestionsUrl);
          if (!TextUtils.isEmpty(json)) {
            // Nothing is posted when the fetch returns null or empty, so the existing icons stay.
            LibraryLoader.getHandler().post(new Runnable() {

              @Override
              public void run() {
                try {
                  JSONArray jsonSuggestions = new JSONArray(json);
                  // An empty array still yields index 0, so getJSONObject throws after
                  // removeAllViews and the container is left empty.
                  int[] displayIndices = pickWeightedIndices(jsonSuggestions, SUGGESTION_COUNT);
                  suggestContainer.removeAllViews();
                  for (int i = 0; i < SUGGESTION_COUNT; i++) {
                    final JSONObject suggestion = jsonSuggestions.getJSONObject(displayIndices[i]);
                    final String packageName = suggestion.getString("package");
                    final String iconUrl = suggestion.getString("iconURL");

                    Log.d(TAG, iconUrl);
                    final AsyncImageView icon = new AsyncImageView(getContext());
                    icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
                    icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    icon.setUrl(iconUrl);
                    icon.setOnClickListener(new View.OnClickListener() {

                      @Override
                      public void onClick(View arg0) {
                        // Taps on an icon whose image has not loaded are ignored.
                        if (icon.isLoaded()) {
                          AppContext.openStorePage(getContext(), packageName);
                          logRecommendationClicked(packageName);
                        }
                      }
                    });
                    suggestContainer.addView(icon);
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            });
          }
        }
      }
    });
    thread.start();
  }

  void refreshNews() {
    if (newsAdapter == null) {
      Log.e(TAG, "Cannot load news because mNewsFeedAdapter is null");
      return;
    }

    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        // Holding newsLock over the whole read, count and write keeps a stale count from
        // overwriting a reset made by clearBadge.
        synchronized (newsLock) {
          final String cached = readCachedNews();
          final String fetched = fetchJson(getNewsUrl());
          // When the fetch fails the cached copy is used, so items match cachedItems and only the
          // stored count remains.
          String json = TextUtils.isEmpty(fetched) ? cached : fetched;

          final ArrayList<NewsItem> cachedItems = parseNews(cached);
          final ArrayList<NewsItem> items = parseNews(json);

          int numNewItems = getPrefs().getInt(NEW_ENTRY_KEY, 0);
          for (NewsItem item : items) {
            boolean existed = false;
            for (NewsItem cachedItem : cachedItems) {
              if (cachedItem.isSameAs(item)) {
                existed = true;
                break;
              }
            }
            if (!existed) {
              numNewItems++;
            }
          }
          // The stored count carries over unseen entries from earlier refreshes and is capped at
          // the list length. Example: 2 stored, 5 fetched of which 4 are not in the cache gives 6,
          // which is capped to 5.
          if (numNewItems > items.size()) {
            numNewItems = items.size();
          }
          getPrefs().edit().putInt(NEW_ENTRY_KEY, numNewItems).commit();

          if (items.size() == 0) {
            NewsItem noNewsItem = new NewsItem();
            noNewsItem.setTitle(getResources().getString(R.string.modipage_no_news));
            items.add(noNewsItem);
          } else if (numNewItems > 0) {
            // The cache is rewritten only when something counts as new. The placeholder path never
            // saves, so an empty feed keeps the old file.
            saveNews(json);
          }

          Log.d(TAG, "New entries: " + numNewItems + " | Number of news items " + items.size());
          final int newNum = numNewItems;
          LibraryLoader.getHandler().post(new Runnable() {

            @Override
            public void run() {
              newsAdapter.setItems(items);
              updateBadge(newNum);
            }
          });
        }
      }
    });
    thread.start();
  }

  int[] pickWeightedIndices(JSONArray suggestions, int count) throws JSONException {
    int len = suggestions.length();
    double[] weights = new double[len];

    double totalWeight = 0;
    for (int i = 0; i < len; i++) {
      double weight = suggestions.getJSONObject(i).getDouble("weight");
      if (weight < 0) {
        weight = 0;
      }
      weights[i] = weight;
      totalWeight += weight;
    }

    // Negative weights were clamped to zero. A total this small is treated as all zero, and every
    // entry gets the equal weight 1.
    if (totalWeight < 0.01) {
      // if all weights are 0
      totalWeight = 0;
      for (int i = 0; i < len; i++) {
        weights[i] = 1;
        totalWeight += 1;
      }
    }

    int[] selected = new int[count];
    // Picks without replacement: a chosen entry's weight is zeroed and removed from the total.
    // Example: with weights [1, 3] and selector 2.5, 1.5 is left after entry 0 and -1.5 after
    // entry 1, so index 1 is chosen and the total drops to 1.
    for (int c = 0; c < count; c++) {
      double selector = Math.random() * totalWeight;
      int index = 0;
      for (index = 0; index < len; index++) {
        selector -= weights[index];
        if (selector <= 0) {
          // Fix weights for selected item
          totalWeight -= weights[index];
          weights[index] = 0;
          break;
        }
      }
      // nothing selected: fall back to the first item
      if (index >= len) {
        index = 0;
      }

      Log.d(TAG, "Selected index " + index);
      selected[c] = index;
    }

    return selected;
  }

  void buildMainPage() {
    mainPage = new PageLayout(getContext());
    mainPage.setLayoutParams(fullScreenParams());
    mainPage.setContentLayout(R.layout.modipage_main);
    addView(mainPage);

    AutoResizeTextView title = (AutoResizeTextView) mainPage.findViewById(R.id.mp_main_title);
    title.getLayoutParams().height = iconSize;
    title.setTypeface(titleTypeface);
    title.setMaxTextSize(0.5f * iconSize);
    title.setPadding(0, 0, 0, 0);

    TextView moreTitle = (TextView) mainPage.findViewById(R.id.mp_main_moreby_label);
    moreTitle.getLayoutParams().height = iconSize;
    moreTitle.setTypeface(defaultTypeface);
    moreTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.3f * iconSize);

    suggestContainer = (LinearLayout) findViewById(R.id.mp_main_moreby_container);
    loadSuggestions();

    LinearLayout menuContainer = (LinearLayout) mainPage.findViewById(R.id.mp_main_list_container);

    View upgradeItem = createMenuItem("asset://libs/ModiPage/upgrade.svg",
        getResources().getString(R.string.modipage_upgrage),
        iconSize, iconPadding,
        new OnClickListener() {

          @Override
          public void onClick(View v) {
            AppContext.openStorePage(getContext(), upgradeUrl);
            logMenuSelected("upgrade");
          }
        });

    View fbItem = createMenuItem("asset://libs/ModiPage/facebook.svg",
        getResources().getString(R.string.modipage_like),
        iconSize, iconPadding,
        new OnClickListener() {

          @Override
          public void onClick(View v) {
            Uri fbUrl = Uri.parse(FACEBOOK_URL);
            Intent fbIntent = new Intent(Intent.ACTION_VIEW, fbUrl);
            getContext().startActivity(fbIntent);
            logMenuSelected("facebook");
          }
        });

    View instaItem = createMenuItem("asset://libs/ModiPage/instagram.svg",
        getResources().getString(R.string.modipage_follow),
        iconSize, iconPadding,
        new OnClickListener() {

          @Override
          public void onClick(View v) {
            Uri instaUrl = Uri.parse(INSTAGRAM_URL);
            Intent instaIntent = new Intent(Intent.ACTION_VIEW, instaUrl);
            getContext().startActivity(instaIntent);
            logMenuSelected("instagram");
          }
        });

    View twitterItem = createMenuItem("asset://libs/ModiPage/twitter.svg",
        getResources().getString(R.string.modipage_follow),
        iconSize, iconPadding,
        new OnClickListener() {

          @Override
          public void onClick(View v) {
            Uri twitterUrl = Uri.parse(TWITTER_URL);
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW, twitterUrl);
            getContext().startActivity(twitterIntent);
            logMenuSelected("twitter");
          }
        });

    View newsItem = createMenuItem("asset://libs/ModiPage/news.svg",
        getResources().getString(R.string.modipage_news),
        iconSize, iconPadding,
        new OnClickListener() {

          @Override
          public void onClick(View v) {
            newsPage.open();
            logMenuSelected("news");
          }
        });

    newsButtonContainer = new FrameLayout(getContext());
    newsButtonContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    newsButtonContainer.addView(newsItem);

    View emailItem = createMenuItem("asset://libs/ModiPage/contact.svg",
        getResources().getString(R.string.modipage_contact),
        iconSize, iconPadding,
        new OnClickListener() {

          @Override
          public void onClick(View v) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.fromParts("mailto", SUPPORT_EMAIL, null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            getContext().startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.modipage_send_email)));
            logMenuSelected("contact");
          }
        });

    View rateItem = createMenuItem("asset://libs/ModiPage/rate.svg",
        getResources().getString(R.string.modipage_rate),
        iconSize, iconPadding,
        new OnClickListener() {

          @Override
          public void onClick(View v) {
            AppContext.openRatePage(getContext());
            if (rateListener != null) {
              rateListener.onRate(ModiPage.this);
            }
            logMenuSelected("rate");
          }
        });

    if (upgradeVisible) {
      menuContainer.addView(upgradeItem);
    }
    menuContainer.addView(fbItem);
    menuContainer.addView(instaItem);
    menuContainer.addView(twitterItem);
    menuContainer.addView(newsButtonContainer);
    menuContainer.addView(emailItem);
    menuContainer.addView(rateItem);
  }

  void buildNewsPage() {
    newsPage = new PageLayout(getContext());
    newsPage.setLayoutParams(fullScreenParams());
    newsPage.setContentLayout(R.layout.modipage_news);
    // The news page starts hidden. The news menu item opens it and the back button closes it.
    newsPage.setVisibility(View.GONE);
    addView(newsPage);
    newsPage.setParentPage(mainPage);

    // findViewById searches the whole ModiPage, so ids must stay unique across both page layouts.
    ImageButton back = (ImageButton) findViewById(R.id.mp_news_back);
    back.getLayoutParams().height = iconSize;
    back.getLayoutParams().width = iconSize;
    back.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

    AssetDrawable backIcon = new AssetDrawable("asset://libs/ModiPage/back.svg");
    backIcon.sampleSize = iconTint;
    back.setImageDrawable(backIcon);

    ProgressBase background = new ProgressBase();
    background.normalColor = itemColor & 0x00FFFFFF;
    background.pressedColor = itemColor;
    back.setBackgroundDrawable(background);

    back.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        newsPage.close();
        clearBadge();
      }
    });

    AutoResizeTextView title = (AutoResizeTextView) findViewById(R.id.mp_news_title);
    title.getLayoutParams().height = iconSize;
    title.setTypeface(titleTypeface);
    title.setMaxTextSize(0.5f * iconSize);
    title.setPadding(0, 0, 0, 0);

    newsAdapter = new NewsAdapter(getContext(), new ArrayList<NewsItem>());
    newsAdapter.setItemPadding(iconPadding);
    newsAdapter.setTextTypeface(defaultTypeface);
    newsAdapter.setTitleTypeface(titleTypeface);
    newsAdapter.setItemColor(itemColor);
    newsAdapter.setTextSizes(0.4f * iconSize, 0.25f * iconSize);

    ((ListView) findViewById(R.id.mp_news_list)).setAdapter(newsAdapter);

    refreshNews();
  }

  public void setEmailSubject(String subject) {
    emailSubject = subject;
  }

  public void setRateListener(RateListener rateListener) {
    this.rateListener = rateListener;
  }

  public void setItemColor(int color) {
    itemColor = color;
  }

  /**
   * A null or empty url hides the upgrade item. The flag is read only at build time.
   */
  public void setUpgradeUrl(String upgradeUrl) {
    if (TextUtils.isEmpty(upgradeUrl)) {
      upgradeVisible = false;
      this.upgradeUrl = null;
    } else {
      upgradeVisible = true;
      this.upgradeUrl = upgradeUrl;
    }
  }

  public void setSuggestionsUrl(String suggestionsUrl) {
    this.suggestionsUrl = suggestionsUrl;
  }

  /**
   * setItemColor, setUpgradeUrl and setSuggestionsUrl must be called before this, since building
   * reads them and starts the suggestion fetch. emailSubject is read only at click time. The main
   * page is built first because the news page takes it as its parent.
   */
  public void build() {
    buildMainPage();
    buildNewsPage();
  }

  /**
   * Child 0 of newsButtonContainer is the news item, and the badge is added lazily as child 1. A
   * count of zero or less returns early and leaves any badge as it is.
   */
  void updateBadge(int num) {
    if (newsButtonContainer.getChildCount() == 0 || num <= 0) {
      return;
    }

    if (newsButtonContainer.getChildCount() == 1) {
      int badgeSize = (int) (0.5 * iconSize);
      ImageView badge = new ImageView(getContext());
      badge.setLayoutParams(new LayoutParams(badgeSize, badgeSize, Gravity.TOP | Gravity.LEFT));
      badge.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
      badge.setBackgroundColor(0x00000000);
      newsButtonContainer.addView(badge);
    }

    BadgeDrawable badgeDrawable = new BadgeDrawable();
    badgeDrawable.setCount(num);

    ImageView badge = (ImageView) newsButtonContainer.getChildAt(1);
    badge.setImageDrawable(badgeDrawable);
    badge.setVisibility(View.VISIBLE);
  }

  /**
   * Acts only once a badge exists. The stored count is reset on a background thread under newsLock
   * so the reset cannot interleave with refreshNews.
   */
  void clearBadge() {
    if (newsButtonContainer.getChildCount() <= 1) {
      return;
    }

    ImageView badge = (ImageView) newsButtonContainer.getChildAt(1);
    badge.setImageDrawable(null);
    badge.setVisibility(View.GONE);

    // clear cached num new
    Thread clearThread = new Thread(new Runnable() {

      @Override
      public void run() {
        synchronized (newsLock) {
          getPrefs().edit().putInt(NEW_ENTRY_KEY, 0).commit();
        }
      }
    });

    clearThread.start();
  }

  public FrameLayout.LayoutParams fullScreenParams() {
    return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  /**
   * Consumes every touch so events do not reach views underneath this page.
   */
  @Override
  public boolean onTouchEvent(MotionEvent e) {
    return true;
  }

  public static File getModiPageDir() {
    File rootDir = FileUtils.getStorageDir();
    File modipageDir = new File(rootDir, "modipage");
    if (!modipageDir.exists()) {
      modipageDir.mkdirs();
    }
    return modipageDir;
  }

  public static File getDownloadsDir() {
    File downloadsDir = new File(getModiPageDir(), "downloads");
    if (!downloadsDir.exists()) {
      downloadsDir.mkdirs();
    }
    return downloadsDir;
  }

  /**
   * Returns the trimmed file content, or null for an empty url, a missing file or any caught
   * failure.
   */
  public static String fetchJson(String url) {
    String json = null;
    if (!TextUtils.isEmpty(url)) {
      Log.d(TAG, "download JSON string from: " + url);
      String fileName = DigestUtils.digestMD5(url);
      File targetFile = new File(getDownloadsDir(), fileName);

      String targetUrl = "file://" + targetFile.getAbsolutePath();

      InputStream is = null;
      try {
        // The file name is the MD5 of the url, so each url reuses one download file. When the
        // download returns null, the path of that earlier file is resolved instead, which serves
        // the last copy.
        String localPath = TimedDownloader.downloadFromString(targetUrl, url, 3);
        if (localPath == null) {
          localPath = TimedDownloader.resolveLocalPath(targetUrl);
        }
        File localFile = new File(localPath);
        if (localFile.exists()) {
          json = com.selverel.utils.FileUtils.readFileToString(localFile, "UTF-8").trim();
        }
      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (NullPointerException e) {
        e.printStackTrace();
      } finally {
        IOUtils.closeQuietly(is);
      }
    }
    return json;
  }

  public static void logMenuSelected(String menudId) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("menu", menudId);

    FlurryAgent.logEvent("modipage_menu_selected", params);
  }

  public static void logRecommendationClicked(String id) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("name", id);

    FlurryAgent.logEvent("modipage_recommandation_clicked", params);
  }

  public static void logOpened() {
    FlurryAgent.logEvent("modipage_opened");
  }

  @Override
  public void onSignal(Object sender, Comparable<?> signal, Object[] userData) {
    // News is refreshed only after build has created the adapter. Icons that failed to load are
    // retried. An empty container means the last fetch gave nothing, so suggestions are fetched
    // again. The cast assumes the container holds only AsyncImageView children.
    if (signal.equals("onResume")) {
      if (newsAdapter != null) {
        refreshNews();
      }

      if (suggestContainer != null) {
        int numChild = suggestContainer.getChildCount();
        if (numChild > 0) {
          for (int i = 0; i < numChild; i++) {
            AsyncImageView icon = (AsyncImageView) suggestContainer.getChildAt(i);
            if (!icon.isLoaded()) {
              icon.reload();
            }
          }
        } else {
          loadSuggestions();
        }
      }
    }
  }
}
