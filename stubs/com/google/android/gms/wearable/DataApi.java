// Stand-in for Google Play services' DataApi: putDataItem posts a DataEvent holding the request's
// DataMap to each listener on the bus (see Wearable). Each listener is kept once.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Delivery runs later on the main looper, so putDataItem reports success at once; a listener
 * removed before its turn is skipped, and the client argument is ignored.
 */
public final class DataApi {
    private final Set<DataListener> listeners = new LinkedHashSet<>();

    DataApi() {}

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final DataEventBuffer events = new DataEventBuffer(new DataEvent(new DataItem(request.dataMap)));
        Wearable.post(new Runnable() {
            @Override
            public void run() {
                for (DataListener listener : new ArrayList<>(listeners)) {
                    if (listeners.contains(listener)) { // not removed by an earlier delivery
                        listener.onDataChanged(events);
                    }
                }
            }
        });
        return new PendingResult<DataItemResult>(() -> Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        listeners.add(listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public interface DataItemResult extends Result {
    }
}
