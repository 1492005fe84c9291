// Stand-in for the Phenotype flag loader's guarded call (not served): runs a block, and when the caller's identity is
// refused, runs it once more under the app's own identity.
package apps.bkgonline;

import android.os.Binder;

public final class SafeCall {
    public interface Block {
        Object run();
    }

    public static Object run(Block block) {
        try {
            return block.run();
        } catch (SecurityException e) {
            long identity = Binder.clearCallingIdentity();
            try {
                return block.run();
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        }
    }
}
