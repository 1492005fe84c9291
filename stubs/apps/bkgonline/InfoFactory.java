// Stand-in for protobuf-lite's MessageInfoFactory interface (protobuf-lite; not on the class path).
package apps.bkgonline;

@SuppressWarnings("rawtypes")
public interface InfoFactory {
    boolean isSupported(Class clazz);

    MessageInfo createMessageInfo(Class clazz);
}
