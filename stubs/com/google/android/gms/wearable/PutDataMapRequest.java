// Stand-in for Google Play services' PutDataMapRequest: a DataMap to fill, then turned into the
// request that DataApi.putDataItem sends. Receivers here read only the map, not the path.
package com.google.android.gms.wearable;

public final class PutDataMapRequest {
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest() {}

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest();
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(dataMap);
    }
}
