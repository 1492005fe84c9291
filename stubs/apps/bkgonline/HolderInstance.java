// Stand-in for the unidentified library type whose one shared instance Holder hands out. No member of it is called.
package apps.bkgonline;

public final class HolderInstance {
}
