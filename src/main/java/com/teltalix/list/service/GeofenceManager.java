package com.teltalix.list.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.d;
import com.google.android.gms.common.api.h;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.f;
import com.google.android.gms.location.g;
import com.teltalix.list.model.ItemList;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton with one location client. Each createAndConnect replaces it, and later calls use only
 * the newest client.
 */
public class GeofenceManager {

    private static final String TAG = "a";

    private static GeofenceManager instance;
    private d client;
    private Context context;

    private GeofenceManager(Context c) {
        // Keeps the application context, so the singleton holds no Activity.
        context = c.getApplicationContext();
    }

    public static GeofenceManager getInstance(Context context) {
        // The first caller's context is kept; contexts passed later are ignored.
        if (instance == null) {
            instance = new GeofenceManager(context);
        }
        return instance;
    }

    public void createAndConnect(d.b callbacks, d.c failedListener) {
        client = new d.a_2(context)
                .a(g.a)
                .a(callbacks)
                .a(failedListener)
                .b();
        connect();
    }

    /**
     * Requires createAndConnect to have run first; client is null until then.
     */
    public void connect() {
        client.b();
    }

    public boolean isConnecting() {
        return client.e();
    }

    public boolean isConnected() {
        return client.d();
    }

    public void disconnect() {
        client.c();
    }

    /**
     * Needs a connected client; otherwise it logs and requests nothing. The result status is
     * ignored.
     */
    public void requestLocationUpdates(final f listener) {
        if (client != null && client.d()) {
            LocationRequest req = new LocationRequest();
            req.a(100);
            req.a(5000L);
            req.b(5000L);
            req.c(5000L);

            g.b.a(client, req, listener)
                    .a(new h<Status>() {
                        @Override
                        public void a(Status status) {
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
        // A null list takes the same branch and logs the not-connected message.
        if (client != null && client.d() && list != null) {
            Log.d(TAG, "Creating geofence for " + list.getName());
            List<com.google.android.gms.location.b> geofences = new ArrayList<>();
            geofences.add(new com.google.android.gms.location.b.a_2()
                    .a(latitude, longitude, 30.0f)
                    .a(-1L)
                    .b(2000)
                    .a(list.getId())
                    .a(2)
                    .a());

            Intent notifyIntent =
                    new Intent(context, GeofenceNotificationService.class);
            // Lets the geofence intent reach the service even when the app is in the stopped
            // state.
            notifyIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // Request code 0 with FLAG_UPDATE_CURRENT: all geofences share one PendingIntent, so
            // lists are told apart by the geofence in the event, not by the intent.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            g.c.a(client, geofences, pendingIntent)
                    .a(new h<Status>() {
                        @Override
                        public void a(Status status) {
                            if (status.e()) {
                                Log.d(TAG, "Geofence creation was a success!");
                            }
                        }
                    });
        } else {
            Log.e(TAG, "CLIENT NOT CONNECTED. FAILED TO CREATE GEOFENCE");
        }
    }

    /**
     * Removes by list id. Needs a connected client and a non-null list; success is only logged.
     */
    public void removeGeofence(final ItemList list) {
        if (client != null && client.d()) {
            List<String> ids = new ArrayList<>();
            ids.add(list.getId());
            g.c.a(client, ids)
                    .a(new h<Status>() {
                        @Override
                        public void a(Status status) {
                            if (status.e()) {
                                Log.d(TAG, "Geofence for " + list.getName() + " has been removed");
                            }
                        }
                    });
        } else {
            Log.e(TAG, "CLIENT NOT CONNECTED. FAILED TO REMOVE GEOFENCE");
        }
    }
}
