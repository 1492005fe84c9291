/*
 * Names value kinds with defaults: numeric zeros, false, an empty String or ByteString, and null
 * for ENUM and MESSAGE.
 */
package apps.bkgonline;

public enum FieldType {
    INT(Integer.valueOf(0)),
    LONG(0L),
    FLOAT(Float.valueOf(0.0F)),
    DOUBLE(Double.valueOf(0.0)),
    BOOLEAN(Boolean.FALSE),
    STRING(""),
    BYTE_STRING(ByteString.EMPTY),
    ENUM((Object) null),
    MESSAGE((Object) null);

    public final Object defaultValue;

    private FieldType(Object obj) {
        this.defaultValue = obj;
    }
}
