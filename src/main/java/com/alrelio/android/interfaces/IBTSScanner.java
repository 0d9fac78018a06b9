/*
 * An empty marker type that the scanner service's binder returns to bound clients.
 */
package com.alrelio.android.interfaces;

public interface IBTSScanner {
}
