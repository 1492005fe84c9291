/*
 * Answers from call(), as a Boolean, whether the external storage state equals MEDIA_MOUNTED; a
 * shared INSTANCE is provided for reuse.
 */
package apps.bkgonline;

import android.os.Environment;

import java.util.concurrent.Callable;

/** Checks whether the external storage is mounted. */
public final class ExternalStorageChecker implements Callable {

  @Override
  public final Object call() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  public static final ExternalStorageChecker INSTANCE = new ExternalStorageChecker();
}
