/*
 * Wraps a single Google API client for the location services used to place and remove one geofence
 * per list, sharing one instance per process. createAndConnect builds a new client each time it is
 * called and replaces the one held before. The other methods act on whichever client is current
 * and only work once it is connected; requestLocationUpdates and the geofence methods log and
 * return if it is not. A geofence's request id is the list id, which is how
 * GeofenceNotificationService and removeGeofence find the list again.
 */
package com.teltalix.list.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.teltalix.list.model.ItemList;

import java.util.ArrayList;
import java.util.List;

public class GeofenceManager {

    private static final String TAG = "GeofenceManager";

    private static GeofenceManager instance;
    /**
     * Null until the first createAndConnect; every later call replaces it with a new client.
     */
    private GoogleApiClient client;
    private Context context;

    private GeofenceManager(Context c) {
        context = c.getApplicationContext();
    }

    public static GeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceManager(context);
        }
        return instance;
    }

    /**
     * The given callbacks fire on this new client once connect completes; that is where callers
     * issue their location and geofence calls.
     */
    public void createAndConnect(GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
        client = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(failedListener)
                .build();
        connect();
    }

    /**
     * connect, isConnecting, isConnected and disconnect need createAndConnect to have run first,
     * since client starts out null.
     */
    public void connect() {
        client.connect();
    }

    public boolean isConnecting() {
        return client.isConnecting();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void disconnect() {
        client.disconnect();
    }

    public void requestLocationUpdates(final LocationListener listener) {
        if (client != null && client.isConnected()) {
            LocationRequest req = new LocationRequest();
            req.setPriority(100);
            // Interval and fastest interval are both 5000 ms. The expiration duration of 5000 ms
            // ends the request about five seconds after it is made, so only a few fixes arrive.
            req.setInterval(5000L);
            req.setFastestInterval(5000L);
            req.setExpirationDuration(5000L);

            // The listener receives each fix; the result of the request itself is ignored.
            LocationServices.FusedLocationApi.requestLocationUpdates(client, req, listener)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            /* NO OP */
                        }
                    });
        } else {
            Log.e(TAG, "CLIENT NOT CONNECTED. FAILED TO GET LOCATION");
        }
    }

    /**
     * Create a geofence at the given location.
     *
     * @param latitude The latitude of the location to create the geofence at.
     * @param longitude The longitude of the location to create the geofence at.
     * @param list The list to associate with this geofence.
     */
    public void addGeofence(final double latitude, final double longitude, final ItemList list) {
        if (client != null && client.isConnected() && list != null) {
            Log.d(TAG, "Creating geofence for " + list.getName());
            List<Geofence> geofences = new ArrayList<>();
            // A 30-meter circle around the given point that never expires (-1). It uses the list
            // id as its request id and fires only on exit.
            geofences.add(new Geofence.Builder()
                    .setCircularRegion(latitude, longitude, 30.0f)
                    .setExpirationDuration(-1L)
                    .setLoiteringDelay(2000)
                    .setRequestId(list.getId())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());

            // FLAG_INCLUDE_STOPPED_PACKAGES lets the intent reach the service even while the app
            // is in the stopped state.
            Intent notifyIntent =
                    new Intent(context, GeofenceNotificationService.class);
            notifyIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // Every geofence shares this one PendingIntent with request code 0, so the receiving
            // service tells lists apart by the triggering geofence's request id.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            LocationServices.GeofencingApi.addGeofences(client, geofences, pendingIntent)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                Log.d(TAG, "Geofence creation was a success!");
                            }
                        }
                    });
        } else {
            Log.e(TAG, "CLIENT NOT CONNECTED. FAILED TO CREATE GEOFENCE");
        }
    }

    /**
     * Removes by request id, that is the list id, so it matches the geofence that addGeofence
     * created for the same list.
     */
    public void removeGeofence(final ItemList list) {
        if (client != null && client.isConnected()) {
            List<String> ids = new ArrayList<>();
            ids.add(list.getId());
            LocationServices.GeofencingApi.removeGeofences(client, ids)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                Log.d(TAG, "Geofence for " + list.getName() + " has been removed");
                            }
                        }
                    });
        } else {
            Log.e(TAG, "CLIENT NOT CONNECTED. FAILED TO REMOVE GEOFENCE");
        }
    }
}
