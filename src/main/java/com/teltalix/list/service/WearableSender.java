/*
 * Sends the phone's theme color and lists to a paired wearable through the Wearable Data Layer,
 * and asks connected nodes to open their app. One instance is shared per process. createAndConnect
 * builds a new client each time and replaces the previous one. Each send method works only on a
 * connected client and logs otherwise, so callers invoke them from the onConnected callback they
 * passed in. Lists travel as AppUtils.serialize bytes under "items_wearable", and every data item
 * carries a rising "count".
 */
package com.teltalix.list.service;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.teltalix.list.AppUtils;
import com.teltalix.list.model.ItemList;

import java.util.List;

public class WearableSender {

    private static final String TAG = "WearableSender";

    private static WearableSender instance;
    /**
     * Null until the first createAndConnect; every send reads whichever client is current when it
     * runs.
     */
    private GoogleApiClient client;
    /**
     * Put into every data item and incremented each time, so two sends with the same color or
     * lists still differ and count as a changed data item for the receiver.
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

    /**
     * The callbacks belong to this new client; a client built earlier is not disconnected here.
     */
    public void createAndConnect(GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
        client = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(failedListener)
                .build();
        connect();
    }

    public GoogleApiClient getClient() {
        return client;
    }

    public void connect() {
        client.connect();
    }

    public void sendColor() {
        if (client != null && client.isConnected()) {
            // Written at the data path "/color" with the stored color, or the light_blue default
            // if none was saved.
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/color");
            int themeColor = AppPreferences.getInstance(context).getColor();
            putDataMapRequest.getDataMap().putInt("color", themeColor);
            putDataMapRequest.getDataMap().putInt("count", sendCount++);
            PutDataRequest request = putDataMapRequest.asPutDataRequest();
            Wearable.DataApi.putDataItem(client, request)
                    .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(DataApi.DataItemResult result) {
                            /* NO OP */
                        }
                    });
        } else {
            Log.e(TAG, "WEARABLE CLIENT NOT CONNECTED. UNABLE TO SEND COLOR THEME.");
        }
    }

    /**
     * Writes the given lists to "/items"; if serialization fails, the exception is logged and
     * nothing is sent.
     */
    public void sendItems(List<ItemList> lists) {
        if (client != null && client.isConnected()) {
            try {
                PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/items");
                // Every object in the lists must be Serializable, and the receiver has to accept
                // these model classes when it reads them back.
                byte[] listsBytes = AppUtils.serialize(lists);
                putDataMapReq.getDataMap().putByteArray("items_wearable", listsBytes);
                putDataMapReq.getDataMap().putInt("count", sendCount++);
                PutDataRequest request = putDataMapReq.asPutDataRequest();
                Wearable.DataApi.putDataItem(client, request)
                        .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                            @Override
                            public void onResult(DataApi.DataItemResult result) {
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

    /**
     * Color and lists travel in one data item at "/data". The lists are loaded from preferences at
     * send time, not passed in.
     */
    public void sendData() {
        if (client != null && client.isConnected()) {
            try {
                PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/data");
                int themeColor = AppPreferences.getInstance(context).getColor();
                putDataMapReq.getDataMap().putInt("color", themeColor);
                byte[] listsBytes = AppUtils.serialize(AppPreferences.getInstance(context).loadLists());
                putDataMapReq.getDataMap().putByteArray("items_wearable", listsBytes);
                putDataMapReq.getDataMap().putInt("count", sendCount++);
                PutDataRequest request = putDataMapReq.asPutDataRequest();
                Wearable.DataApi.putDataItem(client, request)
                        .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                            @Override
                            public void onResult(DataApi.DataItemResult result) {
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
     * Looks up the connected nodes first, then sends "/open_app_wearable" with no payload to each
     * one; with no nodes, nothing is sent.
     */
    public void openWearableApp() {
        if (client != null && client.isConnected()) {
            Wearable.NodeApi.getConnectedNodes(client)
                    .setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                        @Override
                        public void onResult(NodeApi.GetConnectedNodesResult result) {
                            for (Node node : result.getNodes()) {
                                Wearable.MessageApi
                                        .sendMessage(client, node.getId(), "/open_app_wearable", null)
                                        .setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                                            @Override
                                            public void onResult(MessageApi.SendMessageResult sendResult) {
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
