package com.teltalix.list.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.aj;
import android.support.v4.app.u;
import android.util.Log;

import com.google.android.gms.location.d;
import com.teltalix.list.R;
import com.teltalix.list.model.ItemList;
import com.teltalix.list.ui.MainActivity;

import java.util.List;

/**
 * Turns a geofence event for a list into a notification and clears that list's geofence flag.
 */
public class GeofenceNotificationService extends IntentService {

    private static final String TAG = "GeofenceNotificationService";

    public GeofenceNotificationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The error path only logs; no list or notification is touched.
        d geofencingEvent = d.a(intent);
        if (geofencingEvent.a()) {
            int errorCode = geofencingEvent.b();
            Log.e(TAG, "Location Services error: " + Integer.toString(errorCode));
        } else {
            // Get the transition type.
            int geofenceTransition = geofencingEvent.c();
            // Only the first geofence in the event is read, and its f() value is used as the list
            // id.
            if (geofencingEvent.d() != null
                    && ((com.google.android.gms.location.b) geofencingEvent.d().get(0)).f() != null) {
                final String listId = ((com.google.android.gms.location.b) geofencingEvent.d().get(0)).f();
                // Loaded before connecting. The callback edits and saves this copy, so list
                // changes stored in between are overwritten.
                final List<ItemList> lists = AppPreferences.getInstance(this).loadLists();
                // Only transition type 2 is handled; any other value is logged as an error.
                if (geofenceTransition == 2) {
                    GeofenceManager.getInstance(this)
                            .createAndConnect(
                                    new com.google.android.gms.common.api.d.b() {
                                        @Override
                                        public void a(Bundle bundle) {
                                            ItemList temp = null;
                                            for (ItemList l : lists) {
                                                if (l.getId().equals(listId)) {
                                                    temp = l;
                                                    break;
                                                }
                                            }

                                            // With an unknown id nothing is removed or saved, but
                                            // the notification below is still posted.
                                            if (temp != null) {
                                                // Remove geofence
                                                GeofenceManager.getInstance(getApplicationContext())
                                                        .removeGeofence(temp);
                                                // Clears and saves the flag, so the list shows its
                                                // geofence as off once it has fired.
                                                temp.setGeofenceActive(false);
                                                AppPreferences.getInstance(getApplicationContext())
                                                        .saveLists(lists);
                                            }
                                        }

                                        @Override
                                        public void a(int i) {
                                            // Connection suspended
                                        }
                                    },
                                    new com.google.android.gms.common.api.d.c() {
                                        @Override
                                        public void a(com.google.android.gms.common.a_2 result) {
                                            // Connection failed
                                        }
                                    });
                    // Send notification
                    u.d builder = new u.d(this)
                            .a(R.drawable.ic_stat_icon)
                            .a(getString(R.string.notification_title))
                            .c(getString(R.string.notification_text))
                            .b(getString(R.string.notification_text))
                            .a(true)
                            .b(2);

                    Intent checkIntent = new Intent(this, NotificationActionService.class);
                    checkIntent.setAction("openApp");
                    // Request code 0 with FLAG_UPDATE_CURRENT: every notification shares this one
                    // PendingIntent, updated in place.
                    PendingIntent checkPendingIntent =
                            PendingIntent.getService(this, 0, checkIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    u.a_2 action2 = new u.a_2.a_3(R.drawable.ic_full_list,
                            "Check list", checkPendingIntent).a();
                    builder.a(new u.q().a(action2));

                    Intent resultIntent = new Intent(this, MainActivity.class);
                    // Pass the List ID to the activity
                    resultIntent.putExtra("list_id", listId);
                    aj stackBuilder = aj.a(this);
                    stackBuilder.a(MainActivity.class);
                    stackBuilder.a(resultIntent);
                    // Also shared across notifications, so its list_id extra is always the latest
                    // one.
                    builder.a(stackBuilder.a(0, PendingIntent.FLAG_UPDATE_CURRENT));
                    NotificationManager
                            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Fixed id 0: each new notification replaces the previous one, so only the
                    // latest list is shown.
                    manager.notify(0, builder.b());
                } else {
                    // Log the error.
                    Log.e(TAG, "Geofence transition error: " + Integer.toString(geofenceTransition));
                }
            }
        }
    }

}
