/*
 * A checked exception whose message constructors pass the message to super and then reject an
 * empty one through Preconditions.checkNotEmpty. The deprecated no-argument constructor skips that
 * check.
 */
package apps.bkgonline;

import com.google.android.gms.common.internal.Preconditions;

public class NonEmptyMessageException extends Exception {
    @Deprecated
    public NonEmptyMessageException() {}

    public NonEmptyMessageException(String message) {
        super(message);
        Preconditions.checkNotEmpty(message, "Detail message must not be empty");
    }

    public NonEmptyMessageException(String message, Throwable cause) {
        super(message, cause);
        Preconditions.checkNotEmpty(message, "Detail message must not be empty");
    }
}
