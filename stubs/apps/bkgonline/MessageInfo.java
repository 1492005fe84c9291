// Stand-in for protobuf-lite's raw message info (protobuf-lite; not on the class path): a message's default instance
// with the encoded description of its fields and the objects that description refers to.
package apps.bkgonline;

public final class MessageInfo {
    public final MessageBase defaultInstance;
    public final String info;
    public final Object[] objects;

    public MessageInfo(MessageBase defaultInstance, String info, Object[] objects) {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;
    }
}
