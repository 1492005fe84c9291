// Stand-in for Guava's Optional, whose constructor is package-private: a value that may be absent.
package apps.bkgonline;

public abstract class Optional<T> {
    public abstract boolean isPresent();

    public abstract T get();
}
