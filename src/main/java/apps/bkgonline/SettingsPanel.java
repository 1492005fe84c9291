package apps.bkgonline;

/** The settings tab, told by the home screen when a skip-ad credit was spent. */
public interface SettingsPanel {
    void refresh();
}
