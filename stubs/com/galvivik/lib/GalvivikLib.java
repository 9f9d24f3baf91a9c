package com.galvivik.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the maker's own library (not to be had here): the rate prompt and "more apps"
 * open a store page with an ACTION_VIEW intent, the quit prompt finishes the activity, and the
 * home ad, the cookies banner and the Amazon flag stay off.
 */
public class GalvivikLib {

    public static void initializeGalvivikLib(Context context, String trackingId, String fontName) {
    }

    public static void showRate(Activity activity, String appName, int icon) {
        openStore(activity, "market://details?id=" + activity.getPackageName());
    }

    public static void tryToShowRate(Activity activity, String appName, int icon) {
    }

    public static void launchMoreApps(Activity activity) {
        openStore(activity, "market://search?q=pub:Galvivik");
    }

    public static void showQuitApps(Activity activity) {
        activity.finish();
    }

    /**
     * No ad is shown, so the caller goes on at once.
     */
    public static boolean showHomeAd(Activity activity) {
        return false;
    }

    public static void showCookiesView(Activity activity) {
    }

    public static boolean isAmazonOn() {
        return false;
    }

    private static void openStore(Activity activity, String address) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
        } catch (ActivityNotFoundException e) {
            // No store on this device.
        }
    }
}
