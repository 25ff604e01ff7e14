package com.garvatro.android.pdfreader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Robolectric keeps static state between tests of one run: this drops the app's singletons and
 * the document store stand-in's collections so that each test starts afresh.
 */
public class TestSupport {

    public static void resetSingletons() {
        nullStatic("com.garvatro.android.pdfreader.ServerManager");
        nullStatic("com.garvatro.android.pdfreader.region.RegionManager");
        nullStatic("com.garvatro.android.pdfreader.billing.BillingManager");
        clearStaticMaps("com.google.firebase.firestore.FirebaseFirestore");
        // The VPN stand-in: no profiles kept, not running.
        nullStatic("de.blinkt.openvpn.core.ProfileManager");
        setStatic("de.blinkt.openvpn.core.OpenVPNService", "running", false);
        setStatic("de.blinkt.openvpn.core.OpenVPNService", "appContext", null);
    }

    private static void setStatic(String className, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets every static field of the class's own type to null. */
    private static void nullStatic(String className) {
        try {
            Class<?> type = Class.forName(className);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clearStaticMaps(String className) {
        try {
            for (Field field : Class.forName(className).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && Map.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    ((Map<?, ?>) field.get(null)).clear();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
