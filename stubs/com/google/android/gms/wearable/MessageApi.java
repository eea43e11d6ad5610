// Stand-in for Google Play services' MessageApi: sendMessage posts a MessageEvent with the path
// and data to each listener on the bus (see Wearable). Each listener is kept once.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class MessageApi {
    private final Set<MessageListener> listeners = new LinkedHashSet<>();

    MessageApi() {}

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        final MessageEvent event = new MessageEvent(path, data);
        Wearable.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener listener : new ArrayList<>(listeners)) {
                    if (listeners.contains(listener)) { // not removed by an earlier delivery
                        listener.onMessageReceived(event);
                    }
                }
            }
        });
        return new PendingResult<SendMessageResult>(() -> Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        listeners.add(listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
        listeners.remove(listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public interface SendMessageResult extends Result {
    }
}
