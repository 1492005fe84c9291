package apps.bkgonline;

/**
 * One shared instance; the class adds no members, so all behavior comes from AdListener.
 */
public final class NoOpAdListener2 implements AdListener {
    public static final NoOpAdListener2 INSTANCE = new NoOpAdListener2();
}
