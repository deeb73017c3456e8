package com.uzmap.pkg.uzcore.fetch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks an incremental package over the widget folder.
 */
final class PackageInstaller {

    /**
     * Writes every entry of the zip below widgetDir, reporting sizes and progress; a file that is
     * no zip throws.
     */
    static boolean install(String zipPath, String widgetDir, ProgressCallback callback) throws IOException {
        ZipFile zipFile = new ZipFile(zipPath);
        try {
            long totalSize = IncPackage.totalEntrySize(zipFile);
            if (callback != null) {
                callback.onTotalSize(totalSize);
            }
            long currentSize = 0;
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                File dstFile = new File(widgetDir, entry.getName());
                if (entry.isDirectory()) {
                    dstFile.mkdirs();
                    continue;
                }
                dstFile.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(dstFile);
                try {
                    IncPackage.copyEntry(entry, zipFile, fos);
                    IncPackage.syncStream(fos);
                } finally {
                    IncPackage.closeQuietly(fos);
                }
                currentSize += entry.getSize();
                if (callback != null) {
                    callback.onProgress(IncPackage.roundToTwoDecimals(currentSize * 1.0f / totalSize * 100));
                }
            }
        } finally {
            IncPackage.closeQuietly(zipFile);
        }
        if (callback != null) {
            callback.onResult(true, "success");
        }
        return true;
    }
}
