// Stand-in for protobuf's Utf8.SafeProcessor (protobuf-lite; not on the class path): checks UTF-8 byte by byte, with no
// direct memory access, and decodes it with the JDK.
package apps.bkgonline;

import java.nio.charset.StandardCharsets;

public final class DefaultUtf8Processor extends Utf8Processor {
    @Override
    public int processPartial(int state, byte[] bytes, int index, int limit) {
        // The bytes that an earlier call held back, unpacked from the state.
        byte[] held = state == 0 ? new byte[0]
                : (state >> 8) == -1 ? new byte[] {(byte) state}
                : (state >> 16) == 0 ? new byte[] {(byte) state, (byte) ~(state >> 8)}
                : new byte[] {(byte) state, (byte) ~(state >> 8), (byte) (state >> 16)};
        byte[] all = new byte[held.length + limit - index];
        System.arraycopy(held, 0, all, 0, held.length);
        System.arraycopy(bytes, index, all, held.length, limit - index);
        int end = endOfWholeSequences(all);
        if (end < 0) {
            return -1;
        }
        return end == all.length ? 0 : Utf8.partialState(all, end + 1, all.length);
    }

    @Override
    public String decodeBytes(byte[] bytes, int index, int size) throws DecodeException {
        if (processPartial(0, bytes, index, index + size) != 0) {
            throw new DecodeException("Protocol message had invalid UTF-8.");
        }
        return new String(bytes, index, size, StandardCharsets.UTF_8);
    }

    /**
     * Returns the start of an unfinished sequence that ends the bytes, their length when every sequence is whole,
     * or -1 when a sequence is malformed: a stray continuation byte, an overlong form, a surrogate or a code point
     * past U+10FFFF.
     */
    private static int endOfWholeSequences(byte[] b) {
        int i = 0;
        while (i < b.length) {
            int lead = b[i];
            if (lead >= 0) {
                i++;
                continue;
            }
            int length = lead < (byte) 0xC2 ? 0
                    : lead < (byte) 0xE0 ? 2 : lead < (byte) 0xF0 ? 3 : lead < (byte) 0xF5 ? 4 : 0;
            if (length == 0) {
                return -1;
            }
            for (int k = 1; k < length; k++) {
                if (i + k == b.length) {
                    return i;
                }
                int next = b[i + k];
                int low = k == 1 && lead == (byte) 0xE0 ? (byte) 0xA0
                        : k == 1 && lead == (byte) 0xF0 ? (byte) 0x90 : (byte) 0x80;
                int high = k == 1 && lead == (byte) 0xED ? (byte) 0x9F
                        : k == 1 && lead == (byte) 0xF4 ? (byte) 0x8F : (byte) 0xBF;
                if (next < low || next > high) {
                    return -1;
                }
            }
            i += length;
        }
        return b.length;
    }
}
