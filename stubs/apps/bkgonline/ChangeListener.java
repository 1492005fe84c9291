// Stand-in for the change listener of the Phenotype flag loader (not served): told when cached values are dropped.
package apps.bkgonline;

public interface ChangeListener {
    void onChanged();
}
