/*
 * One shared instance made on first use; the setup methods drop their arguments.
 */
package ads.manager;

import android.app.Activity;

import com.contact.utilAdsLock.AdCallback;

/**
 * Stand-in for the ad SDK wrapper: loads and shows no ads, and every wait completes at once.
 */
public class AdsManager {
    private static AdsManager instance;

    public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    public void attach(Activity activity) {
    }

    public void setTestMode(boolean testMode) {
    }

    public void setAdIds(String appId, String bannerId, String interstitialId, String rewardId, String nativeId) {
    }

    public void loadAds() {
    }

    /**
     * Reads nothing remote and calls back at once.
     */
    public void fetchRemoteConfig(int xmlRes, AdCallback callback) {
        callback.onComplete();
    }

    /**
     * Shows nothing and calls back at once.
     */
    public void showInterstitial(Activity activity, AdCallback callback) {
        callback.onComplete();
    }
}
