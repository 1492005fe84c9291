/*
 * A final class with no members, so it holds no state.
 */
package apps.bkgonline;

public final class ReservedHolder {
}
