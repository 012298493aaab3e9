/*
 * Provides two blocking HTTP helpers on HttpURLConnection that run on the calling thread: a form
 * POST that returns the response body as text, and a download into a directory. Both catch every
 * exception, print its stack trace and return null, so callers must check for null. copy moves the
 * bytes from one stream to the other and closes both.
 */
package com.pelrovan.hudble.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

class NetWorkUtils {

    /**
     * Posts params as a form and gives the response body, or null when the request fails.
     */
    static String submitPostData(String url, Map<String, String> params, String encode) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Pairs are joined with '&'. Only values are URL-encoded and keys go in as given,
                // so {a=1, b=x y} becomes a=1&b=x+y. A null value becomes the text null through
                // String.valueOf.
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(entry.getKey()).append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), encode));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A timeout throws and so ends in null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(encode));
            }
            // Any status other than 200, other 2xx codes included, yields null without reading the
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(connection.getInputStream(), out);
            return out.toString(encode);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves the file at url into dir under the url's last path part and gives its path, or null.
     */
    static String downloadFile(String url, String dir) {
        try {
            File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
            // Creates dir and any missing parents. FileOutputStream overwrites a file of the same
            // name.
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Only a connect timeout is set here, unlike in submitPostData.
            connection.setConnectTimeout(5000);
            copy(connection.getInputStream(), new FileOutputStream(file));
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[4096];
            // Stops when read returns -1. Try-with-resources closes both streams, on error too.
            for (int n; (n = input.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
    }
}
