/*
 * Holds a private static boolean that starts false and is read through a static getter.
 */
package com.google.android.gms.maps.a;

public final class a_2 {
    private static boolean a;

    public static boolean a() {
        return a;
    }
}
