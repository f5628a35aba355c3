package com.mellador.common.utils;

import com.mellador.common.BaseApplication;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    private static final HttpUtils instance = new HttpUtils();

    public static HttpUtils getInstance() {
        return instance;
    }

    /**
     * Scheme and host of the SDK's server; the system property union.host points it elsewhere.
     */
    public static String getHost() {
        return System.getProperty("union.host", "https://cdn.example");
    }

    /**
     * The body of a GET, or "" when the request fails or does not answer 200.
     */
    public String fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return BaseApplication.readStream(conn.getInputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return "";
    }
}
