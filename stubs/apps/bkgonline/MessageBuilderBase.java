// Stand-in for protobuf-lite's GeneratedMessageLite.Builder (protobuf-lite; not on the class path): a builder writes
// into a mutable instance of its message, and copies it first once it has been built.
package apps.bkgonline;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@SuppressWarnings("unchecked")
public abstract class MessageBuilderBase<M extends MessageBase, B extends MessageBuilderBase<M, B>> {
    public M instance;
    public boolean isBuilt;

    public MessageBuilderBase(M defaultInstance) {
        instance = (M) defaultInstance.dispatch(4, null, null);
    }

    /** Replaces the instance by a new one that holds the same field values. */
    public void copyOnWrite() {
        M copy = (M) instance.dispatch(4, null, null);
        for (Class<?> type = instance.getClass(); type != MessageBase.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    try {
                        field.set(copy, field.get(instance));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        instance = copy;
    }
}
