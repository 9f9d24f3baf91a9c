package com.galvivik.lib;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stand-in for the maker's ad selector (the ad networks are not to be had here): banners and
 * interstitials show nothing, and a readied rewarded video counts as watched at once.
 */
public class AdsSelector {

    public interface OnInitCompleteListener {
        void onInitCompleteListener();
    }

    public interface RewardedListener {
        void onRewardedNotReady();

        void onRewardUser();

        void onCloseVideoRewarded();
    }

    private static AdsSelector instance;
    private String removeAdsPrefKey;
    private boolean rewardedReady;
    private long lastAdShownTime;

    public static synchronized AdsSelector getInstance() {
        if (instance == null) {
            instance = new AdsSelector();
        }
        return instance;
    }

    /**
     * Keeps the preference key that tells whether the ads are removed, and reports the init done.
     */
    public void initAdmob(Activity activity, String removeAdsPrefKey, String bannerId, OnInitCompleteListener listener) {
        this.removeAdsPrefKey = removeAdsPrefKey;
        if (listener != null) {
            listener.onInitCompleteListener();
        }
    }

    public boolean isAdsRemove(Context context) {
        return removeAdsPrefKey != null
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(removeAdsPrefKey, false);
    }

    public void showBanner(Activity activity) {
    }

    public void resumeBanner(Activity activity) {
    }

    public void destroyBanner(Activity activity) {
    }

    /**
     * @param onClosed run when an interstitial closes; none is ever shown here
     */
    public void setInterstitial(Activity activity, String adUnitId, Runnable onClosed) {
    }

    public void showInterstitial(Activity activity, int impressions) {
    }

    public void setRewardedVideo(Activity activity, RewardedListener listener, String adUnitId) {
        rewardedReady = true;
    }

    /**
     * "Plays" the readied video at once: the user is rewarded, then the video closes.
     */
    public void showRewarded(Activity activity, RewardedListener listener) {
        if (!rewardedReady) {
            listener.onRewardedNotReady();
            return;
        }
        rewardedReady = false;
        listener.onRewardUser();
        listener.onCloseVideoRewarded();
    }

    public void setLastAdShownTime(Context context) {
        lastAdShownTime = System.currentTimeMillis();
    }
}
