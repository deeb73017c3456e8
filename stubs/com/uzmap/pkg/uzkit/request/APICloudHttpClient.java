/*
 * Stand-in for the engine's HTTP client: downloads with a plain HTTP GET on the calling thread.
 */
package com.uzmap.pkg.uzkit.request;

import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class APICloudHttpClient {

    private static final APICloudHttpClient INSTANCE = new APICloudHttpClient();

    public static APICloudHttpClient instance() {
        return INSTANCE;
    }

    /**
     * Saves the URL's body into the save path, going on from a partial file when resuming is
     * allowed and the server serves the rest, then tells every callback.
     */
    public void download(HttpDownload download) {
        HttpResult result = new HttpResult();
        File file = download.savePath != null ? new File(download.savePath)
                : new File(download.defaultSavePath, URLUtil.guessFileName(download.url, null, null));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(download.url).openConnection();
            if (download.allowResume && file.length() > 0) {
                connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
            }
            result.statusCode = connection.getResponseCode();
            result.contentType = connection.getContentType();
            result.des = connection.getResponseMessage();
            if (result.success()) {
                file.getParentFile().mkdirs();
                boolean append = result.statusCode == HttpURLConnection.HTTP_PARTIAL;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file, append)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        } catch (IOException e) {
            result.statusCode = 0;
            result.des = e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        for (RequestCallback callback : download.callbacks) {
            callback.onFinish(result);
        }
    }
}
