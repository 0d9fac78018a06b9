// Plain stand-in for Google Play services (not Google's code); it draws nothing.
// Only the API token is used (added to a GoogleApiClient that is never connected).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    private LocationServices() {}

    public static final Api API = new Api("LocationServices.API");
}
