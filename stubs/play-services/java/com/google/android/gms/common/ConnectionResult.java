// Plain stand-in for Google Play services (not Google's code); it draws nothing.
// Only the type is used (MapFragment.onConnectionFailed, which does nothing).
package com.google.android.gms.common;

/**
 * Empty here, unlike Play services' ConnectionResult, which carries an error code.
 */
public final class ConnectionResult {
}
