package com.galvivik.lib.consent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the maker's consent screen: EU devices are told by the locale's country, and the
 * screen is a plain page that names the app.
 */
public class ConsentActivity extends Activity {
    private static final String EXTRA_APP_NAME = "appName";
    private static final List<String> EU_COUNTRIES = Arrays.asList("at", "be", "bg", "hr", "cy", "cz", "dk", "ee",
            "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si",
            "es", "se");

    public static boolean isEu(Context context) {
        return EU_COUNTRIES.contains(Locale.getDefault().getCountry().toLowerCase(Locale.ROOT));
    }

    public static void showConsentActivity(Activity activity, int appNameRes, int iconRes, boolean fromMenu, boolean proMode) {
        Intent intent = new Intent(activity, ConsentActivity.class);
        intent.putExtra(EXTRA_APP_NAME, activity.getString(appNameRes));
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(getIntent().getStringExtra(EXTRA_APP_NAME)
                + " keeps your posters on this device and sends a poster only when you order a print.");
        setContentView(text);
    }
}
