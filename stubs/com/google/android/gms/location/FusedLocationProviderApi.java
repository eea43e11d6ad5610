// Stand-in for Google Play services' FusedLocationProviderApi: hands the request on to the
// platform's LocationManager (GPS provider) and passes each fix to the listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {}

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationListener listener) {
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.toPlatform(),
                context.getMainExecutor(), listener::onLocationChanged);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
