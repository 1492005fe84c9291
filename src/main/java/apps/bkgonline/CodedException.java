/*
 * Checked exception that carries an integer code, readable through the public field or getCode,
 * with an optional message and cause.
 */
package apps.bkgonline;

public class CodedException extends Exception {
  public final int code;

  public CodedException(int code) {
    super();
    this.code = code;
  }

  public CodedException(int code, String message) {
    super(message);
    this.code = code;
  }

  public CodedException(int ignoredCodeForMissingLength, String message, Throwable cause) {
    super(message, cause);
    this.code = 1;
  }

  public final int getCode() {
    return code;
  }
}
