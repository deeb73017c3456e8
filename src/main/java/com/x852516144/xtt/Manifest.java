/*
 * Holds the permission name constants declared for this app package.
 */
package com.x852516144.xtt;

public final class Manifest {

    public static final class permission {
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
