/*
 * Declares an empty final class with no members.
 */
package apps.bkgonline;

public final class Empty {}
