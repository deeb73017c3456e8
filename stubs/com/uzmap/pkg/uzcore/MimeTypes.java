/*
 * Stand-in for the engine's MIME table: hands on to Android's MimeTypeMap.
 */
package com.uzmap.pkg.uzcore;

import android.webkit.MimeTypeMap;

public final class MimeTypes {

    /** The file extension for a content type such as "image/png; q=1", or null when unknown. */
    public static String extensionFor(String contentType) {
        String type = contentType.split(";")[0].trim().toLowerCase();
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
    }
}
