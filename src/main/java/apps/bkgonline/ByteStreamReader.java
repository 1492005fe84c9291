package apps.bkgonline;

/**
 * Byte reader over a byte array. The constructor uses only buffer and ignores offset, len and the
 * other arguments.
 */
public final class ByteStreamReader extends AbstractByteReader {

  public final byte[] buffer;

  public int bufferPos;

  /**
   * Integer.MAX_VALUE means no limit. popLimit sets it to 0.
   */
  public int sizeLimit;

  public int totalRead;

  /** Clears the size limit, adds the current position to the total and returns the old limit. */
  public final int popLimit(int byteLimit) throws DecodeException {
    int oldLimit = sizeLimit;
    sizeLimit = 0;

    totalRead += bufferPos;
    if (totalRead > 0) {
      bufferPos = totalRead;
      totalRead -= totalRead;
    } else {
      bufferPos = 0;
    }
    return oldLimit;
  }

  public ByteStreamReader(
          byte[] buffer, int offset, int len, boolean bufferIsImmutable, ReaderOptions options) {
    super(null);
    this.buffer = buffer;
    sizeLimit = Integer.MAX_VALUE;
    totalRead = 0;
  }
}
