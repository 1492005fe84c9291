// Stand-in for protobuf's Utf8.Processor (protobuf-lite; not on the class path): checks and decodes UTF-8. A partial
// state is 0 when every sequence is whole, -1 when one is malformed, and otherwise the bytes of an unfinished sequence
// at the end, packed as Utf8.partialState packs them.
package apps.bkgonline;

import java.nio.ByteBuffer;

public abstract class Utf8Processor {
    /** Checks bytes[index, limit), after the partial state of the bytes before it. */
    public abstract int processPartial(int state, byte[] bytes, int index, int limit);

    /** Decodes size bytes from index; malformed or unfinished UTF-8 throws. */
    public abstract String decodeBytes(byte[] bytes, int index, int size) throws DecodeException;

    public final boolean isValidRange(byte[] bytes, int index, int limit) {
        return processPartial(0, bytes, index, limit) == 0;
    }

    public static String decodeBuffer(ByteBuffer buffer, int index, int size) throws DecodeException {
        byte[] bytes = new byte[size];
        ByteBuffer view = buffer.duplicate();
        view.position(index);
        view.get(bytes);
        return Utf8.processor.decodeBytes(bytes, 0, size);
    }
}
