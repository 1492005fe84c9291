/*
 * Declares an empty final class with no fields or methods.
 */
package apps.bkgonline;

public final class Holder2 {
}
