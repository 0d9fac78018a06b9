// Plain stand-in for Google Play services (not Google's code); it draws nothing.
// A named token passed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

/**
 * Not generic and built from a name alone, unlike Play services' Api<O>.
 */
public final class Api {
    private final String name;

    public Api(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
