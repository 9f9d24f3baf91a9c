/*
 * Walks the user through four slides about the extras pack, then sells the pack through Google
 * Play Billing. onCreate builds the BillingClient and connects it. Once setup finishes,
 * queryPurchases looks for an owned MenuActivity.GET_XTRAS_SKU purchase and records it in the
 * default shared preferences. The buy button on the last slide, and the back key, call getXtras,
 * which shows the wait overlay, fetches the SKU details and launches the purchase flow. A
 * PURCHASED result sets pref_get_xtras and pref_remove_ads and finishes with RESULT_OK so
 * MenuActivity can react.
 */
package com.galvivik.keepcalm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galvivik.keepcalm.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class InfoExtraActivity extends FragmentActivity implements PurchasesUpdatedListener {
    public static final String TAG = "InfoActivity";
    private static final int RC_REQUEST = 10011;
    /**
     * Created in setupBilling and connected in startConnection. Every query, purchase launch and
     * consume in this class goes through this one client, so setupBilling must run before any of
     * them.
     */
    BillingClient billingClient;
    /**
     * Index of the next slide: 0 loads dialog_xtras2, 1 dialog_xtras3, 2 dialog_xtras4 and 3 the
     * finish layout. It stays at 3 because the next button is hidden there, and a higher value
     * would match no case.
     */
    int slide = 0;
    /**
     * Wait overlay shown while the purchase starts. It is looked up in onCreate, so setWaitScreen
     * must not run before that.
     */
    private View lyWaitGetScans;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_extras);
        final Button btnXtraNext = (Button) findViewById(R.id.btnXtraNext);
        final FrameLayout frame_xtras = (FrameLayout) findViewById(R.id.frame_xtras);
        lyWaitGetScans = findViewById(R.id.lyWaitGetScans);
        // The client is built before connecting because startConnection calls into billingClient.
        setupBilling();
        startConnection();
        btnXtraNext.setOnClickListener(new View.OnClickListener() {
            View child;

            @Override
            public void onClick(View v) {
                switch (slide) {
                    case 0:
                        child = getLayoutInflater().inflate(R.layout.dialog_xtras2, null);
                        // Clearing the frame first keeps exactly one slide visible; each click
                        // replaces the previous child instead of stacking on it.
                        frame_xtras.removeAllViews();
                        frame_xtras.addView(child);
                        slide++;
                        break;
                    case 1:
                        child = getLayoutInflater().inflate(R.layout.dialog_xtras3, null);
                        frame_xtras.removeAllViews();
                        frame_xtras.addView(child);
                        slide++;
                        break;
                    case 2:
                        child = getLayoutInflater().inflate(R.layout.dialog_xtras4, null);
                        frame_xtras.removeAllViews();
                        frame_xtras.addView(child);
                        slide++;
                        break;
                    case 3:
                        child = getLayoutInflater().inflate(R.layout.dialog_xtra_finish, null);
                        frame_xtras.removeAllViews();
                        frame_xtras.addView(child);
                        // The buy button lives in the inflated finish layout, so it is found
                        // through child rather than through the activity.
                        Button btnGetXtra = (Button) child.findViewById(R.id.btnGetXtras);
                        // Hiding the next button ends the sequence. slide is not advanced here
                        // because no further click can reach the switch.
                        btnXtraNext.setVisibility(View.GONE);
                        btnGetXtra.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An IllegalStateException thrown while starting the purchase is
                                // only logged, and the activity stays on the finish slide.
                                try {
                                    getXtras();
                                } catch (IllegalStateException ise) {
                                    Log.e("InfoExtraActivity", "EXTRAS NOT GOT");
                                }
                            }
                        });
                        break;
                }
            }
        });
    }

    private void setupBilling() {
        // Builds the client with pending purchases enabled and a result listener. For OK results
        // the listener scans the list for a PURCHASED xtras item. On a match it stores both flags,
        // consumes the purchase if the test switch is on, hides the overlay and finishes with
        // RESULT_OK. A cancel or any other code finishes with no result set.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        // An OK result with a null list fails this test. It is not USER_CANCELED
                        // either, so it falls to the final else and just finishes.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            for (Purchase purchase : list) {
                                if (purchase.getSku().equals(MenuActivity.GET_XTRAS_SKU)
                                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    // Both flags are written because owning the extras also turns
                                    // ads off. MenuActivity reads pref_remove_ads from the same
                                    // default preferences.
                                    sp.edit().putBoolean("pref_get_xtras", true).apply();
                                    sp.edit().putBoolean("pref_remove_ads", true).apply();
                                    // Consuming lets the same item be bought again. It happens
                                    // only when Utils.CONSUME_INAPP_TEST is set; otherwise the
                                    // purchase stays owned.
                                    if (Utils.CONSUME_INAPP_TEST) {
                                        consumePurchase(purchase);
                                    }
                                    setWaitScreen(false);
                                    // MenuActivity.onActivityResult checks for RESULT_OK on
                                    // RC_GET_XTRAS and then shows its congratulations dialog.
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            // A cancelled purchase closes the screen without setResult, so
                            // MenuActivity receives no RESULT_OK.
                            finish();
                        } else {
                            // Handle any other error codes.
                            finish();
                        }
                    }
                }).build();
    }

    private void startConnection() {
        // Purchases are checked only after setup finishes, because the client cannot answer before
        // it is connected.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }


    /**
     * Asks Play for the details of the single in-app SKU MenuActivity.GET_XTRAS_SKU, because the
     * purchase flow needs a SkuDetails object and not just the id. If at least one detail comes
     * back, the first one launches the flow for this activity. With an empty list nothing is
     * launched.
     */
    private void querySkuDetails() {
        ArrayList<String> skuList = new ArrayList<>(1);
        skuList.add(MenuActivity.GET_XTRAS_SKU);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList.size() > 0) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetailsList.get(0))
                                            .build();
                                    billingClient.launchBillingFlow(InfoExtraActivity.this, flowParams);
                                }
                            }).start();
                        }
                    }
                });
    }

    /**
     * Runs on a new thread because BillingClient.queryPurchases answers synchronously. A PURCHASED
     * xtras item found here restores both preference flags, so an earlier purchase unlocks the
     * extras again. The test consume is posted to the UI thread.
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
     * Consumes the purchase by its token. The result arrives asynchronously in the listener, and
     * on OK a toast is shown through runOnUiThread, since toasts need the main thread.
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
                                    Toast.makeText(InfoExtraActivity.this, "Cosumed", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                billingClient.consumeAsync(consumeParams, listener);
            }
        }).start();
    }

    /**
     * Shows the wait overlay before the SKU query so the user sees progress while the lookup and
     * the flow start. A successful purchase hides it again.
     */
    public void getXtras() {
        setWaitScreen(true);
        querySkuDetails();
    }

    void setWaitScreen(boolean set) {
        lyWaitGetScans.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the screen; it starts the purchase the same way the buy button does.
        getXtras();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : list) {
                if (purchase.getSku().equals(MenuActivity.GET_XTRAS_SKU)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    sp.edit().putBoolean("pref_get_xtras", true).apply();
                    sp.edit().putBoolean("pref_remove_ads", true).apply();
                    if (Utils.CONSUME_INAPP_TEST) {
                        consumePurchase(purchase);
                    }
                    setWaitScreen(false);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }

        } else {
            Toast.makeText(InfoExtraActivity.this, "Something went wrong :(", Toast.LENGTH_LONG).show();
            setWaitScreen(false);
            finish();
        }
    }

}
