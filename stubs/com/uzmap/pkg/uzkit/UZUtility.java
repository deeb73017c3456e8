/*
 * Stand-in for the engine's utility kit: images, CSS colours, sizes and the app's folders.
 */
package com.uzmap.pkg.uzkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.uzmap.pkg.base.util.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class UZUtility {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    /** The image at a local path, or null when there is none. */
    public static Bitmap getLocalImage(String path) {
        if (StrUtil.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /** "#rgb", "#rrggbb", "#aarrggbb", "rgb(r,g,b)", "rgba(r,g,b,a)" or a colour name; 0 if unknown. */
    public static int parseCssColor(String css) {
        String color = css.trim().toLowerCase();
        try {
            if (color.startsWith("rgb")) {
                String[] parts = color.substring(color.indexOf('(') + 1, color.indexOf(')')).split(",");
                int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                return Color.argb(alpha, Integer.parseInt(parts[0].trim()),
                        Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            if (color.length() == 4 && color.charAt(0) == '#') {
                color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2)
                        + color.charAt(3) + color.charAt(3);
            }
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int dipToPix(int dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    /** The app's external cache folder, ending in a separator. */
    public static String getExternalCacheDir() {
        return context.getExternalCacheDir().getAbsolutePath() + File.separator;
    }

    /** The given folder, or the camera folder when none is given, made if missing; ends in a separator. */
    public static String getCameraStoragePath(String storagePath) {
        File dir = StrUtil.isEmpty(storagePath)
                ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
                : new File(storagePath);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /** A stream of a local file given as a path or a file:// URL. */
    public static InputStream guessInputStream(String source) throws IOException {
        return new FileInputStream(source.startsWith("file://") ? source.substring("file://".length()) : source);
    }
}
