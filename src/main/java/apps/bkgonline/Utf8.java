/*
 * Counts, encodes, validates and decodes UTF-8 for the app. Encoding and length counting run
 * directly over UTF-16 chars and throw Utf8IndexException on surrogates that do not form a pair.
 * Validation and decoding are forwarded to one shared processor created when the class loads,
 * except for buffers without a backing array, which use the static decodeBuffer. Partial-state
 * helpers pack the bytes of an unfinished sequence into one int, or return -1 when a byte is out
 * of range.
 */
package apps.bkgonline;

import java.nio.ByteBuffer;

/**
 * UTF-8 encoding, decoding and validation helpers.
 */
public final class Utf8 {

    /** Returns the appropriate partial state value for a 2-byte sequence. */
    public static int twoByteState(int second, int firstByte) {
        return twoByteErrorCheck(second, firstByte);
    }

    /** Returns the appropriate partial state value for a 3-byte sequence. */
    public static int threeByteState(int second, int firstByte, int secondByte) {
        return threeByteErrorCheck(second, firstByte, secondByte);
    }

    /**
     * Packs the lead byte into the low bits and the next byte shifted left by 8, XORed together;
     * -1 means either signed byte exceeded its bound.
     */
    public static int twoByteErrorCheck(int first, int second) {

        return (first <= -0x0c && second <= -0x41) ? (first ^ (second << 8)) : -1;
    }

    public static int threeByteErrorCheck(int first, int second, int third) {
        return (first <= -0x0c
                && second <= -0x41
                && third <= -0x41) ? (first ^ (second << 8) ^ (third << 16)) : -1;
    }


    /**
     * Assigned once in the static block below, and shared by every call that validates or decodes.
     */
    public static final Utf8Processor processor;

    static {

        if (RuntimeCheck.hasArrayAccess() && RuntimeCheck.hasBufferAccess()) {
            int baseOffset = RuntimeCheck.arrayBaseOffset;
        }
        processor = new DefaultUtf8Processor();

    }

    /**
     * Returns the partial state of the incomplete sequence that ends a range.
     */
    public static int partialState(
            byte[] bytes,
            int arrayOffset,
            int length) {
        // Takes the byte just before arrayOffset as the lead byte, so arrayOffset must be at least
        // 1. length minus arrayOffset gives how many bytes follow it: 0, 1 or 2. Any other count
        // throws AssertionError.
        int state = bytes[arrayOffset - 1];
        switch (length - arrayOffset) {
            case 0:
                return state > -0x0c ? -1 : state;
            case 1:
                return twoByteErrorCheck(state, bytes[arrayOffset]);
            case 2:
                return threeByteErrorCheck(state, bytes[arrayOffset], bytes[arrayOffset + 1]);
            default:
                throw new AssertionError();
        }
    }

    /**
     * Returns the number of bytes needed to encode a {@link CharSequence} as UTF-8.
     */
    public static int encodedLength(CharSequence sequence) {

        int utf16Length = sequence.length();
        int utf8Length = utf16Length;
        int i = 0;


        // Skips the leading ASCII run, where UTF-8 and UTF-16 lengths match one for one.
        while (i < utf16Length && sequence.charAt(i) < 0x80) {
            i++;
        }


        for (; i < utf16Length; i++) {
            char c = sequence.charAt(i);
            if (c < 0x800) {
                // (0x7f - c) >>> 31 is 1 exactly when c is above 0x7f, adding the second byte: for
                // "aé" the count goes from 2 to 3.
                utf8Length += ((0x7f - c) >>> 31);  // branch free!
            } else {
                int generalLength = 0;
                int length = sequence.length();
                for (; i < length; i++) {
                    char next = sequence.charAt(i);
                    if (next < 0x800) {
                        generalLength += (0x7f - next) >>> 31;  // branch free!
                    } else {
                        // Chars from 0x800 up add two bytes over their single UTF-16 unit. A
                        // surrogate pair adds two for the high half and skips the low half, so its
                        // two units become four bytes. A lone surrogate throws.
                        generalLength += 2;
                        if (Character.MIN_SURROGATE <= next && next <= Character.MAX_SURROGATE) {
                            // Check that we have a well-formed surrogate pair.
                            int cp = Character.codePointAt(sequence, i);
                            if (cp < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
                                throw new Utf8IndexException(i, length);
                            }
                            i++;
                        }
                    }
                }
                utf8Length += generalLength;
                break;
            }
        }

        // The total can only fall below the UTF-16 length if int addition wrapped, so the message
        // adds 2^32 back to report the real size.
        if (utf8Length < utf16Length) {

            throw new IllegalArgumentException("UTF-8 length does not fit in int: "
                    + (utf8Length + (1L << 32)));
        }
        return utf8Length;
    }

