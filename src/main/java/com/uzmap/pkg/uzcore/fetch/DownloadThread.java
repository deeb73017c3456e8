/*
 * Saves the file at a source address into a storage directory on a background thread, then reports
 * the outcome to a module callback. Addresses starting with "http" go through the HTTP client's
 * download with resume enabled. Anything else is opened as a local stream and copied byte for
 * byte. Both paths end in reportResult, which on success asks the media scanner to index the saved
 * file and then sends a map with "status" and "msg" back through the module context.
 */
package com.uzmap.pkg.uzcore.fetch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

import com.uzmap.pkg.base.util.StrUtil;
import com.uzmap.pkg.uzcore.MimeTypes;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.external.ResultMap;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;
import com.uzmap.pkg.uzkit.request.HttpDownload;
import com.uzmap.pkg.uzkit.request.HttpResult;
import com.uzmap.pkg.uzkit.request.RequestCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DownloadThread extends Thread {
    private final String storagePath;
    private final String sourceUrl;
    private final UZModuleContext moduleContext;
    public DownloadThread(String sourceUrl, String storagePath, UZModuleContext moduleContext) {
        this.storagePath = storagePath;
        this.sourceUrl = sourceUrl;
        this.moduleContext = moduleContext;
    }
    
    /**
     * The file name is guessed from the URL alone, since empty content-disposition and MIME type
     * are passed. If nothing usable comes back, a random name such as "p-<random>.jpg" is used.
     * The directory string is joined to the name with no separator added here.
     */
    private String buildTargetPath(String sourceUrl, String storagePath) {
        String parentDir = UZUtility.getCameraStoragePath(storagePath);
        String guessedFileName = URLUtil.guessFileName(sourceUrl, "", "");
        if (StrUtil.isEmpty(guessedFileName)) {
            guessedFileName = "p-" + UZCoreUtil.random() + ".jpg";
        }
        return parentDir + guessedFileName;
    }
    
    /**
     * Broadcasting the scan intent lets the gallery and other media apps see the new file without
     * waiting for a full rescan.
     */
    public static void notifyMediaScanner(Context context, Uri uri) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }
    
    private void downloadRemote(String sourceUrl, String storagePath, final UZModuleContext moduleContext) {
        HttpDownload download = new HttpDownload(sourceUrl);
        download.setAllowResume(true);
        String targetPath = buildTargetPath(sourceUrl, storagePath);
        download.setSavePath(targetPath);
        // The parent directory of the chosen path is handed to the download as its fallback save
        // location.
        download.setDefaultSavePath(new File(targetPath).getParent());
        download.addCallback(new RequestCallback() {
            @Override
            public void onFinish(HttpResult result) {
                // This runs when the HTTP client finishes, whether or not the download succeeded,
                // and it always ends in exactly one report.
                final boolean success = result.success();
                // The saved file, under its new name when the extension was replaced.
                File targetFile = new File(targetPath);
                try {
                    // a ".bin" download gets the extension matching its content type
                    if (success && targetPath.endsWith("bin") && result.contentType != null) {
                        String extension = MimeTypes.extensionFor(result.contentType);
                        if (extension != null) {
                            // The last three characters are cut and the mapped extension appended.
                            // For example, "pic.bin" with an extension of "jpg" becomes "pic.jpg".
                            String newPath = targetPath.substring(0, targetPath.length() - 3) + extension;
                            targetFile = new File(newPath);
                            new File(targetPath).renameTo(targetFile);
                        }
                    }
                } catch (Exception ignored) {
                }
                reportResult(success, result.getDes(), targetFile, moduleContext);
            }
        });
        APICloudHttpClient.instance().download(download);
    }
    
    /**
     * Failures go through the same success channel with status false. Errors from the media scan
     * are ignored so they cannot stop the report.
     */
    private void reportResult(boolean success, String msg, File targetFile, final UZModuleContext moduleContext) {
        if (success) {
            try {
                Uri uri = Uri.fromFile(targetFile);
                notifyMediaScanner(moduleContext.getContext(), uri);
            } catch (Exception e) {
            }
        }
        
        ResultMap resultBuilder = new ResultMap();
        resultBuilder.put("status", success);
        resultBuilder.put("msg", msg);
        moduleContext.success(resultBuilder.build(), true);
    }
    
    /**
     * The target path is computed before the source is opened. When the source cannot be opened,
     * targetFile stays null, which reportResult never touches because success is false.
     */
    private void copyLocal(String sourceUrl, String storagePath, final UZModuleContext moduleContext) {
        String targetPath = buildTargetPath(sourceUrl, storagePath);
        String message = "";
        boolean success = true;
        File targetFile = null;
        InputStream in = null;
        // guessInputStream resolves non-HTTP addresses. Any exception it throws is treated the
        // same as a null stream, giving "file not found".
        try {
            in = UZUtility.guessInputStream(sourceUrl);
        } catch (Exception e) {
        }
        if (in == null) {
            success = false;
            message = "file not found";
        } else {
            FileOutputStream out = null;
            try {
                targetFile = new File(targetPath);
                out = new FileOutputStream(targetFile);
                byte[] buffer = new byte[8192];
                int numBytes = 0;

                while ((numBytes = in.read(buffer)) > 0) {
                    out.write(buffer, 0, numBytes);
                }
                // The explicit closes run on success, and the finally block closes again
                // harmlessly through closeQuietly.
                in.close();
                out.close();
            } catch (Exception e) {
                success = false;
                message = e.getMessage();
                e.printStackTrace();
            } finally {
                IncPackage.closeQuietly(in);
                IncPackage.closeQuietly(out);
            }
        }
        
        reportResult(success, message, targetFile, moduleContext);
    }
    
    @Override
    public void run() {
        // The prefix test covers both http and https. Every other scheme, and plain paths, are
        // copied locally.
        if (sourceUrl.startsWith("http")) {
            downloadRemote(sourceUrl, storagePath, moduleContext);
        } else {
            copyLocal(sourceUrl, storagePath, moduleContext);
        }
    }
}
