// Stand-in for protobuf-lite's GeneratedMessageLite (protobuf-lite; not on the class path). Each message answers
// dispatch(method, arg0, arg1) for these methods: 1 its memoized isInitialized, 2 set that memo, 3 its message info, 4
// a new mutable instance, 5 a new builder, 6 its default instance.
package apps.bkgonline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("rawtypes")
public abstract class MessageBase {
    private static final Map<Class<?>, MessageBase> defaultInstances = new ConcurrentHashMap<>();

    public abstract Object dispatch(int method, Object arg0, Object arg1);

    public final MessageBuilderBase createBuilder() {
        return (MessageBuilderBase) dispatch(5, null, null);
    }

    /** The shared frozen empty list, which a list field replaces by a mutable copy on its first change. */
    public static ProtoList emptyList() {
        return ObjectArrayList.emptyList();
    }

    /** Returns a mutable copy of the list with room to grow: twice its size, or 10 when it is empty. */
    public static ProtoList mutableCopy(ProtoList list) {
        int size = list.size();
        return list.mutableCopyWithCapacity(size == 0 ? 10 : size * 2);
    }

    public static MessageInfo newMessageInfo(MessageBase defaultInstance, String info, Object[] objects) {
        return new MessageInfo(defaultInstance, info, objects);
    }

    public static void registerDefaultInstance(Class<?> type, MessageBase defaultInstance) {
        defaultInstances.put(type, defaultInstance);
    }

    /** Returns the registered default instance, initialising the class first if it has not registered yet. */
    public static <T extends MessageBase> T defaultInstance(Class<T> type) {
        MessageBase instance = defaultInstances.get(type);
        if (instance == null) {
            try {
                Class.forName(type.getName(), true, type.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            instance = defaultInstances.get(type);
        }
        if (instance == null) {
            throw new IllegalStateException("No default instance for " + type.getName());
        }
        return type.cast(instance);
    }
}
