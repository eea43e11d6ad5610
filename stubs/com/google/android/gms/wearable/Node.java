// Stand-in for Google Play services' Node: a device on the wearable bus.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
