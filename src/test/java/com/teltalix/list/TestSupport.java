package com.teltalix.list;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.wearable.Wearable;
import com.teltalix.list.service.AppPreferences;
import com.teltalix.list.service.GeofenceManager;
import com.teltalix.list.service.WearableSender;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric gives each test a new application, but static state lives on in the JVM: the app's
 * singletons would keep the last test's context, and the stand-in bus its listeners.
 */
public final class TestSupport {

    private TestSupport() {}

    public static void reset() throws Exception {
        for (Class<?> singleton : new Class<?>[] {AppPreferences.class, WearableSender.class, GeofenceManager.class}) {
            field(singleton, "instance").set(null, null);
        }
        ((Collection<?>) field(Wearable.DataApi.getClass(), "listeners").get(Wearable.DataApi)).clear();
        ((Collection<?>) field(Wearable.MessageApi.getClass(), "listeners").get(Wearable.MessageApi)).clear();
        ((Map<?, ?>) field(GeofencingApi.class, "registered").get(null)).clear();
    }

    /** Runs what is posted to the main looper: connections, bus deliveries. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
