/*
 * Builds a sync URL for one of three catalog kinds and performs a blocking HTTP GET, returning the
 * trimmed UTF-8 response body. The server root comes from the catalog.server system property, with
 * a built-in default. A negative token or an unknown type throws, while URL or I/O errors are
 * printed and turn into a null result.
 */
package com.selverel.makeup.base.data;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class DatabaseFetcher {
    public static final int TYPE_PRODUCTS = 0;
    public static final int TYPE_HAIRSTYLES = 1;
    public static final int TYPE_LOOKS = 2;
    public static final String baseUrl = System.getProperty("catalog.server", "https://www40.vendor.example/databaseServer");
    
    private static final String TAG = DatabaseFetcher.class.getSimpleName(); 
    
    /**
     * Blocks the calling thread until the whole response has been read. For example, type
     * TYPE_HAIRSTYLES with token 5 requests baseUrl + "/syncHairstyles?token=5".
     */
    public static String fetchSyncData(int type, int token) {
        if (token < 0) {
            throw new RuntimeException("Token out of bound: " + token);
        }
        
        String typeUrl;
        switch (type) {
        case TYPE_PRODUCTS:
            typeUrl = baseUrl + "/syncProducts?token=";
            break;
        case TYPE_HAIRSTYLES:
            typeUrl = baseUrl + "/syncHairstyles?token=";
            break;
        case TYPE_LOOKS:
            typeUrl = baseUrl + "/syncLooks?token=";
            break;
        default: 
            throw new RuntimeException("Type not supported: " + type);
        }
        
        String url = typeUrl+token; 
        // output stays null unless the read finishes, so a null return means the request or the
        // read failed.
        String output = null;
        InputStream inputStream = null; 
        try {
           HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
           inputStream = connection.getInputStream(); 
           output = IOUtils.toString(inputStream, "UTF-8");           
           output = output.trim();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // closeQuietly also accepts the null stream left when openConnection or getInputStream
            // throws.
            IOUtils.closeQuietly(inputStream);
        }
        
        return output;
    }
}
