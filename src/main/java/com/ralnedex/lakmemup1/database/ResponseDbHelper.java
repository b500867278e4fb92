/*
 * Caches raw JSON response strings keyed by the URL they were fetched from. Each row holds either
 * a list URL with its response or a details URL with its response. The save methods insert rows
 * and the update methods rewrite matching rows in place, both matching on the URL column; the get
 * methods return the first stored response for a URL, or null. Only details rows get a timestamp,
 * in epoch milliseconds. The database name, version and table name come from the same AppConstants
 * values that ArticleDbHelper uses.
 */
package com.ralnedex.lakmemup1.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralnedex.lakmemup1.d.AppConstants;

import java.util.Date;

public class ResponseDbHelper extends SQLiteOpenHelper {

    /**
     * Column names are assigned in the constructor and shared by the schema and every query below.
     */
    String listUrlColumn, idColumn, listResponseColumn, detailsUrlColumn, detailsResponseColumn, timestampColumn;
    String logTag = ResponseDbHelper.class.getSimpleName();

    public ResponseDbHelper(Context context) {
        super(context, AppConstants.appName, null, AppConstants.initialTab);
        this.idColumn = "id";
        this.listUrlColumn = "list_url";
        this.listResponseColumn = "list_response";
        this.detailsUrlColumn = "details_url";
        this.detailsResponseColumn = "details_response";
        this.timestampColumn = "timestamp";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns other than id are declared without a type, so SQLite gives them no affinity and
        // stores values as given; AUTOINCREMENT keeps ids of deleted rows from being reused.
        db.execSQL("CREATE TABLE " + AppConstants.articlesSection + "(" + idColumn + " INTEGER PRIMARY KEY" + " AUTOINCREMENT," + listUrlColumn + "," + listResponseColumn + "," +
                detailsUrlColumn + "," + detailsResponseColumn + "," + timestampColumn + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops all cached responses and recreates the table empty.
        db.execSQL("DROP TABLE IF EXISTS " + AppConstants.articlesSection);
        onCreate(db);
    }

    /**
     * save fetched JSON string response of a list url to database
     */
    public void saveListResponse(String url, String response) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(listUrlColumn, url);
        values.put(listResponseColumn, response);
        // Each call inserts a new row with only the list columns set, so saving the same URL twice
        // leaves two rows, and getListResponse returns whichever one the query meets first.
        db.insert(AppConstants.articlesSection, null, values);
        db.close();
        Log.d(logTag, "added to db");
    }

    /**
     * save fetched JSON string response of a details url to database
     */
    public void saveDetailsResponse(String url, String response) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(detailsUrlColumn, url);
        values.put(detailsResponseColumn, response);
        Date date = new Date();
        // Details rows carry the save time in epoch milliseconds; list rows never do.
        values.put(timestampColumn, date.getTime());
        db.insert(AppConstants.articlesSection, null, values);
        db.close();
    }

    /**
     * update list response in db
     */
    public int updateListResponse(String url, String response) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(listUrlColumn, url);
        values.put(listResponseColumn, response);
        // Every row whose list URL equals url is rewritten, and writing url back into its own
        // column leaves it unchanged. When no row matches, nothing is stored.
        db.update(AppConstants.articlesSection, values, listUrlColumn + "= ?", new String[]{url});
        db.close();
        // The method returns 0 whatever number of rows db.update reports.
        return 0;
    }

    /**
     * update details response in db
     */
    public int updateDetailsResponse(String url, String response) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(detailsUrlColumn, url);
        values.put(detailsResponseColumn, response);
        Date date = new Date();
        values.put(timestampColumn, date.getTime());
        // Besides the response, this rewrites the timestamp of every row with a matching details
        // URL to the current time.
        db.update(AppConstants.articlesSection, values, detailsUrlColumn + "= ?", new String[]{url});
        db.close();
        return 0;
    }

    /**
     * get response of list url from db
     */
    public String getListResponse(String url) {
        // Starts as null, so a URL with no row, or a row holding a NULL response, yields null;
        // callers can treat null as a cache miss.
        String response = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(AppConstants.articlesSection, new String[]{listResponseColumn}, listUrlColumn + "=?", new String[]{url}, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                Log.d(logTag, "column index " + cursor.getColumnIndex(listResponseColumn));
                response = cursor.getString(cursor.getColumnIndex(listResponseColumn));
                Log.d(logTag, "response frm db " + response);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return response;
    }

    /**
     * get response of details url from db
     */
    public String getDetailsResponse(String url) {
        String response = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // Same lookup as getListResponse, run against the details URL and response columns.
        Cursor cursor = db.query(AppConstants.articlesSection, new String[]{detailsResponseColumn}, detailsUrlColumn + "=?", new String[]{url}, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                response = cursor.getString(cursor.getColumnIndex(detailsResponseColumn));
                Log.d(logTag, "response frm db " + response);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return response;
    }

    /**
     * get number of rows in db
     */
    public int countArticles() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts every row, list and details rows alike, so the result counts stored responses,
        // not articles.
        Cursor cursor = db.rawQuery("SELECT * FROM " + AppConstants.articlesSection, null);
        Log.d(logTag, "fetched article count " + cursor.getCount());
        db.close();
        cursor.close();
        return cursor.getCount();
    }

    /**
     * get number of details responses in db
     */
    public int countDetails() {
        SQLiteDatabase db = this.getWritableDatabase();
        // List rows leave the details response NULL, so only rows written by saveDetailsResponse
        // are counted.
        Cursor cursor = db.rawQuery("SELECT * FROM " + AppConstants.articlesSection + " WHERE " + detailsResponseColumn + " IS NOT NULL ", null);
        Log.d(logTag, "article details count " + cursor.getCount());
        db.close();
        cursor.close();
        return cursor.getCount();
    }


}
