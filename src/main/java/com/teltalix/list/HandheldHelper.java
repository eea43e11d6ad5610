package com.teltalix.list;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.teltalix.list.model.ItemList;

import java.io.IOException;
import java.util.List;

/**
 * The watch's sender, the counterpart of the phone's WearableSender. A send made while the client
 * is still connecting goes out once it connects, as Play services queues it; when the client is
 * neither connected nor connecting, the send logs and does nothing.
 */
public class HandheldHelper {

    private static final String TAG = HandheldHelper.class.getSimpleName();

    /** Changes with each put, so each request carries different data. */
    private static int sSendCount;

    /** Asks the phone to open, at the list with this id when it is not null. */
    public static void openApp(GoogleApiClient client, String listId) {
        try {
            sendMessage(client, "/open_app", listId == null ? null : AppUtils.serialize(listId));
        } catch (IOException e) {
            Log.e(TAG, "Unable to open app on phone", e);
        }
    }

    /** Sends [list id, "true" | "false"] for the list's reminder. */
    public static void sendGeofenceData(GoogleApiClient client, String[] data) {
        try {
            sendMessage(client, "/geofence", AppUtils.serialize(data));
        } catch (IOException e) {
            Log.e(TAG, "Unable to send geofence data", e);
        }
    }

    public static void sendItems(GoogleApiClient client, List<ItemList> lists) {
        if (client == null || !(client.isConnected() || client.isConnecting())) {
            Log.e(TAG, "CLIENT NOT CONNECTED. UNABLE TO SEND ITEMS.");
            return;
        }
        try {
            PutDataMapRequest request = PutDataMapRequest.create("/items");
            request.getDataMap().putByteArray("items_handheld", AppUtils.serialize(lists));
            request.getDataMap().putInt("count", sSendCount++);
            Wearable.DataApi.putDataItem(client, request.asPutDataRequest());
        } catch (IOException e) {
            Log.e(TAG, "Unable to send items to phone", e);
        }
    }

    public static void colorThemeChanged(int color, GoogleApiClient client) {
        try {
            sendMessage(client, "/color/changed", AppUtils.serialize(color));
        } catch (IOException e) {
            Log.e(TAG, "Unable to send color", e);
        }
    }

    /** Asks the phone for the colour and the lists. */
    public static void getData(GoogleApiClient client) {
        sendMessage(client, "/data", null);
    }

    public static Object fromByteArray(byte[] bytes) throws IOException, ClassNotFoundException {
        return AppUtils.deserialize(bytes);
    }

    /** Sends the message to each connected node. */
    private static void sendMessage(final GoogleApiClient client, final String path, final byte[] data) {
        if (client == null || !(client.isConnected() || client.isConnecting())) {
            Log.e(TAG, "CLIENT NOT CONNECTED. UNABLE TO SEND " + path);
            return;
        }
        Wearable.NodeApi.getConnectedNodes(client)
                .setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult result) {
                        for (Node node : result.getNodes()) {
                            Wearable.MessageApi.sendMessage(client, node.getId(), path, data);
                        }
                    }
                });
    }
}
