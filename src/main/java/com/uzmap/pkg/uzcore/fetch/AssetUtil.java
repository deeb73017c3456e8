package com.uzmap.pkg.uzcore.fetch;

import android.content.Context;

import com.uzmap.pkg.base.util.ByteArrayBuilder;
import com.uzmap.pkg.base.util.StrUtil;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetUtil {
    
    /**
     * Any failure to open the asset, such as a missing path, is swallowed and reported as a null
     * return, so callers must check for null.
     */
    public static InputStream openAsset(Context context, String targetPath) {
        InputStream in = null;
        try {
            in = context.getAssets().open(targetPath);
        } catch (Exception e) {}
        return in;
    }
    
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {}
        }
    }
    
    public static byte[] readStream(InputStream is) throws IOException {
        return readStreamBuffered(is, 8192);
    }
    
    /**
     * The bufferSize argument only goes to the builder; each read still pulls up to 8192 bytes at
     * a time. A null stream throws IOException rather than returning an empty array.
     */
    public static byte[] readStreamBuffered(InputStream is, int bufferSize) throws IOException {
        if (is == null) {
            throw new IOException("InputStream can not be null");
        }
        ByteArrayBuilder builder = new ByteArrayBuilder(bufferSize);
        byte[] buffer = new byte[8192];
        while (true) {
            int len = is.read(buffer);
            if (-1 == len) break;
            builder.write(buffer, 0, len);
        }
        return builder.toByteArray();
    }
    
    /**
     * Returns true only after every byte has been written and flushed. Any exception is printed
     * and gives false, and both streams are closed either way.
     */
    public static boolean copyAssetToFile(Context context, String assetPath, File targetFile) {
        InputStream is = null;
        OutputStream os = null;
        
        boolean result = false;
        
        try {
            is = openAsset(context, assetPath);
            // A missing asset leaves no target file behind.
            if (is == null) return false;
            os = new BufferedOutputStream(new FileOutputStream(targetFile));
            
            byte[] buffer = new byte[8192];
            int numBytes = 0;

            while ((numBytes = is.read(buffer)) != -1) {
                os.write(buffer, 0, numBytes);
            }
            os.flush();
            
            result = true;

        } catch (Exception e) {
            e.printStackTrace();
            
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
        
        return result;
    }
    
    public static byte[] readKeyXml(Context context) {
        return readAssetBytes(context, keyXmlPath);
    }
    
    public static String readModuleJson(Context context) {
        return readAssetText(context, moduleJsonPath);
    }
    
    /**
     * Decodes the bytes with the platform default charset.
     */
    public static String readAssetText(Context context, String targetPath) {
        byte[] bytes = readAssetBytes(context, targetPath);
        return bytes != null ? new String(bytes) : "";
    }
    
    /**
     * A missing asset makes openAsset return null, so readStream throws and the catch swallows it.
     * The method therefore returns an empty array rather than null whenever the asset cannot be
     * read.
     */
    public static byte[] readAssetBytes(Context context, String targetPath) {
        byte[] bytes = null;
        InputStream is = null;
        try {
            is = openAsset(context, targetPath);
            bytes = readStream(is);
            is.close();
        } catch (Exception e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                }
            }
        }
        if (bytes == null) {
            bytes = new byte[0];
        }
        return bytes;
    }
    
    /**
     * 将assets路径文件复制到外部缓存目录，返回file://地址，复制失败时返回null
     * 
     * @param fileName assets path file name
     */
    public static String toCachedFileUrl(Context context, String fileName) {
        // A null or empty name is returned as is, with no copy attempted.
        if (StrUtil.isEmpty(fileName)) {
            return fileName;
        }
        try {
            fileName = fileName.replaceFirst("widget://", "widget/");
            File file = new File(UZUtility.getExternalCacheDir() + fileName);
            // A file already present in the cache is reused without checking its content against
            // the asset.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                if (!copyAssetToFile(context, fileName, file)) {
                    return null;
                }
            }
            return "file://" + UZUtility.getExternalCacheDir() + fileName;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }
    
    /**
     * Both paths are relative to the assets root, as openAsset expects.
     */
    private static String keyXmlPath = "widget/res/key.xml";
    private static String moduleJsonPath = "uzmap/module.json";
}
