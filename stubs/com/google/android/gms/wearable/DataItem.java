// Stand-in for Google Play services' DataItem: the data carried by a DataEvent.
package com.google.android.gms.wearable;

public final class DataItem {
    final DataMap dataMap;

    DataItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }
}
