package apps.bkgonline;

import com.google.android.gms.internal.ads.zzacf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class AdRequestSerializer {
  public final ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
  public final DataOutputStream dataStream = new DataOutputStream(buffer);

  public static void writeNullTerminated(final DataOutputStream out, final String text) throws IOException {
    out.writeBytes(text);
    out.writeByte(0);
  }

  public final byte[] serialize(final zzacf payload) {
    buffer.reset();

    try {
      writeNullTerminated(dataStream, payload.c);
      writeNullTerminated(dataStream, payload.d != null ? payload.d : "");
      dataStream.writeLong(payload.e);
      dataStream.writeLong(payload.f);
      dataStream.write(payload.g);

      dataStream.flush();
      return buffer.toByteArray();
    } catch (IOException exception) {
      throw new RuntimeException(exception);
    }
  }
}
