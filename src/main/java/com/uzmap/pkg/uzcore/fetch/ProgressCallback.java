package com.uzmap.pkg.uzcore.fetch;

/**
 * Told of an extraction or package install: its total size, its progress in percent and its end.
 */
public abstract class ProgressCallback {

    public abstract void onProgress(double current);

    public abstract void onTotalSize(long totalSize);

    public abstract void onResult(boolean success, String msg);
}
