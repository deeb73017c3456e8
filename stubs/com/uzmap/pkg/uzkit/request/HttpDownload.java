/*
 * Stand-in for the engine's download request: where one URL is saved and who is told.
 */
package com.uzmap.pkg.uzkit.request;

import java.util.ArrayList;
import java.util.List;

public class HttpDownload {

    final String url;
    final List<RequestCallback> callbacks = new ArrayList<>();
    boolean allowResume;
    String savePath;
    String defaultSavePath;

    public HttpDownload(String url) {
        this.url = url;
    }

    public void setAllowResume(boolean allowResume) {
        this.allowResume = allowResume;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    /** The folder that takes the download when no save path is set. */
    public void setDefaultSavePath(String defaultSavePath) {
        this.defaultSavePath = defaultSavePath;
    }

    public void addCallback(RequestCallback callback) {
        callbacks.add(callback);
    }
}
