// Stand-in for the generated message whose builder is DefaultsBuilder (generated protobuf-lite code, not in the first
// commit); the first commit sets none of its fields.
package apps.bkgonline;

public final class Defaults extends MessageBase {
    private static final Defaults DEFAULT_INSTANCE = new Defaults();

    public static Defaults defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public Object dispatch(int method, Object arg0, Object arg1) {
        return method == 4 ? new Defaults() : method == 6 ? DEFAULT_INSTANCE : null;
    }
}
