// Stand-in for Google Play services' GeofencingApi: keeps the added geofences by request id, each
// with the PendingIntent to fire for it, and removes them by id.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {
    private static final Map<String, PendingIntent> registered = new LinkedHashMap<>();

    GeofencingApi() {}

    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences,
                                              PendingIntent pendingIntent) {
        for (Geofence geofence : geofences) {
            registered.put(geofence.getRequestId(), pendingIntent);
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        registered.keySet().removeAll(geofenceRequestIds);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /** For whoever plays Play services (a test): each registered request id and its intent. */
    public static Map<String, PendingIntent> getRegisteredGeofences() {
        return Collections.unmodifiableMap(registered);
    }
}
