/*
 * Handles geofence transition intents sent by the PendingIntent that GeofenceManager registers, on
 * the IntentService worker thread. On an exit from a list's geofence, it opens a new location
 * client; once that client connects, it removes the geofence and saves the list with its geofence
 * flag off. Straight away, without waiting for the connection, it posts a notification that opens
 * MainActivity on that list. The notification also carries a wearable "Check list" action that
 * goes to NotificationActionService.
 */
package com.teltalix.list.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.teltalix.list.R;
import com.teltalix.list.model.ItemList;
import com.teltalix.list.ui.MainActivity;

import java.util.List;

public class GeofenceNotificationService extends IntentService {

    private static final String TAG = "GeofenceNotificationService";

    public GeofenceNotificationService() {
        // The name is only used for the IntentService worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An error event is only logged; no list or notification is touched.
        if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            Log.e(TAG, "Location Services error: " + Integer.toString(errorCode));
        } else {
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            // Only the first geofence in the event is read, and its request id is used as the list
            // id.
            if (geofencingEvent.getTriggeringGeofences() != null
                    && geofencingEvent.getTriggeringGeofences().get(0).getRequestId() != null) {
                final String listId = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
                // Only the exit transition is handled; any other value is logged as an error.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    // This replaces GeofenceManager's shared client with a new one; the lookup and
                    // removal run only when that client connects.
                    GeofenceManager.getInstance(this)
                            .createAndConnect(
                                    new GoogleApiClient.ConnectionCallbacks() {
                                        @Override
                                        public void onConnected(Bundle bundle) {
                                            // Loaded once connected, so list changes stored in
                                            // between are kept.
                                            List<ItemList> lists = AppPreferences.getInstance(getApplicationContext()).loadLists();
                                            // The first list whose id equals the geofence's
                                            // request id is used; a deleted list leaves temp null,
                                            // so nothing is removed or saved.
                                            ItemList temp = null;
                                            for (ItemList l : lists) {
                                                if (l.getId().equals(listId)) {
                                                    temp = l;
                                                    break;
                                                }
                                            }

                                            if (temp != null) {
                                                // Remove geofence
                                                GeofenceManager.getInstance(getApplicationContext())
                                                        .removeGeofence(temp);
                                                // Clearing the flag after removal keeps the stored
                                                // state in step with the geofence just removed. The
                                                // whole list set is then saved, which also signals a
                                                // backup.
                                                temp.setGeofenceActive(false);
                                                AppPreferences.getInstance(getApplicationContext())
                                                        .saveLists(lists);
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
                    // Send notification
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_stat_icon)
                            .setContentTitle(getString(R.string.notification_title))
                            .setTicker(getString(R.string.notification_text))
                            .setContentText(getString(R.string.notification_text))
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_MAX);

                    // The "openApp" action is the one NotificationActionService checks before
                    // asking the wearable to open its app.
                    Intent checkIntent = new Intent(this, NotificationActionService.class);
                    checkIntent.setAction("openApp");
                    PendingIntent checkPendingIntent =
                            PendingIntent.getService(this, 0, checkIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Action checkAction = new NotificationCompat.Action.Builder(R.drawable.ic_full_list,
                            "Check list", checkPendingIntent).build();
                    // The action is added only through the WearableExtender, so it shows on a
                    // paired wearable and not on the phone.
                    builder.extend(new NotificationCompat.WearableExtender().addAction(checkAction));

                    Intent resultIntent = new Intent(this, MainActivity.class);
                    // Pass the List ID to the activity
                    resultIntent.putExtra("list_id", listId);
                    // The parent stack from MainActivity's declared parent lets Back from the
                    // opened screen follow the app's hierarchy.
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addParentStack(MainActivity.class);
                    stackBuilder.addNextIntent(resultIntent);
                    builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                    NotificationManager
                            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // A fixed id of 0 means a newer geofence notification replaces an earlier one,
                    // even one for another list.
                    manager.notify(0, builder.build());
                } else {
                    // Log the error.
                    Log.e(TAG, "Geofence transition error: " + Integer.toString(geofenceTransition));
                }
            }
        }
    }

}
