package com.galvivik.keepcalm;

import static com.galvivik.keepcalm.TestSupport.click;
import static com.galvivik.keepcalm.TestSupport.dialog;
import static com.galvivik.keepcalm.TestSupport.nextStarted;
import static com.galvivik.keepcalm.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.galvivik.lib.AdsSelector;
import com.galvivik.lib.consent.ConsentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void startsTheMenuWithAdsAndBilling() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.lyExtrasToGet).getVisibility());
        // The ads were set up with the preference that removes them.
        assertFalse(AdsSelector.getInstance().isAdsRemove(menu));
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putBoolean("pref_remove_ads", true).apply();
        assertTrue(AdsSelector.getInstance().isAdsRemove(menu));
    }

    @Test
    public void storedExtrasHideTheOffers() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_get_xtras", true).apply();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals(View.GONE, menu.findViewById(R.id.lyExtrasToGet).getVisibility());
    }

    @Test
    public void newPosterOpensTheEditor() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        click(menu.getWindow().getDecorView(), R.id.btnNewPoster);
        assertEquals(PosterActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
    }

    @Test
    public void rateAndMoreAppsOpenTheStore() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        click(menu.getWindow().getDecorView(), R.id.lyMenuRateShare);
        Intent rate = nextStarted(menu);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.galvivik.keepcalm", rate.getDataString());
        click(menu.getWindow().getDecorView(), R.id.lyMenuMoreApps);
        Intent moreApps = nextStarted(menu);
        assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
        assertTrue(moreApps.getDataString().startsWith("market://search"));
    }

    @Test
    public void printInfoShowsThreeSlidesThenCloses() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        click(menu.getWindow().getDecorView(), R.id.lyMenuPrintTShirt);
        assertEquals(InfoPrintActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
        click(menu.getWindow().getDecorView(), R.id.btnMenuPrintTShirt);
        Intent info = nextStarted(menu);
        assertEquals(InfoPrintActivity.class.getName(), info.getComponent().getClassName());

        InfoPrintActivity print = Robolectric.buildActivity(InfoPrintActivity.class, info).setup().get();
        FrameLayout frame = print.findViewById(R.id.frame_xtras);
        for (int slide = 0; slide < 3; slide++) {
            click(print.getWindow().getDecorView(), R.id.btnXtraNext);
            assertEquals(1, frame.getChildCount());
            assertFalse(print.isFinishing());
        }
        click(print.getWindow().getDecorView(), R.id.btnXtraNext);
        assertTrue(print.isFinishing());
    }

    private static InfoExtraActivity extrasAtLastSlide(Intent intent) {
        InfoExtraActivity extras = Robolectric.buildActivity(InfoExtraActivity.class, intent).setup().get();
        for (int slide = 0; slide < 4; slide++) {
            click(extras.getWindow().getDecorView(), R.id.btnXtraNext);
        }
        assertEquals(View.GONE, extras.findViewById(R.id.btnXtraNext).getVisibility());
        return extras;
    }

    @Test
    public void extrasUnpaidCloseTheScreen() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        click(menu.getWindow().getDecorView(), R.id.lyMenuXtraPack);
        Intent intent = nextStarted(menu);
        assertEquals(InfoExtraActivity.class.getName(), intent.getComponent().getClassName());

        InfoExtraActivity extras = extrasAtLastSlide(intent);
        click(extras.getWindow().getDecorView(), R.id.btnGetXtras);
        waitUntil(extras::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(extras).getResultCode());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(extras).getBoolean("pref_get_xtras", false));
    }

    @Test
    public void extrasPurchaseIsStoredAndCongratulated() throws Exception {
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = controller.get();
        click(menu.getWindow().getDecorView(), R.id.lyMenuXtraPack);
        Intent intent = nextStarted(menu);
        InfoExtraActivity extras = extrasAtLastSlide(intent);

        // The store's answer to a paid purchase, built by the test: the billing stand-in sells nothing.
        Field field = BillingClient.class.getDeclaredField("purchasesUpdatedListener");
        field.setAccessible(true);
        PurchasesUpdatedListener store = (PurchasesUpdatedListener) field.get(extras.billingClient);
        Purchase paid = new Purchase("{\"productId\":\"xtras\",\"purchaseState\":1,\"purchaseToken\":\"t1\"}", "signature");
        store.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(paid));

        assertTrue(extras.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(extras).getResultCode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(extras).getBoolean("pref_get_xtras", false));

        controller.pause();
        shadowOf(menu).receiveResult(intent, Activity.RESULT_OK, null);
        controller.resume();
        assertNotNull(dialog(menu, "get_pro_dialog_fragment"));
        assertEquals(View.GONE, menu.findViewById(R.id.lyExtrasToGet).getVisibility());
    }

    @Test
    public void removeAdsDialogLeadsToTheExtras() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        click(menu.getWindow().getDecorView(), R.id.lyMenuRemoveAds_);
        click(dialog(menu, "removeAdsDialog_fragment"), R.id.btnRemoveAds);
        assertEquals(InfoExtraActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
    }

    @Test
    public void policyOnlyOnEuDevices() {
        Locale.setDefault(Locale.US);
        MenuActivity us = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals(View.GONE, us.findViewById(R.id.btnPolicy).getVisibility());

        Locale.setDefault(Locale.GERMANY);
        MenuActivity de = Robolectric.buildActivity(MenuActivity.class).setup().get();
        click(de.getWindow().getDecorView(), R.id.btnPolicy);
        assertEquals(ConsentActivity.class.getName(), nextStarted(de).getComponent().getClassName());
    }

    @Test
    public void backQuits() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }
}
