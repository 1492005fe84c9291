package apps.bkgonline;

/**
 * Declares no members of its own; all behavior comes from BaseConfig.
 */
public final class BaseConfigHolder extends BaseConfig {}
