/*
 * Extracts the app's bundled widget resources from its own APK into a "widget" folder under the
 * app data directory, and tracks which base version and sub-version are installed. The version
 * state lives in the "inc_package" SharedPreferences. A change of app version name or code marks
 * the extracted resources stale and makes getSubVersion return -1. A successful full extraction
 * saves the current version with sub-version 0, which later allows installFromPath to apply a
 * package and record its number as the new sub-version. init must be called before anything that
 * reads the context. A static installing flag keeps extractInBackground from starting a second
 * worker while one is running.
 */
package com.uzmap.pkg.uzcore.fetch;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.uzmap.pkg.base.util.StrUtil;
import com.uzmap.pkg.uzcore.AppVersion;
import com.uzmap.pkg.uzcore.UZCoreUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class IncPackage {

    /**
     * Relies on init having run first; otherwise instance is null and this throws
     * NullPointerException.
     */
    static Context getContext() {
        return instance.appContext;
    }

    private static boolean isVersionChanged() {
        SharedPreferences prefs = getContext().getSharedPreferences("inc_package", Context.MODE_PRIVATE);
        String versionName = prefs.getString("version_name", "0.0.0");
        String currentVersion = AppVersion.instance().getVersionName();
        int versionCode = prefs.getInt("version_code", 0);
        int currentCode = AppVersion.instance().getVersionCode();
        // && binds tighter than ||. On a first run the stored name defaults to "0.0.0", so any
        // real version name counts as changed. A stored code of 0 never triggers the code
        // comparison.
        if (versionName != null && !currentVersion.equals(versionName) 
                || versionCode > 0 && currentCode > versionCode) {
            return true;
        }
        return false;
    }

    static void saveCurrentVersion() {
        // Passing 0 as the sub-version resets it, so a fresh extraction starts at sub-version 0
        // rather than keeping a package number from the old app version.
        saveVersionInfo(
            AppVersion.instance().getVersionName(), 
            AppVersion.instance().getVersionCode(), 0
        );
    }

    /**
     * 保存子版本号
     */
    static void saveSubVersion(int sub) {
        // A null name and a code of 0 make saveVersionInfo write only the sub_version key.
        saveVersionInfo(null, 0, sub);
    }

    /**
     * Each key is written only when its argument is meaningful: a positive code, a non-negative
     * sub-version, or a non-empty name. commit writes synchronously, so the values are stored
     * before this returns.
     */
    static void saveVersionInfo(String versionName, int versionCode, int sub) {
        SharedPreferences.Editor editor = getContext().getSharedPreferences("inc_package", Context.MODE_PRIVATE).edit();
        if (versionCode > 0) {
            editor.putInt("version_code", versionCode);
        }
        if (sub >= 0) {
            editor.putInt("sub_version", sub);
        }
        if (!TextUtils.isEmpty(versionName)) {
            editor.putString("version_name", versionName);
        }
        editor.commit();
    }

    /**
     * 获取子版本号，版本变更时返回-1
     */
    public static int getSubVersion()
    {
        // Also returns -1 when no sub-version has ever been saved, so callers treat either case as
        // "base resources not ready".
        if (!isVersionChanged()) {
            return getContext().getSharedPreferences("inc_package", Context.MODE_PRIVATE).getInt("sub_version", -1);
        }
        return -1;
    }
    
    /**
     * Created once by init and holds the application context for every static method.
     */
    private static IncPackage instance = null;
    
    private IncPackage(Context context) {
        appContext = context;
    }
    
    /**
     * ZipEntry.getSize reports -1 when a size is unknown, and such entries lower the total by one.
     * An exception ends the walk and returns whatever was summed so far.
     */
    static long totalEntrySize(ZipFile file) {
        long total = 0;
        try {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                total += entry.getSize();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return total;
    }
    
    /**
     * Does nothing and returns false, without calling the callback, unless the base resources for
     * the current app version are in place. The sub-version is updated only after PackageInstaller
     * reports success.
     */
    public static boolean installFromPath(int version, String zipPath, ProgressCallback callback) {
        
        boolean result = false;
        
        if (getSubVersion() >= 0) {
            try {
                result = PackageInstaller.install(zipPath, buildWidgetDir(), callback);
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onResult(false, e.getMessage());
                }
            }
    
            if (result) {
                saveSubVersion(version);
            }
        }
        return result;
    }
    
    /**
     * Only the entry's input stream is closed here; the output stream belongs to the caller.
     */
    static void copyEntry(ZipEntry entry, ZipFile file, OutputStream fos) throws IOException {
        final int BUFFER = 1024 * 4;
        byte[] buffer = new byte[BUFFER];
        int numBytes;

        InputStream input = file.getInputStream(entry);

        try {
            while ((numBytes = input.read(buffer)) > 0) {
                fos.write(buffer, 0, numBytes);
            }

            fos.flush();
        } finally {
            closeQuietly(input);
        }
    }
    
    /**
     * For example, 33.33333 becomes 33.33 and 66.666664 becomes 66.67. Rounding is half up on the
     * exact binary value of the float.
     */
    static double roundToTwoDecimals(float value) {
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
    
    private static void extractAssets(final File apk, File targetDir, 
            ProgressCallback callback) throws IOException {
        // A missing APK returns without an exception, so extractToDir still reports success.
        if (!apk.exists()) {
            return;
        }
        
        final String srcPrefix = "assets/widget/";
        ZipFile apkFile = null;
        try {
            apkFile = new ZipFile(apk);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (apkFile == null) {
            throw new IOException("cannot open " + apk);
        }
        
        try {
            unpack(apkFile, srcPrefix, targetDir, callback);
        } finally {
            try {
                apkFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Writes the entries under srcPrefix below targetDir, without the prefix; an empty prefix takes
     * every entry. Reports the archive's total size and the progress in percent.
     */
    static void unpack(ZipFile zipFile, String srcPrefix, File targetDir,
            ProgressCallback callback) throws IOException {
        // The total covers every entry in the archive, not only those under the prefix, so
        // progress reaches 100 only after the whole archive has been walked.
        long totalSize = totalEntrySize(zipFile);
        if (callback != null) {
            callback.onTotalSize(totalSize);
        }
        long currentSize = 0;
        
        List<? extends ZipEntry> entries = Collections.list(zipFile.entries());
        for (ZipEntry entry : entries) {
            String entryName = entry.getName();
            
            if (entryName.startsWith(srcPrefix)) {
                // replace removes every occurrence of the prefix, not just the leading one. With
                // an empty prefix it leaves the name unchanged.
                String entryPath = entryName.replace(srcPrefix, "");
                File dstFile = new File(targetDir, entryPath);
                if (entry.isDirectory()) {
                    if (!dstFile.exists()) {
                        dstFile.mkdirs();
                    }
                    continue;
                }
                File dirFile = dstFile.getParentFile();
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                
                FileOutputStream fos = new FileOutputStream(dstFile);
                try {
                    copyEntry(entry, zipFile, fos);
                    
                    // Syncing before close forces the data to disk. The boolean result of the sync
                    // is not checked here.
                    syncStream(fos);
                } finally {
                    closeQuietly(fos);
                }
            }
            
            // Entries outside the prefix still advance the progress so it stays proportional to the total.
            currentSize += entry.getSize();
            if (callback != null) {
                // For example, with a total of 200 bytes, an entry of 50 bytes as the first one
                // walked gives 25.0.
                double progress = roundToTwoDecimals(currentSize * 1.0f / totalSize * 100);
                callback.onProgress(progress);
            }
        }
    }
    
    /**
     * IO操作同步，尽可能保证写入磁盘完成
     */
    static boolean syncStream(FileOutputStream stream) {
        // A null stream counts as success; only a failing sync returns false.
        if (stream != null) {
            try {
                stream.getFD().sync();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }
    
    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
    
    private static void setInstalling(boolean value) {
        installing = value;
    }
    
    public static boolean isInstalling() {
        return installing;
    }
    
    /**
     * The flag is set before the thread starts, and extractToDir clears it in its finally block. A
     * call made while extraction is running does nothing, and its callback is never invoked.
     */
    static void extractInBackground(final ProgressCallback callback) {
        if (!isInstalling()) {
            setInstalling(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    extractToDir(null, callback);
                }
            }).start();
        }
    }
    
    /**
     * A null or empty sourcePath, as passed by extractInBackground, extracts into the widget
     * directory. Any exception is reported through onResult with its message, where a null message
     * becomes the text "null".
     */
    private static void extractToDir(String sourcePath, final ProgressCallback callback) {
        try {
            String fromApk = getContext().getApplicationInfo().sourceDir;
            String toDir = sourcePath;
            if (StrUtil.isEmpty(sourcePath)) {
                toDir = buildWidgetDir();
            } 
            
            extractAssets(new File(fromApk), new File(toDir), callback);
            if (callback != null) {
                callback.onResult(true, "success");
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onResult(false, "" + e.getMessage());
            }
        } finally {
            setInstalling(false);
        }
    }
    
    /**
     * Returns false when extraction has to run, because that happens asynchronously; completion
     * arrives only through the callback. It returns true only when the version is unchanged and a
     * sub-version is recorded.
     */
    private static boolean startUpdate(final ProgressCallback callback) {
        boolean result = false;
        if (isVersionChanged()) {
            extractInBackground(new ForwardingCallback(callback));
        } else if (getSubVersion() >= 0) {
            result = true;
        }
        return result;
    }
    
    public static String getWidgetDir() {
        return buildWidgetDir();
    }
    
    /**
     * The path ends with a separator, so callers can append relative names directly.
     */
    static String buildWidgetDir() {
        return getContext().getApplicationInfo().dataDir + File.separator + "widget" + File.separator;
    }
    
    /** 版本未变更且子版本号有效时返回true */
    public static boolean needsUpdate() {
        return !isVersionChanged() && getSubVersion() >= 0;
    }
    
    /**
     * 初始化增量管理器
     */
    public static void init(Context context) {
        // Only the first call takes effect. The application context is kept so the stored context
        // does not hold on to an activity.
        if (instance == null) {
            instance = new IncPackage(context.getApplicationContext());
        }
    }
    
    public static boolean checkAndUpdate(ProgressCallback progressCallback) {
        // Non-main processes return false without touching the preferences or extracting anything.
        if (!UZCoreUtil.isMainProcess(getContext())) {
            return false;
        }
        return startUpdate(progressCallback);
    }

    private static boolean installing = false;
    
    /**
     * Wraps the caller's callback so a successful extraction records the current version before
     * the caller hears of it. When the delegate's onResult runs, getSubVersion already returns 0.
     */
    private static class ForwardingCallback extends ProgressCallback {
        ProgressCallback delegate;
        
        ForwardingCallback(ProgressCallback delegate) {
            this.delegate = delegate;
        }
    
        @Override
        public void onProgress(double current) {
            if (delegate != null) {
                delegate.onProgress(current);
            }
        }
    
        @Override
        public void onTotalSize(long totalSize) {
            if (delegate != null) {
                delegate.onTotalSize(totalSize);
            }
        }
    
        @Override
        public void onResult(boolean success, String msg) {
            if (success) {
                IncPackage.saveCurrentVersion();
            }
            if (delegate != null) {
                delegate.onResult(success, msg);
            }
        }
    }
    
    /**
     * Set once in the constructor and read through getContext by every static method.
     */
    private Context appContext;
}
