package com.uzmap.pkg.uzcore.fetch;

import java.io.File;
import java.io.IOException;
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
            IncPackage.unpack(zipFile, "", new File(widgetDir), callback);
        } finally {
            IncPackage.closeQuietly(zipFile);
        }
        if (callback != null) {
            callback.onResult(true, "success");
        }
        return true;
    }
}
