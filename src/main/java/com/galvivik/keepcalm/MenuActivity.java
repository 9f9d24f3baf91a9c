/*
 * Main menu screen that wires up the menu entries, the banner ads and the extras purchase state.
 * onCreate records the launch time and initialises ads keyed on pref_remove_ads. Through setViews
 * it also connects a BillingClient, whose setup starts a background check for an owned xtras
 * purchase; a match sets the flags and hides the buy entries. The extras and remove-ads entries
 * open InfoExtraActivity for result. A RESULT_OK return sets xtrasGot, which the following
 * onResume turns into a one-time CongratsDialog.
 */
package com.galvivik.keepcalm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.galvivik.keepcalm.dialogs.CongratsDialog;
import com.galvivik.keepcalm.dialogs.RemoveAdsDialog;
import com.galvivik.keepcalm.listeners.RemoveAdsDialogListener;
import com.galvivik.keepcalm.utils.Utils;
import com.galvivik.lib.AdsSelector;
import com.galvivik.lib.GalvivikLib;
import com.galvivik.lib.consent.ConsentActivity;

import java.util.List;

public class MenuActivity extends FragmentActivity implements View.OnClickListener {
    public final static String TAG = "MenuActivity";
    public final static String MENU_FRAGMENT = "MenuFragment";
    public static final int RC_GET_XTRAS = 10003;
    /**
     * Product id of the extras pack. InfoExtraActivity also reads it from here, so both screens
     * match purchases against the same value.
     */
    public static String GET_XTRAS_SKU = "xtras";
    BillingClient billingClient;
    /**
     * Set by onActivityResult after a successful extras purchase and cleared by onResume when the
     * congratulations dialog is shown, so the dialog appears once per purchase.
     */
    private boolean xtrasGot = false;

