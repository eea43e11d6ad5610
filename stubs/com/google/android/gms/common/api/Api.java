// Stand-in for Google Play services' Api: names a service (Wearable.API, LocationServices.API)
// that a GoogleApiClient is built for. Every stand-in service is always available.
package com.google.android.gms.common.api;

public final class Api {
}
