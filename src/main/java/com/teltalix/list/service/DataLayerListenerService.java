/*
 * Receives Wearable Data Layer events and messages on the phone and turns each into a local
 * action. Incoming list data is stored through AppPreferences and the widget is told to refresh.
 * Requests for color, items or all data open a fresh WearableSender connection and send from its
 * onConnected callback. "/geofence" toggles a list's geofence through GeofenceManager. "/open_app"
 * starts MainActivity. Payloads are decoded with AppUtils.deserialize, and failures are caught and
 * logged.
 */
package com.teltalix.list.service;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.teltalix.list.AppUtils;
import com.teltalix.list.model.ItemList;
import com.teltalix.list.ui.MainActivity;
import com.teltalix.list.ui.widget.AppWidgetProvider;

import java.util.List;

public class DataLayerListenerService extends WearableListenerService {

    private static final String TAG = "DataLayerListenerService";

    @Override
    public void onCreate() {
        super.onCreate();
        // Builds and connects the shared WearableSender client as soon as the service starts; the
        // callbacks here do nothing.
        WearableSender.getInstance(this)
                .createAndConnect(
                        new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnectionSuspended(int i) {

                            }

                            @Override
                            public void onConnected(Bundle bundle) {

                            }
                        },
                        new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult result) {

                            }
                        });
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Only data items whose map holds "items_handheld" are acted on; other keys in the buffer
        // are ignored.
        for (DataEvent event : dataEvents) {
            DataMapItem dataItem = DataMapItem.fromDataItem(event.getDataItem());
            if (dataItem.getDataMap().containsKey("items_handheld")) {
                try {
                    // The cast only checks that the result is a List at runtime. A payload of
                    // another allowed type, or any deserialization error, lands in the catch, and
                    // nothing is saved.
                    List<ItemList> lists = (List<ItemList>) AppUtils.deserialize(dataItem
                            .getDataMap().getByteArray("items_handheld"));
                    AppPreferences.getInstance(this)
                            .saveLists(lists);
                    // Broadcasts the "com.teltalix.list.refresh" action to the widget provider so
                    // it redraws from the lists just saved.
                    Intent refreshIntent = new Intent
                            (this, AppWidgetProvider.class);
                    refreshIntent.setAction("com.teltalix.list.refresh");
                    sendBroadcast(refreshIntent);
                } catch (Exception e) {
                    Log.e(TAG, "Error deserializing item byte array", e);
                }
            }
        }
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        // Paths are matched exactly, and any other path falls through every branch and is ignored.
        if (messageEvent.getPath().equals("/color")) {
            // Wearable wants the color theme
            WearableSender.getInstance(this)
                    .createAndConnect(
                            new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(Bundle bundle) {
                                    // sendColor uses whatever client the singleton holds when this
                                    // runs, which is the one built just above unless another
                                    // createAndConnect has replaced it.
                                    WearableSender.getInstance(getApplicationContext())
                                            .sendColor();
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                    // Connection suspended
                                }
                            },
                            new GoogleApiClient.OnConnectionFailedListener() {
                                @Override
                                public void onConnectionFailed(ConnectionResult result) {
                                    // Connection failed
                                }
                            });
        } else if (messageEvent.getPath().equals("/color/changed")) {
            // Wearable sent new color theme
            try {
                // Unboxing to int throws if the payload is not an Integer; the catch logs it, and
                // the stored color stays unchanged.
                int color = (Integer) AppUtils.deserialize(messageEvent
                        .getData());
                AppPreferences.getInstance(this).saveColor(color);
            } catch (Exception e) {
                Log.e(TAG, "Error getting int from byte array", e);
            }
            // The widget refresh is sent even when decoding failed.
            Intent refreshIntent = new Intent(this, AppWidgetProvider.class);
            refreshIntent.setAction("com.teltalix.list.refresh");
            sendBroadcast(refreshIntent);
        } else if (messageEvent.getPath().equals("/items")) {
            // Wearable wants items
            WearableSender.getInstance(this)
                    .createAndConnect(
                            new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(Bundle bundle) {
                                    // Lists are loaded only once the connection is up, so they
                                    // reflect whatever is stored at that moment.
                                    List<ItemList> lists = AppPreferences.getInstance(getApplicationContext()).loadLists();
                                    WearableSender.getInstance(getApplicationContext()).sendItems(lists);
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                    // Connection suspended
                                }
                            },
                            new GoogleApiClient.OnConnectionFailedListener() {
                                @Override
                                public void onConnectionFailed(ConnectionResult result) {
                                    // Connection failed
                                }
                            });
        } else if (messageEvent.getPath().equals("/open_app")) {
            // Open the phone app
            Intent openApp = new Intent(DataLayerListenerService.this, MainActivity.class);
            // NEW_TASK is required because this activity is started from a service context rather
            // than an activity.
            openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without a payload the app opens with no list id extra; a payload that fails to
            // decode is logged, and the app still opens.
            if (messageEvent.getData() != null) {
                try {
                    String listId = (String) AppUtils.deserialize(messageEvent.getData());
                    openApp.putExtra("list_id", listId);
                } catch (Exception e) {
                    Log.e(TAG, "Error opening app", e);
                }
            }
            startActivity(openApp);
        } else if (messageEvent.getPath().equals("/geofence")) {
            // Update a list's geofence boolean
            try {
                // args[0] is the list id and args[1] the new state; only the exact string "true"
                // turns the geofence on. A payload of "abc" and "yes" finds list abc and turns it
                // off.
                final String[] args = (String[]) AppUtils.deserialize(messageEvent.getData());
                List<ItemList> lists = AppPreferences.getInstance(this).loadLists();
                ItemList temp = null;
                for (ItemList l : lists) {
                    // The first list with a matching id is taken; if none matches, nothing is
                    // saved or changed.
                    if (l.getId().equals(args[0])) {
                        temp = l;
                        break;
                    }
                }

                if (temp != null) {
                    temp.setGeofenceActive(args[1].equals("true"));
                    // The changed flag is saved before the geofence is added or removed, so the
                    // stored state is updated even if the connection later fails.
                    AppPreferences.getInstance(this).saveLists(lists);
                    // Copied into a final local so the anonymous callbacks below can read it.
                    final ItemList target = temp;
                    GeofenceManager.getInstance(this)
                            .createAndConnect(
                                    new GoogleApiClient.ConnectionCallbacks() {
                                        @Override
                                        public void onConnected(Bundle bundle) {
                                            // The new state decides the action: on asks for
                                            // location fixes and places a geofence at each fix
                                            // received; off removes the geofence registered under
                                            // the list's id.
                                            if (target.isGeofenceActive()) {
                                                GeofenceManager.getInstance(getApplicationContext())
                                                        .requestLocationUpdates(
                                                                new LocationListener() {
                                                                    @Override
                                                                    public void onLocationChanged(Location location) {
                                                                        // Create a geofence at the received location
                                                                        GeofenceManager
                                                                                .getInstance(getApplicationContext())
                                                                                .addGeofence(location
                                                                                                .getLatitude(),
                                                                                        location.getLongitude(),
                                                                                        target);
                                                                    }
                                                                });
                                            } else {
                                                GeofenceManager.getInstance(getApplicationContext())
                                                        .removeGeofence(target);
                                            }
                                        }

                                        @Override
                                        public void onConnectionSuspended(int i) {
                                            // Connection suspended
                                        }
                                    },
                                    new GoogleApiClient.OnConnectionFailedListener() {
                                        @Override
                                        public void onConnectionFailed(ConnectionResult result) {
                                            // Connection failed
                                        }
                                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting geofence boolean", e);
            }
        } else if (messageEvent.getPath().equals("/data")) {
            // Wearable is requesting all data
            WearableSender.getInstance(this)
                    .createAndConnect(
                            new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(Bundle bundle) {
                                    // sendData puts the color and all stored lists into one data
                                    // item.
                                    WearableSender.getInstance(getApplicationContext())
                                            .sendData();
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                    // Connection suspended
                                }
                            },
                            new GoogleApiClient.OnConnectionFailedListener() {
                                @Override
                                public void onConnectionFailed(ConnectionResult result) {
                                    // Connection failed
                                }
                            });
        }
    }
}
