/*
 * Static helpers for the device form factor and orientation (read from resources), the running API
 * level, and Java serialization to and from byte arrays. The wearable sync code passes its
 * payloads through serialize and deserialize. deserialize checks every class named in the stream
 * with isDeserializableClass before resolving it. As a result it only reads back types under
 * java.lang, java.util or com.teltalix.list.model, arrays of those, or arrays of primitives, and
 * it refuses proxy classes outright.
 */
package com.teltalix.list;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class AppUtils {

    /**
     * Checks if the device is a tablet or phone
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Checks if the device is in landscape orientation
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Writes the object graph with standard Java serialization, so the object and everything it
     * references must be Serializable or writeObject throws.
     */
    public static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        try {
            oos.writeObject(object);
        } finally {
            // Closing flushes the object stream's buffered bytes into baos, so toByteArray has to
            // come after this.
            oos.close();
        }
        return baos.toByteArray();
    }

    /**
     * Reads one object back from bytes written by serialize; the caller casts the result to the
     * type it expects.
     */
    public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bais) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Called for each class descriptor in the stream, so a disallowed type anywhere in
                // the graph stops the read before that class is loaded.
                if (!isDeserializableClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Proxy classes are not supported");
            }
        };
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }

    /**
     * Strips leading '[' characters to reach an array's element type. For "[I" that leaves "I",
     * length 1, a primitive, so it is accepted. For "[Ljava.lang.String;" it leaves
     * "java.lang.String", which is then checked by package prefix. Names of classes that are not
     * arrays are checked unchanged.
     */
    private static boolean isDeserializableClass(String name) {
        String element = name;
        while (element.startsWith("[")) {
            element = element.substring(1);
        }
        if (element.length() != name.length()) {
            if (element.length() == 1) {
                return true;
            }
            if (element.startsWith("L") && element.endsWith(";")) {
                element = element.substring(1, element.length() - 1);
            }
        }
        return element.startsWith("java.lang.")
                || element.startsWith("java.util.")
                || element.startsWith("com.teltalix.list.model.");
    }

    public static boolean isApiLevelAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
