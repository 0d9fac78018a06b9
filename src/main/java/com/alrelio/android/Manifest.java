/*
 * Holds the app's map-receive permission name as a constant string.
 */
package com.alrelio.android;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.alrelio.android.permission.MAPS_RECEIVE";
    }
}
