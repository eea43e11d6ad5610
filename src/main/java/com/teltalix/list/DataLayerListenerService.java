/*
 * Listens for data-layer messages from the paired device and starts MainActivity when one arrives
 * on the path /open_app_wearable; messages on other paths are ignored.
 */
package com.teltalix.list;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class DataLayerListenerService extends WearableListenerService {

    private static final String TAG = DataLayerListenerService.class.getSimpleName();

    private static final String MESSAGE_OPEN_APP_WEARABLE = "/open_app_wearable";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals(MESSAGE_OPEN_APP_WEARABLE)) {
            // Start the Wear app and UI
            Intent i = new Intent(this, MainActivity.class);
            // A service has no activity task of its own, so NEW_TASK is needed to start an
            // activity from it.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }
}