    /**
     * arr must be non-null, since arr.length is read before the processor is called.
     */
    public static boolean isValidBytes(byte[] arr) {
        return processor.isValidRange(arr, 0, arr.length);
    }

    public static int processPartial(
            int state,
            byte[] bytes,
            int arrayOffset,
            int length) {
        return processor.processPartial(state, bytes, arrayOffset, length);
    }

    public static boolean isValidRange(byte[] arr, int from, int size) {
        return processor.isValidRange(arr, from, size);
    }

    public static String decodeBytes(byte[] bytes, int arrayOffset, int length) throws DecodeException {
        return processor.decodeBytes(bytes, arrayOffset, length);
    }

    public static String decodeBuffer(ByteBuffer buffer, int arrayOffset, int length) throws DecodeException {
        // Heap buffers with a backing array are decoded in place, with the buffer's own array
        // offset added to the requested offset.
        if (buffer.hasArray()) {
            return processor.decodeBytes(buffer.array(), buffer.arrayOffset() + arrayOffset, length);
        } else
            return buffer.isDirect()
                    ? Utf8Processor.decodeBuffer(buffer, arrayOffset, length)
                    : Utf8Processor.decodeBuffer(buffer, arrayOffset, length);
    }

    /**
     * Encodes a {@link CharSequence} as UTF-8 into a byte array and returns the index after the last byte written.
     */
    public static int encodeInto(CharSequence in, byte[] out, int outIndex, int outLength) {

        final int inLength = in.length();
        final int outLimit = outIndex + outLength;
        int inIndex;

        // The ASCII fast path stops at the first non-ASCII char or when the output range is full.
        for (inIndex = 0; inIndex < inLength && (inIndex + outIndex)  < outLimit; inIndex++) {
            char c = in.charAt(inIndex);
            if (c < 0x80) {
                out[inIndex + outIndex] = (byte) c;
            } else {
                break;
            }
        }

        // Every char was ASCII and fitted, so exactly inLength bytes were written.
        if (inIndex == inLength) {
            return outIndex + inLength;
        }
        int newOutIndex = inIndex + outIndex;

        for (; inIndex < inLength; inIndex++) {
            char c = in.charAt(inIndex);
            if (c < 0x80 && newOutIndex < outLimit) {
                out[newOutIndex++] = (byte) c;

            } else if (c < 0x800 && newOutIndex <= outLimit - 2) {
                // Two-byte form: for é (0xE9), c >>> 6 is 3, giving lead byte 0xC3, and the low
                // six bits give 0xA9.
                out[newOutIndex++] = (byte) ((0xF << 6) | (c >>> 6));
                out[newOutIndex++] = (byte) (0x80 | (0x3F & c));
            } else if ((c < Character.MIN_SURROGATE || Character.MAX_SURROGATE < c)
                    && newOutIndex <= outLimit - 3) {
                // Three-byte form for any char from 0x800 up that is not a surrogate.
                out[newOutIndex++] = (byte) ((0xF << 5) | (c >>> 12));
                out[newOutIndex++] = (byte) (0x80 | (0x3F & (c >>> 6)));
                out[newOutIndex++] = (byte) (0x80 | (0x3F & c));

            } else if (newOutIndex <= outLimit - 4) {

                char low;
                // Four-byte form: c must be followed by its pairing low surrogate, which the
                // pre-increment consumes; a missing or mismatched partner throws
                // Utf8IndexException.
                if (inIndex + 1 == in.length()
                        || !Character.isSurrogatePair(c, (low = in.charAt(++inIndex)))) {
                    throw new Utf8IndexException(inIndex - 1, inLength);
                }
                int codePoint = Character.toCodePoint(c, low);
                out[newOutIndex++] = (byte) ((0xF << 4) | (codePoint >>> 18));
                out[newOutIndex++] = (byte) (0x80 | (0x3F & (codePoint >>> 12)));
                out[newOutIndex++] = (byte) (0x80 | (0x3F & (codePoint >>> 6)));
                out[newOutIndex++] = (byte) (0x80 | (0x3F & codePoint));
            } else {
                // Reached when the next form does not fit in the remaining output. An unpaired
                // surrogate is reported as Utf8IndexException before the out-of-space error.
                if ((
                        (Character.MIN_SURROGATE <= c && c <= Character.MAX_SURROGATE))
                        && (inIndex + 1 == in.length()
                        || !Character.isSurrogatePair(c, in.charAt(inIndex + 1)))) {

                    throw new Utf8IndexException(inIndex, inLength);
                }
                throw new ArrayIndexOutOfBoundsException(
                        "Failed writing " + c + " at index " + newOutIndex);
            }
        }

        return newOutIndex;

    }
}
