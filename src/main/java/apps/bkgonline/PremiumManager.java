package apps.bkgonline;

/**
 * Premium (ad-free) state. The app holds no billing, so no user is premium; only a test's own call
 * to setPremiumUser changes that.
 */
public class PremiumManager {
    private static PremiumManager instance;
    private boolean premium = false;

    public static synchronized PremiumManager getInstance() {
        if (instance == null) instance = new PremiumManager();
        return instance;
    }

    public boolean isPremiumUser(BannerAdActivity activity) {
        return premium;
    }

    public void setPremiumUser(boolean premium) {
        if (this.premium != premium) AdConfigManager.getInstance().setResetPremium(true);
        this.premium = premium;
    }
}
