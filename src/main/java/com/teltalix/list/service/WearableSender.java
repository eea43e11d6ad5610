package com.teltalix.list.service;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.d;
import com.google.android.gms.common.api.h;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.i;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.l;
import com.google.android.gms.wearable.m;
import com.google.android.gms.wearable.n;
import com.teltalix.list.AppUtils;
import com.teltalix.list.model.ItemList;

import java.util.List;

/**
 * Singleton with one wearable client, replaced on each createAndConnect. Every send logs and does
 * nothing unless that client is connected.
 */
public class WearableSender {

    private static final String TAG = "c";

    private static WearableSender instance;
    private d client;
    /**
     * Stored as "count" and incremented on every put, so each request carries different data even
     * when color and lists are unchanged.
     */
    private int sendCount;
    private Context context;

    private WearableSender(Context c) {
        context = c.getApplicationContext();
    }

    public static WearableSender getInstance(Context context) {
        if (instance == null) {
            instance = new WearableSender(context);
        }
        return instance;
    }

    public void createAndConnect(d.b callbacks, d.c failedListener) {
        client = new d.a_2(context)
                .a(n.g)
                .a(callbacks)
                .a(failedListener)
                .b();
        connect();
    }

    /**
     * Null until createAndConnect has run.
     */
    public d getClient() {
        return client;
    }

    public void connect() {
        client.b();
    }

    public void sendColor() {
        if (client != null && client.d()) {
            m putDataMapRequest = m.a("/color");
            int themeColor = AppPreferences.getInstance(context).getColor2();
            putDataMapRequest.a().a("color", themeColor);
            putDataMapRequest.a().a("count", sendCount++);
            PutDataRequest request = putDataMapRequest.b();
            n.a.a(client, request)
                    .a(new h<com.google.android.gms.wearable.a_2.a_3>() {
                        @Override
                        public void a(com.google.android.gms.wearable.a_2.a_3 result) {
                            /* NO OP */
                        }
                    });
        } else {
            Log.e(TAG, "WEARABLE CLIENT NOT CONNECTED. UNABLE TO SEND COLOR THEME.");
        }
    }

    public void sendItems(List<ItemList> lists) {
        if (client != null && client.d()) {
            try {
                m putDataMapReq = m.a("/items");
                // Serialized with Java serialization under "items_wearable"; a failure is caught
                // below and logged.
                byte[] listsBytes = AppUtils.serialize(lists);
                putDataMapReq.a().a("items_wearable", listsBytes);
                putDataMapReq.a().a("count", sendCount++);
                PutDataRequest request = putDataMapReq.b();
                n.a.a(client, request)
                        .a(new h<com.google.android.gms.wearable.a_2.a_3>() {
                            @Override
                            public void a(com.google.android.gms.wearable.a_2.a_3 result) {
                                /* NO OP */
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, "Unable to send items to wearable", e);
            }
        } else {
            Log.e(TAG, "WEARABLE CLIENT NOT CONNECTED. UNABLE TO SEND ITEMS.");
        }
    }

    public void sendData() {
        if (client != null && client.d()) {
            try {
                m putDataMapReq = m.a("/data");
                int themeColor = AppPreferences.getInstance(context).getColor2();
                putDataMapReq.a().a("color", themeColor);
                // Color and lists go in one data item with a single count increment.
                byte[] listsBytes = AppUtils.serialize(AppPreferences.getInstance(context).loadLists());
                putDataMapReq.a().a("items_wearable", listsBytes);
                putDataMapReq.a().a("count", sendCount++);
                PutDataRequest request = putDataMapReq.b();
                n.a.a(client, request)
                        .a(new h<com.google.android.gms.wearable.a_2.a_3>() {
                            @Override
                            public void a(com.google.android.gms.wearable.a_2.a_3 result) {
                                /* NO OP */
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, "Unable to send items to wearable", e);
            }
        } else {
            Log.e(TAG, "WEARABLE CLIENT NOT CONNECTED. UNABLE TO SEND DATA.");
        }
    }

    /**
     * Sends "/open_app_wearable" with no payload to every connected node. With no nodes nothing is
     * sent, and the send results are ignored.
     */
    public void openWearableApp() {
        if (client != null && client.d()) {
            n.c.a(client)
                    .a(new h<l.a_2>() {
                        @Override
                        public void a(l.a_2 result) {
                            for (k node : result.b()) {
                                n.b
                                        .a(client, node.a(), "/open_app_wearable", null)
                                        .a(new h<i.b>() {
                                            @Override
                                            public void a(i.b sendResult) {
                                                /* NO OP */
                                            }
                                        });
                            }
                        }
                    });
        } else {
            Log.e(TAG, "WEARABLE CLIENT NOT CONNECTED. UNABLE TO OPEN WEARABLE APP.");
        }
    }
}
