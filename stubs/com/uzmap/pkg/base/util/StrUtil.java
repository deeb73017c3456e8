/*
 * Stand-in for the engine's string helpers.
 */
package com.uzmap.pkg.base.util;

public final class StrUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
