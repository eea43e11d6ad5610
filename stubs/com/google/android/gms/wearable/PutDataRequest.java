// Stand-in for Google Play services' PutDataRequest: a copy of the map as it was when the request
// was made.
package com.google.android.gms.wearable;

public final class PutDataRequest {
    final DataMap dataMap = new DataMap();

    PutDataRequest(DataMap source) {
        dataMap.values.putAll(source.values);
    }
}
