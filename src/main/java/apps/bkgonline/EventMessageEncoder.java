/*
 * Serializes an EventMessage into bytes in this order: scheme id and value as null-terminated
 * strings, duration and id as 8-byte big-endian longs, then the raw message data. Each call resets
 * and refills the one buffer the instance holds.
 */
package apps.bkgonline;

import com.google.android.exoplayer2.metadata.emsg.EventMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class EventMessageEncoder {
  public final ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
  public final DataOutputStream dataStream = new DataOutputStream(buffer);

  public static void writeNullTerminated(final DataOutputStream out, final String text) throws IOException {
    // writeBytes keeps only the low byte of each char, so each character becomes one byte.
    out.writeBytes(text);
    out.writeByte(0);
  }

  public final byte[] serialize(final EventMessage payload) {
    buffer.reset();

    try {
      writeNullTerminated(dataStream, payload.schemeIdUri);
      // A null value is written as just the terminator.
      writeNullTerminated(dataStream, payload.value != null ? payload.value : "");
      dataStream.writeLong(payload.durationMs);
      dataStream.writeLong(payload.id);
      dataStream.write(payload.messageData);

      dataStream.flush();
      return buffer.toByteArray();
    } catch (IOException exception) {
      throw new RuntimeException(exception);
    }
  }
}
