// Stand-in for Google Play services' LocationRequest: the settings of a location request, handed
// on as the platform's LocationRequest (whose quality values match the priorities).
package com.google.android.gms.location;

public final class LocationRequest {
    private int priority = android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;
    private long interval;
    private long fastestInterval;
    private long expirationDuration = Long.MAX_VALUE;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        expirationDuration = millis;
        return this;
    }

    android.location.LocationRequest toPlatform() {
        return new android.location.LocationRequest.Builder(interval)
                .setQuality(priority)
                .setMinUpdateIntervalMillis(fastestInterval)
                .setDurationMillis(expirationDuration)
                .build();
    }
}
