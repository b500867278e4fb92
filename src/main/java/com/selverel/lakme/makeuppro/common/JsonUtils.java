/*
 * Static helpers that turn a JSONObject into a string map, read a JSON array from a stream, and
 * write one to a file. Errors while reading the stream or writing the file are swallowed, so
 * callers see only a JSONException from parsing, or nothing at all.
 */
package com.selverel.lakme.makeuppro.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json Utilities
 */
public class JsonUtils {

    /**
     * Every key of json ends up in the map. The value comes from getString; if that throws, the
     * integer form is tried, and if that throws too, the key maps to null.
     */
    public static HashMap<String,String> toStringMap(JSONObject json) throws JSONException {
        HashMap<String,String> map = new HashMap<String, String>();
        for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
            String key = iterator.next();
            String value;
            try {
                value = json.getString(key);
            } catch (JSONException e) {
                value = null;
            }
            if(value == null) {
                try {
                    value = ""+json.getInt(key);
                } catch (JSONException e) {

                }
            }
            map.put(key, value);
        }
        System.out.println("json : " + json);
        System.out.println("map : " + map);
        return map;
    }


    /**
     * Lines are joined with no separator, so the whole array becomes one string before parsing. A
     * read error stops reading and parses whatever was collected; an empty result makes the
     * JSONArray constructor throw JSONException.
     */
    public static JSONArray readJsonArray(InputStream stream) throws JSONException {
        BufferedReader reader;
        String line = "";
        String jsonString = "";
        try {
            reader = new BufferedReader(
                    new InputStreamReader(stream));
            while ((line = reader.readLine()) != null) {
                jsonString += line;
                jsonString.replace("\n", "");
            }
            reader.close();
        } catch (Exception e) {

        }
        JSONArray jsonArray = new JSONArray(jsonString);
        return jsonArray;
    }

    public static void writeJsonToFile(JSONArray obj, String fileName) {
        try {

            File file = new File(fileName);

            if (!file.exists()) {
                file.createNewFile();
            }

            // FileWriter without the append flag replaces any existing contents of the file.
            FileWriter f = new FileWriter(file.getAbsoluteFile());
            BufferedWriter b = new BufferedWriter(f);

            try {
                b.write(obj.toString());
            } finally {
                // Closing in finally releases the file even when the write fails; the outer catch
                // then hides that failure.
                b.close();
            }

            System.out.println("Successfully Copied JSON Object to File...");


        } catch (Exception e) {
        }
    }
}
