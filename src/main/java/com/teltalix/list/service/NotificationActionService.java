/*
 * Handles the wearable "Check list" notification action by opening a new Wearable connection
 * through WearableSender. Once it connects, it asks every connected node to open its app. Only the
 * action "openApp" triggers the send. The connection callbacks can run after onHandleIntent has
 * returned.
 */
package com.teltalix.list.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class NotificationActionService extends IntentService {

    private static final String TAG = "NotificationActionService";

    public NotificationActionService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        WearableSender.getInstance(this)
                .createAndConnect(
                        new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bl) {
                                // Any other action leaves the new connection open without sending
                                // anything.
                                if (intent.getAction().equals("openApp")) {
                                    // Send message to wearable
                                    WearableSender.getInstance(getApplicationContext()).openWearableApp();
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

}
