// Stand-in for protobuf's package-private UnsafeUtil (protobuf-lite; not on the class path): object fields at raw
// offsets, and what direct memory access the runtime allows, through sun.misc.Unsafe.
package apps.bkgonline;

import java.lang.reflect.Field;
import java.nio.Buffer;

import sun.misc.Unsafe;

public final class RuntimeCheck {
    public static final Unsafe UNSAFE = findUnsafe();
    /** Offset of the first element of a byte[], or -1 without Unsafe. */
    public static final int arrayBaseOffset = UNSAFE != null ? UNSAFE.arrayBaseOffset(byte[].class) : -1;

    private static Unsafe findUnsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public static boolean hasArrayAccess() {
        return UNSAFE != null;
    }

    /** Direct buffers are reachable when Unsafe is and java.nio.Buffer keeps their address. */
    public static boolean hasBufferAccess() {
        try {
            return UNSAFE != null && Buffer.class.getDeclaredField("address") != null;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    public static Object getObject(Object target, long offset) {
        return UNSAFE.getObject(target, offset);
    }

    public static void putObject(Object target, long offset, Object value) {
        UNSAFE.putObject(target, offset, value);
    }
}
