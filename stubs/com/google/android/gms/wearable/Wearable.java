// Stand-in for Google Play services' Wearable entry point. The phone app and the watch app run in
// one process here, so one bus shared by every client stands for the link between them: data
// items and messages go, through the main looper, to every listener and live
// WearableListenerService in the process.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    private Wearable() {}

    static void post(Runnable delivery) {
        new Handler(Looper.getMainLooper()).post(delivery);
    }
}
