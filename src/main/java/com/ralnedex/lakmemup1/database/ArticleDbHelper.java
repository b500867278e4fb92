/*
 * Keeps a local SQLite cache of articles in one table keyed by article id. Each row holds the
 * listing fields plus a raw details string and the time that string was stored. Listing rows are
 * upserted through articleExists followed by insertArticle or updateArticle; updateArticleDetails
 * later fills the details and timestamp columns of an existing row. Readers rebuild LookItem
 * objects from rows, with the subtitle kept in the type column, the link URL in the description
 * column and the caption in the details column. Most methods open the database, run one statement
 * and close it again. Choosing the oldest row relies on the timestamp column, which only
 * updateArticleDetails writes.
 */
package com.ralnedex.lakmemup1.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralnedex.lakmemup1.model.LookItem;
import com.ralnedex.lakmemup1.d.AppConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArticleDbHelper extends SQLiteOpenHelper {
    private String logTag = ArticleDbHelper.class.getSimpleName();
    /**
     * Column names are assigned in the constructor, and onCreate and every query build their SQL
     * from these fields, so the schema and the queries stay in step.
     */
    String indexColumn, articleIdColumn, articleTypeColumn, articleNameColumn, bannerImageColumn, descriptionColumn, detailsColumn, timestampColumn, listingImageColumn;

    public ArticleDbHelper(Context context) {
        // The database name comes from AppConstants.appName and the schema version from
        // AppConstants.initialTab; raising that version makes SQLiteOpenHelper call onUpgrade the
        // next time the database is opened.
        super(context, AppConstants.appName, null, AppConstants.initialTab);
        this.indexColumn = "index";
        this.articleIdColumn = "article_id";
        this.articleTypeColumn = "article_type";
        this.articleNameColumn = "article_name";
        this.bannerImageColumn = "article_banner_image";
        this.descriptionColumn = "article_description";
        this.detailsColumn = "article_details";
        this.timestampColumn = "article_timestamp";
        this.listingImageColumn = "article_listing_image";

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // article_id is an INTEGER PRIMARY KEY, so it aliases SQLite's rowid and a second insert
        // with the same id is rejected instead of adding a duplicate; the timestamp column is
        // INTEGER so it can hold epoch milliseconds.
        db.execSQL("CREATE TABLE " + AppConstants.articlesSection + "(" + articleIdColumn + " INTEGER PRIMARY KEY, " + articleTypeColumn + " TEXT, " +
                articleNameColumn + " TEXT, " + bannerImageColumn + " TEXT, " + descriptionColumn + " TEXT, " + detailsColumn + " TEXT, " +
                timestampColumn + " INTEGER, " + listingImageColumn + " TEXT )");
        Log.d(logTag, "Database created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every cached row rather than migrating it, and onCreate rebuilds the
        // table empty.
        db.execSQL("DROP TABLE IF EXISTS " + AppConstants.articlesSection);
        onCreate(db);
        Log.d(logTag, "Database upgraded");
    }

    /**
     * Writes only the listing fields, so details and timestamp stay NULL until
     * updateArticleDetails runs. Because insert does not replace an existing id, callers check
     * articleExists first and use updateArticle for known ids.
     */
    public void insertArticle(LookItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(articleIdColumn, item.getItemId());
        values.put(articleTypeColumn, item.getSubtitle());
        values.put(articleNameColumn, item.getTitle());
        values.put(descriptionColumn, item.getLinkUrl());
        values.put(bannerImageColumn, item.getImageUrl());
        values.put(listingImageColumn, item.getThumbnail());
        db.insert(AppConstants.articlesSection, null, values);
        db.close();
        Log.d(logTag, "Added article to database");
    }

    /**
     * Rewrites the listing fields of the row with the matching id and leaves details and timestamp
     * untouched, so a refreshed listing keeps any cached details. If no row has that id, nothing
     * changes.
     */
    public void updateArticle(LookItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(articleIdColumn, item.getItemId());
        values.put(articleNameColumn, item.getTitle());
        values.put(articleTypeColumn, item.getSubtitle());
        values.put(bannerImageColumn, item.getImageUrl());
        values.put(descriptionColumn, item.getLinkUrl());
        values.put(listingImageColumn, item.getThumbnail());
        db.update(AppConstants.articlesSection, values, articleIdColumn + "=?", new String[]{String.valueOf(item.getItemId())});
        db.close();
        Log.d(logTag, "article updated in database");
    }

    public void updateArticleDetails(int id, String details) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(detailsColumn, details);
        Log.d(logTag, "column details update " + details);
        // The current time in epoch milliseconds marks when the details were stored;
        // getLastArticleId orders by this value when choosing a row to evict.
        values.put(timestampColumn, new Date().getTime());
        String[] whereArgs = {String.valueOf(id)};
        // updated is the affected row count, which is 0 when the id is not in the table yet.
        int updated = db.update(AppConstants.articlesSection, values, articleIdColumn + " = ?", whereArgs);
        db.close();
        Log.d(logTag, "article details updated in database " + updated);
    }

    public LookItem getArticle(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        LookItem item = new LookItem();
        // Looks up one row by id. If none matches, the method returns the freshly constructed
        // LookItem without setting any of its fields. The details column is read into the caption,
        // and this is how callers reach the cached details JSON.
        Cursor cursor = db.query(AppConstants.articlesSection, new String[]{articleIdColumn, articleNameColumn, articleTypeColumn, bannerImageColumn, descriptionColumn, detailsColumn, listingImageColumn}, articleIdColumn + "=?", new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            Log.d(logTag, "getArticleFromDb cursor not null");
            cursor.moveToFirst();
            item.setItemId(cursor.getInt(cursor.getColumnIndex(articleIdColumn)));
            item.setTitle(cursor.getString(cursor.getColumnIndex(articleNameColumn)));
            item.setSubtitle(cursor.getString(cursor.getColumnIndex(articleTypeColumn)));
            item.setLinkUrl(cursor.getString(cursor.getColumnIndex(descriptionColumn)));
            item.setImageUrl(cursor.getString(cursor.getColumnIndex(bannerImageColumn)));
            item.setCaption(cursor.getString(cursor.getColumnIndex(detailsColumn)));
            Log.d(logTag, "column details " + cursor.getString(cursor.getColumnIndex(detailsColumn)));
            item.setThumbnail(cursor.getString(cursor.getColumnIndex(listingImageColumn)));
            Log.d(logTag, "fetched article from database ");
        }
        cursor.close();
        db.close();
        return item;
    }

    /**
     * Returns every row whose type column equals subtitle, in no guaranteed order. The details
     * column is not selected, so the caption is never set on these items, and an empty list (not
     * null) comes back when nothing matches.
     */
    public List<LookItem> getArticlesByType(String subtitle) {
        SQLiteDatabase db = this.getWritableDatabase();
        List<LookItem> list = new ArrayList<>();
        Cursor cursor = db.query(AppConstants.articlesSection, new String[]{articleIdColumn, articleNameColumn, articleTypeColumn, bannerImageColumn, descriptionColumn, listingImageColumn}, articleTypeColumn + " =? ", new String[]{subtitle}, null, null, null, null);
        // moveToFirst returns false on an empty result, which skips the do-while so no row is
        // read.
        if (cursor.moveToFirst()) {
            do {
                LookItem item = new LookItem();
                item.setItemId(cursor.getInt(cursor.getColumnIndex(articleIdColumn)));
                item.setSubtitle(cursor.getString(cursor.getColumnIndex(articleTypeColumn)));
                item.setTitle(cursor.getString(cursor.getColumnIndex(articleNameColumn)));
                item.setImageUrl(cursor.getString(cursor.getColumnIndex(bannerImageColumn)));
                item.setLinkUrl(cursor.getString(cursor.getColumnIndex(descriptionColumn)));
                item.setThumbnail(cursor.getString(cursor.getColumnIndex(listingImageColumn)));
                list.add(item);
            } while (cursor.moveToNext());
        }
        Log.d(logTag, "fetched list of articles size of list :" + list.size());
        cursor.close();
        db.close();
        return list;
    }

    public void deleteArticle(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes the row with this id; an unknown id deletes nothing.
        db.delete(AppConstants.articlesSection, articleIdColumn + "=?", new String[]{String.valueOf(id)});
        db.close();
        Log.d(logTag, "article deleted from database");
    }

    public void deleteArticleItem(LookItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same delete as deleteArticle, keyed by the item's id.
        db.delete(AppConstants.articlesSection, articleIdColumn + "=?", new String[]{String.valueOf(item.getItemId())});
        db.close();
        Log.d(logTag, "article deleted from database");
    }

    public void removeArticle(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same delete as deleteArticle; the spaces around =? do not change the match.
        db.delete(AppConstants.articlesSection, articleIdColumn + " =? ", new String[]{String.valueOf(id)});
        db.close();
        Log.d(logTag, "article deleted from database");
    }

    public int countArticles() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + AppConstants.articlesSection, null);
        Log.d(logTag, "fetched article count " + cursor.getCount());
        db.close();
        cursor.close();
        return cursor.getCount();
    }

    /**
     * get id of the article with the oldest timestamp
     */
    public int getLastArticleId() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Sorting in ascending order puts the smallest timestamp first. SQLite sorts NULL before
        // any number, so rows whose details were never stored come ahead of stamped ones. The
        // table must hold at least one row, because reading after moveToFirst on an empty result
        // throws.
        Cursor cursor = db.rawQuery("SELECT " + articleIdColumn + "," + timestampColumn + " FROM " + AppConstants.articlesSection + " ORDER BY " + timestampColumn + " ASC", null);
        cursor.moveToFirst();
        long timestamp = cursor.getLong(cursor.getColumnIndex(timestampColumn));
        // The id is read as text and parsed, which gives the same int as getInt would for this
        // integer key.
        int articleId = Integer.parseInt(cursor.getString(cursor.getColumnIndex(articleIdColumn)));
        // The formatted date is used only for the log line.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String dateString = sdf.format(new Date(timestamp));
        Log.d(logTag, "fetched last article timestamp " + dateString);
        cursor.close();
        db.close();
        return articleId;
    }

    /**
     * get number of articles in cache
     */
    public int countAllArticles() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Counts rows by loading all of them into a cursor; ArticleDetailsTask compares this count
        // with the cache limit.
        Cursor cursor = db.rawQuery("SELECT * FROM " + AppConstants.articlesSection, null);
        cursor.moveToFirst();
        Log.d(logTag, "article details count " + cursor.getCount());
        db.close();
        cursor.close();
        return cursor.getCount();
    }

    /**
     * get number of articles which have details as null
     */
    public int countArticlesWithoutDetails() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Counts only rows whose details are NULL. A row holding an empty string is not counted
        // here, although hasArticleDetails treats such a row as having no details.
        Cursor cursor = db.rawQuery("SELECT * FROM " + AppConstants.articlesSection + " WHERE " + detailsColumn + " IS NULL ", null);
        Log.d(logTag, "article details null count " + cursor.getCount());
        cursor.close();
        return cursor.getCount();
    }

    /**
     * check weather the article has details in local database
     */
    public boolean hasArticleDetails(int articleId) {
        boolean hasDetails = false;
        SQLiteDatabase db = this.getReadableDatabase();
        // A row matches only when its id is equal and its details are neither NULL nor an empty
        // string.
        Cursor cursor = db.query(AppConstants.articlesSection, new String[]{articleIdColumn}, articleIdColumn + "=? AND " + detailsColumn + " IS NOT NULL AND " + detailsColumn + " != ''", new String[]{String.valueOf(articleId)}, null, null, null);
        if (cursor.getCount() > 0)
            hasDetails = true;
        cursor.close();
        Log.d(logTag, "database has this article details " + hasDetails);
        return hasDetails;
    }

    /**
     * get the details about the article from local database
     */
    public String getArticleDetails(int articleId) {
        String details = "";
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns the empty string when no row has this id. When the row exists, the stored value
        // is returned as is, which is null if details were never written.
        Cursor cursor = db.query(AppConstants.articlesSection, new String[]{detailsColumn}, articleIdColumn + "=?", new String[]{String.valueOf(articleId)}, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            details = cursor.getString(0);
        }
        cursor.close();
        db.close();

        return details;
    }

    /**
     * check weather the article exists in local database
     */
    public boolean articleExists(int articleId) {
        boolean articleExists = false;
        SQLiteDatabase db = this.getReadableDatabase();
        // True when at least one row has this id; ArticleListTask uses the result to choose
        // between insertArticle and updateArticle.
        Cursor cursor = db.rawQuery("SELECT " + articleIdColumn + " FROM " + AppConstants.articlesSection + " WHERE " + articleIdColumn + "=" + articleId, null);
        if (cursor.getCount() > 0)
            articleExists = true;
        cursor.close();
        db.close();
        Log.d(logTag, "database ahs this article exists" + articleExists);
        return articleExists;
    }
}