    private void setupBilling() {
        // The builder requires a purchase listener, but here its branches take no action.
        // Purchases are made in InfoExtraActivity and restored by queryPurchases.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            for (Purchase purchase : list) {

                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

                        } else {
                        }
                    }
                }).build();
    }

    private void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Owned purchases are checked only once the connection is set up.
                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Runs off the main thread because queryPurchases answers synchronously. When a PURCHASED
     * xtras item is found, both flags are stored first. The view changes and the banner call are
     * then posted with runOnUiThread, because views may only be touched on the main thread.
     */
    private void queryPurchases() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (final Purchase purchase : purchasesResult.getPurchasesList()) {
                        if (purchase.getSku().equals(MenuActivity.GET_XTRAS_SKU)
                                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            sp.edit().putBoolean("pref_get_xtras", true).apply();
                            sp.edit().putBoolean("pref_remove_ads", true).apply();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Hides both buy entries so a user who owns the extras is not
                                    // offered them again.
                                    findViewById(R.id.lyMenuXtraPack).setVisibility(View.GONE);
                                    findViewById(R.id.lyMenuRemoveAds_).setVisibility(View.GONE);
                                    AdsSelector.getInstance().showBanner(MenuActivity.this);
                                    if (Utils.CONSUME_INAPP_TEST) {
                                        consumePurchase(purchase);
                                    }

                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }


    /**
     * Same consume step as in InfoExtraActivity: consumeAsync by token, with a toast on OK shown
     * through runOnUiThread.
     */
    private void consumePurchase(final Purchase purchase) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MenuActivity.this, "Cosumed", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                billingClient.consumeAsync(consumeParams, listener);
            }
        }).start();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Stores the launch time in milliseconds each time the menu is created.
        sp.edit().putLong("PREF_TIME_LAST_LAUNCH", System.currentTimeMillis()).apply();
        // With FORCE_PRO_MODE, the remove-ads flag is written before initAdmob is given that same
        // preference key.
        if (Utils.FORCE_PRO_MODE) {
            sp.edit().putBoolean("pref_remove_ads", true).apply();
        }
        // setViews must follow setContentView: it looks up the menu views and also starts billing,
        // whose callback later hides views by id.
        setViews();

        // Ads are initialised with the preference key name, and the banner is shown only after
        // initialisation completes.
        AdsSelector.getInstance().initAdmob(this, "pref_remove_ads", getString(R.string.admob_banner_id), new AdsSelector.OnInitCompleteListener() {
            @Override
            public void onInitCompleteListener() {
                AdsSelector.getInstance().showBanner(MenuActivity.this);
            }
        });

    }

    private void setViews() {
        findViewById(R.id.lyMenuRateShare).setOnClickListener(this);
        findViewById(R.id.lyMenuMoreApps).setOnClickListener(this);
        findViewById(R.id.lyMenuPrintTShirt).setOnClickListener(this);
        findViewById(R.id.btnMenuPrintTShirt).setOnClickListener(this);
        findViewById(R.id.lyMenuXtraPack).setOnClickListener(this);
        findViewById(R.id.lyMenuRemoveAds_).setOnClickListener(this);
        // The privacy policy button is wired only when ConsentActivity.isEu is true; otherwise it
        // is hidden.
        if (ConsentActivity.isEu(this)) {
            findViewById(R.id.btnPolicy).setOnClickListener(this);
        } else {
            findViewById(R.id.btnPolicy).setVisibility(View.GONE);
        }
        setupBilling();
        startConnection();
    }

    public void onClickRate(View v) {

        GalvivikLib.showRate(this, getString(R.string.app_name), R.drawable.ic_launcher);
    }


    public void onClickNewGame(View v) {
        // With ads on, the poster screen opens directly only when showHomeAd returns false. With
        // ads removed it always opens directly.
        if (!AdsSelector.getInstance().isAdsRemove(this)) {
            if (!GalvivikLib.showHomeAd(this)) {
                startActivity(new Intent(this, PosterActivity.class));
            }
        } else {
            startActivity(new Intent(this, PosterActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the library's quit screen; super.onBackPressed is not called.
        GalvivikLib.showQuitApps(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyMenuRateShare:
                onClickRate(v);
                break;
            case R.id.lyMenuMoreApps:
                GalvivikLib.launchMoreApps(this);
                break;
            case R.id.lyMenuPrintTShirt:
                startActivity(new Intent(this, InfoPrintActivity.class));
                break;
            case R.id.btnMenuPrintTShirt:
                startActivity(new Intent(this, InfoPrintActivity.class));
                break;
            case R.id.lyMenuRemoveAds_:
                // The remove-ads dialog appears only while pref_remove_ads is false; after that,
                // this entry does nothing.
                if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_remove_ads", false)) {
                    RemoveAdsDialog removeAdsDialog = new RemoveAdsDialog();
                    removeAdsDialog.setArguments(new RemoveAdsDialogListener() {
                        @Override
                        public void onClickClose() {
                            // Closing the dialog opens the extras purchase screen with the same
                            // request code as the extras entry, so both paths reach the
                            // congratulations check.
                            startActivityForResult(new Intent(MenuActivity.this, InfoExtraActivity.class), RC_GET_XTRAS);
                        }
                    });
                    removeAdsDialog.setCancelable(true);
                    removeAdsDialog.show(getSupportFragmentManager(), "removeAdsDialog_fragment");
                }
                break;
            case R.id.lyMenuXtraPack:
                startActivityForResult(new Intent(this, InfoExtraActivity.class), RC_GET_XTRAS);
                break;
            case R.id.btnPolicy:
                ConsentActivity.showConsentActivity(this, R.string.app_name, R.drawable.ic_launcher, true, Utils.FORCE_PRO_MODE);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        AdsSelector.getInstance().resumeBanner(this);
        GalvivikLib.showCookiesView(this);
        GalvivikLib.tryToShowRate(this, getString(R.string.app_name), R.drawable.ic_launcher);
        // Having ads removed or owning the extras hides the extras teaser. These checks only hide
        // the view and never show it again.
        if (Utils.isAdsRemove(this)) {
            findViewById(R.id.lyExtrasToGet).setVisibility(View.GONE);
        }
        if (Utils.hasExtras(this)) {
            findViewById(R.id.lyExtrasToGet).setVisibility(View.GONE);
        }
        if (xtrasGot) {
            // The flag is cleared before showing, so a later resume does not repeat the dialog.
            // setCancelable(false) blocks dismissal by back or by an outside touch.
            xtrasGot = false;
            CongratsDialog cd = new CongratsDialog();
            cd.setCancelable(false);
            cd.show(getSupportFragmentManager(), "get_pro_dialog_fragment");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the banner that initAdmob and showBanner set up for this activity.
        AdsSelector.getInstance().destroyBanner(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RC_GET_XTRAS with RESULT_OK counts. Android delivers onActivityResult before
        // onResume, so the flag is seen on the same return to the menu.
        if (requestCode == RC_GET_XTRAS) {
            if (resultCode == RESULT_OK) {
                xtrasGot = true;
            }
        }
    }
}
