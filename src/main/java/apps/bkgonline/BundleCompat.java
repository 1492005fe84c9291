package apps.bkgonline;

import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Compat helpers for storing binders in a Bundle
 *
 */
public final class BundleCompat {

    /**
     * Gets binder object from key/value pair from the bundle
     *
     * @param bundle bundle to get binder from
     * @param key    key in the bundle to get value from
     * @return binder object if present
     */
    public static IBinder getBinder(Bundle bundle, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return bundle.getBinder(key);
        } else {
            return BundleCompatImpl.getBinder(bundle, key);
        }
    }

    /**
     * Inserts binder value into key/value pair in the bundle
     *
     * @param bundle bundle to put key/value pair into
     * @param key    key in the bundle to put value to
     * @param binder binder to put into the bundle
     */
    public static void putBinder(Bundle bundle, String key, IBinder binder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bundle.putBinder(key, binder);
        } else {
            BundleCompatImpl.putBinder(bundle, key, binder);
        }
    }

    /**
     * Provides binder methods for binder with API < 18
     */
    public static class BundleCompatImpl {

        /**
         * binder get method
         */
        public static Method getBinderMethod;
        /**
         * flag indicating if we checked for getBinderMethod method or not
         */
        public static boolean getBinderChecked;
        /**
         * binder put method
         */
        public static Method putBinderMethod;
        /**
         * flag indicating if we checked for putBinderMethod method or not
         */
        public static boolean putBinderChecked;

        /**
         * Gets binder object from key/value pair from the bundle
         *
         * @param bundle bundle to get binder from
         * @param key    key in the bundle to get value from
         * @return binder object if present
         */
        public static IBinder getBinder(Bundle bundle, String key) {
            if (!getBinderChecked) {
                try {
                    getBinderMethod = Bundle.class.getMethod("getIBinder", String.class);
                    getBinderMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {
                    // method unavailable; lookups return null
                }
                getBinderChecked = true;
            }

            if (getBinderMethod != null) {
                try {
                    return (IBinder) getBinderMethod.invoke(bundle, key);
                } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                    getBinderMethod = null;
                }
            }
            return null;
        }

        /**
         * Inserts binder value into key/value pair in the bundle
         *
         * @param bundle bundle to put key/value pair into
         * @param key    key in the bundle to put value to
         * @param binder binder to put into the bundle
         */
        public static void putBinder(Bundle bundle, String key, IBinder binder) {
            if (!putBinderChecked) {
                try {
                    putBinderMethod = Bundle.class.getMethod("putIBinder", String.class, IBinder.class);
                    putBinderMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {
                    // method unavailable; values are not stored
                }
                putBinderChecked = true;
            }

            if (putBinderMethod != null) {
                try {
                    putBinderMethod.invoke(bundle, key, binder);
                } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                    putBinderMethod = null;
                }
            }
        }
    }
}
