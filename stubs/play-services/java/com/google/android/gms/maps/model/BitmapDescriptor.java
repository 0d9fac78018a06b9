// Plain stand-in for Google Play services (not Google's code); it draws nothing.
// Keeps the bitmap or drawable resource id it was made from, so a test can read it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The bitmap given to fromBitmap, or null. */
    public Bitmap getBitmap() { return bitmap; }

    /** The id given to fromResource, or 0. */
    public int getResourceId() { return resourceId; }
}
