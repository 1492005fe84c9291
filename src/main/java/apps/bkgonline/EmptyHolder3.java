/*
 * A final class with no members beyond its default constructor.
 */
package apps.bkgonline;

public final class EmptyHolder3 {}
