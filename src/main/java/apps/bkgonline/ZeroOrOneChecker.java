/*
 * A shared, stateless predicate that accepts only the ints 0 and 1 and rejects every other value.
 */
package apps.bkgonline;

import java.util.function.IntPredicate;

public final class ZeroOrOneChecker implements IntPredicate {
    public static final IntPredicate INSTANCE = new ZeroOrOneChecker();

    @Override
    public final boolean test(int value) {
        return value == 0 || value == 1;
    }
}
