/*
 * Hands out one shared HolderInstance, created when the class loads.
 */
package apps.bkgonline;

public final class Holder {

  public static HolderInstance getInstance() {
    return INSTANCE;
  }

  public static final HolderInstance INSTANCE = new HolderInstance();
}
