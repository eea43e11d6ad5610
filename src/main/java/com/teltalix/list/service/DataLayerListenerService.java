package com.teltalix.list.service;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.d;
import com.google.android.gms.location.f;
import com.google.android.gms.wearable.h;
import com.google.android.gms.wearable.j;
import com.google.android.gms.wearable.o;
import com.teltalix.list.AppUtils;
import com.teltalix.list.model.ItemList;
import com.teltalix.list.ui.MainActivity;
import com.teltalix.list.ui.widget.AppWidgetProvider;

import java.util.Iterator;
import java.util.List;

/**
 * Receives data items and messages from the wearable and keeps the stored lists, color and widget
 * in step with them.
 */
public class DataLayerListenerService extends o {

    private static final String TAG = "DataLayerListenerService";

    @Override
    public void onCreate() {
        super.onCreate();
        // Connects the shared sender with no-op callbacks; any later createAndConnect replaces
        // this client.
        WearableSender.getInstance(this)
                .createAndConnect(
                        new d.b() {
                            @Override
                            public void a(int i) {

                            }

                            @Override
                            public void a(Bundle bundle) {

                            }
                        },
                        new d.c() {
                            @Override
                            public void a(com.google.android.gms.common.a_2 result) {

                            }
                        });
    }

    /**
     * Each event is handled on its own. A bad payload is logged and skipped, and the remaining
     * events are still processed.
     */
    @Override
    public void a(com.google.android.gms.wearable.d dataEvents) {
        for (Iterator iterator = dataEvents.iterator(); iterator.hasNext(); ) {
            com.google.android.gms.wearable.b event = (com.google.android.gms.wearable.b) iterator.next();
            // Only items whose map holds "items_handheld" are read. The phone sends under
            // "items_wearable", so the two directions never share a key.
            h dataItem = h.a(event.b());
            if (dataItem.a().a("items_handheld")) {
                try {
                    // deserialize allows only java.lang, java.util and model classes; the cast to
                    // List<ItemList> is unchecked.
                    List<ItemList> lists = (List<ItemList>) AppUtils.deserialize(dataItem
                            .a().c("items_handheld"));
                    AppPreferences.getInstance(this)
                            .saveLists(lists);
                    Intent refreshIntent = new Intent
                            (this, AppWidgetProvider.class);
                    // Same refresh action as every other widget refresh broadcast in this service.
                    refreshIntent.setAction("com.teltalix.list.refresh");
                    sendBroadcast(refreshIntent);
                } catch (Exception e) {
                    Log.e(TAG, "Error deserializing item byte array", e);
                }
            }
        }
    }

    @Override
    public void a(final j messageEvent) {
        // Dispatches on the message path; unknown paths are ignored. Replies are sent only from
        // the Bundle callback, because WearableSender logs and sends nothing while its client is
        // not connected.
        if (messageEvent.a().equals("/color")) {
            // Wearable wants the color theme
            WearableSender.getInstance(this)
                    .createAndConnect(
                            new d.b() {
                                @Override
                                public void a(Bundle bundle) {
                                    WearableSender.getInstance(getApplicationContext())
                                            .sendColor();
                                }

                                @Override
                                public void a(int i) {
                                    // Connection suspended
                                }
                            },
                            new d.c() {
                                @Override
                                public void a(com.google.android.gms.common.a_2 result) {
                                    // Connection failed
                                }
                            });
        } else if (messageEvent.a().equals("/color/changed")) {
            // Wearable sent new color theme
            try {
                // A null or non-Integer payload throws during the cast or unboxing; it is logged
                // and the saved color stays as it was.
                int color = (Integer) AppUtils.deserialize(messageEvent
                        .b());
                AppPreferences.getInstance(this).saveColor(color);
            } catch (Exception e) {
                Log.e(TAG, "Error getting int from byte array", e);
            }
            // Broadcast even when reading the color failed, so the widget redraws with whatever
            // color is stored.
            Intent refreshIntent = new Intent(this, AppWidgetProvider.class);
            refreshIntent.setAction("com.teltalix.list.refresh");
            sendBroadcast(refreshIntent);
        } else if (messageEvent.a().equals("/items")) {
            // Wearable wants items
            WearableSender.getInstance(this)
                    .createAndConnect(
                            new d.b() {
                                @Override
                                public void a(Bundle bundle) {
                                    List<ItemList> lists = AppPreferences.getInstance(getApplicationContext()).loadLists();
                                    WearableSender.getInstance(getApplicationContext()).sendItems(lists);
                                }

                                @Override
                                public void a(int i) {
                                    // Connection suspended
                                }
                            },
                            new d.c() {
                                @Override
                                public void a(com.google.android.gms.common.a_2 result) {
                                    // Connection failed
                                }
                            });
        } else if (messageEvent.a().equals("/open_app")) {
            // Open the phone app
            Intent openApp = new Intent(DataLayerListenerService.this, MainActivity.class);
            // Required because this activity is started from a service context rather than an
            // Activity.
            openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The payload is optional. Without it, or if it fails to read, the app still opens,
            // just without a list_id extra.
            if (messageEvent.b() != null) {
                try {
                    String listId = (String) AppUtils.deserialize(messageEvent.b());
                    openApp.putExtra("list_id", listId);
                } catch (Exception e) {
                    Log.e(TAG, "Error opening app", e);
                }
            }
            startActivity(openApp);
        } else if (messageEvent.a().equals("/geofence")) {
            // Update a list's geofence boolean
            try {
                // The payload is expected as {listId, flag}; fewer than two entries throws, which
                // is caught and logged below.
                final String[] args = (String[]) AppUtils.deserialize(messageEvent.b());
                List<ItemList> lists = AppPreferences.getInstance(this).loadLists();
                ItemList temp = null;
                for (ItemList l : lists) {
                    // The first list with a matching id is used. With no match, nothing is
                    // changed, saved or registered.
                    if (l.getId().equals(args[0])) {
                        temp = l;
                        break;
                    }
                }

                if (temp != null) {
                    // Only the exact string "true" turns the geofence on; any other value turns it
                    // off.
                    temp.setGeofenceActive(args[1].equals("true"));
                    // Saved before connecting, so the stored flag changes even if the location
                    // client never connects.
                    AppPreferences.getInstance(this).saveLists(lists);
                    final ItemList target = temp;
                    GeofenceManager.getInstance(this)
                            .createAndConnect(
                                    new d.b() {
                                        @Override
                                        public void a(Bundle bundle) {
                                            // When on, waits for a location fix and creates the
                                            // geofence there. When off, removes the list's
                                            // geofence.
                                            if (target.isGeofenceActive()) {
                                                GeofenceManager.getInstance(getApplicationContext())
                                                        .requestLocationUpdates(
                                                                new f() {
                                                                    @Override
                                                                    public void a(Location location) {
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
                                        public void a(int i) {
                                            // Connection suspended
                                        }
                                    },
                                    new d.c() {
                                        @Override
                                        public void a(com.google.android.gms.common.a_2 result) {
                                            // Connection failed
                                        }
                                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting geofence boolean", e);
            }
        } else if (messageEvent.a().equals("/data")) {
            // Wearable is requesting all data
            WearableSender.getInstance(this)
                    .createAndConnect(
                            new d.b() {
                                @Override
                                public void a(Bundle bundle) {
                                    WearableSender.getInstance(getApplicationContext())
                                            .sendData();
                                }

                                @Override
                                public void a(int i) {
                                    // Connection suspended
                                }
                            },
                            new d.c() {
                                @Override
                                public void a(com.google.android.gms.common.a_2 result) {
                                    // Connection failed
                                }
                            });
        }
    }
}
