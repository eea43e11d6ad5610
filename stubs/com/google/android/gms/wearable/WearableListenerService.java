// Stand-in for Google Play services' WearableListenerService: while it lives (onCreate to
// onDestroy) it is on the wearable bus (see Wearable) and hears every data item and message.
// Play services would bind it; here whoever creates it does, and it offers no binder.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service
        implements DataApi.DataListener, MessageApi.MessageListener {

    @Override
    public void onCreate() {
        super.onCreate();
        Wearable.DataApi.addListener(null, this);
        Wearable.MessageApi.addListener(null, this);
    }

    @Override
    public void onDestroy() {
        Wearable.DataApi.removeListener(null, this);
        Wearable.MessageApi.removeListener(null, this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
