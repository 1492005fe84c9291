package apps.bkgonline;

/** Looks up values by name. */
public interface ValueLookup {
  /** Returns the value for the given name. */
  Object getValue(String field);
}
