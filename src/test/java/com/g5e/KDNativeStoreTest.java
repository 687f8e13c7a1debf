/*
 * Tests KDNativeStore, whose purchase provider is picked from the package name: ".amzn" builds get
 * the Amazon provider and ".nook" builds get the Nook one. Results reach the engine as
 * kdStoreEndPurchase calls with status 0 for bought and 1 for not bought. Amazon responses arrive
 * through the main looper, so tests idle it before checking. Full builds report an unlock at once,
 * without waiting for the looper.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.ResponseReceiver;

import libmain.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KDNativeStoreTest {

    /** An activity of the build whose package name the test chooses, as the store builds have. */
    public static class StoreActivity extends KDActivity {
        /**
         * Static, so store() sets it before the activity is built, and each later store() call
         * overwrites it.
         */
        static String packageName;

        @Override
        public String getPackageName() {
            return packageName;
        }
    }

    private StoreActivity activity;

    private KDNativeStore store(String packageName) {
        StoreActivity.packageName = packageName;
        activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // Handle 7 is the first argument of the purchase callbacks.
        return new KDNativeContext(activity).kdCreateStore(7, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetStore() {
        // PurchasingManager keeps static state, so it is cleared after each test.
        PurchasingManager.reset();
    }

    @Test
    public void providerComesFromThePackageName() {
        assertTrue(store("com.g5e.mastersofmystery1.amzn").m_Provider instanceof com.g5e.amzn.KDStore);
        assertTrue(store("com.g5e.mastersofmystery1.nook").m_Provider instanceof com.g5e.nook.KDStore);
        KDNativeStore none = store("com.g5e.mastersofmystery1");
        assertNull(none);
        // The static forms accept a null store without throwing.
        KDNativeStore.beginPurchase(none, "gems");
        KDNativeStore.restorePurchases(none);
    }

    @Test
    public void amazonPurchaseIsCanceledUnlessBought() {
        KDNativeStore store = store("com.g5e.mastersofmystery1.amzn");
        store.beginPurchase("gems");
        // Nothing is reported until the main looper runs. The first purchase then reports 1, and
        // the purchase made after setBought reports 0.
        assertTrue(Engine.calls().isEmpty());
        idle();
        PurchasingManager.setBought("gems");
        store.beginPurchase("gems");
        idle();
        assertEquals(Arrays.asList("kdStoreEndPurchase(7, gems, 1)", "kdStoreEndPurchase(7, gems, 0)"), Engine.calls());
    }

    @Test
    public void amazonRestoreReportsEachReceiptOrShowsWhyItFailed() {
        KDNativeStore store = store("com.g5e.mastersofmystery1.amzn");
        PurchasingManager.setBought("gems");
        PurchasingManager.setBought("chapter2");
        store.restorePurchases();
        // The progress dialog stays up until the restore responses are handled on the main looper.
        assertTrue(store.m_ProgressDialog.isShowing());
        idle();
        assertFalse(store.m_ProgressDialog.isShowing());
        assertEquals(Arrays.asList("kdStoreEndPurchase(7, gems, 0)", "kdStoreEndPurchase(7, chapter2, 0)"), Engine.calls());

        // With the service unavailable, the restore reports no purchases and shows an error dialog
        // instead.
        PurchasingManager.setServiceAvailable(false);
        store.restorePurchases();
        idle();
        assertEquals(2, Engine.calls().size());
        assertEquals("Unable to complete the purchase. Please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void fullAmazonVersionUnlocksAtOnce() {
        // In a ".full" build, the unlock product is reported bought at once, before any idle.
        store("com.g5e.mastersofmystery1.amzn.full").beginPurchase("com.g5e.mastersofmystery1.amzn.full.unlock");
        assertEquals(Arrays.asList("kdStoreEndPurchase(7, com.g5e.mastersofmystery1.amzn.full.unlock, 0)"), Engine.calls());
    }

    @Test
    public void nookUnlockOpensTheStoreOrReportsTheFullVersion() {
        PackageInfo nook = new PackageInfo();
        nook.packageName = "com.g5e.mastersofmystery1.nook";
        nook.versionName = "1.0.nook";
        nook.applicationInfo = new android.content.pm.ApplicationInfo();
        nook.applicationInfo.packageName = nook.packageName;
        nook.applicationInfo.metaData = new Bundle();
        // The full version's store link is read from meta-data keyed by the package name plus
        // ".full.STORE_LINK".
        nook.applicationInfo.metaData.putString(nook.packageName + ".full.STORE_LINK", "http://store.example/full");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(nook);
        store(nook.packageName).beginPurchase(nook.packageName + ".unlock");
        // The unlock opens that link and reports nothing to the engine.
        assertEquals("http://store.example/full", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(Engine.calls().isEmpty());

        store("com.g5e.mastersofmystery1.nook.full").beginPurchase("com.g5e.mastersofmystery1.nook.full.unlock");
        assertEquals(Arrays.asList("kdStoreEndPurchase(7, com.g5e.mastersofmystery1.nook.full.unlock, 0)"), Engine.calls());
    }

    @Test
    public void destroyedStoreHearsNothingAndReportsHandleZero() {
        KDNativeStore store = store("com.g5e.mastersofmystery1.amzn.full");
        // A reference to the provider is kept, so it can still be called after the store is
        // destroyed.
        KDNativeStore.Provider provider = store.m_Provider;
        store.beginPurchase("gems");
        store.destroy();
        // After destroy, no ResponseReceiver is left registered. The pending purchase response
        // never reaches the engine, and direct provider calls report handle 0.
        for (ShadowApplication.Wrapper receiver : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.getBroadcastReceiver() instanceof ResponseReceiver);
        }
        idle();
        assertTrue(Engine.calls().isEmpty());
        provider.beginUnlockPurchase("unlock", false);
        assertEquals(Arrays.asList("kdStoreEndPurchase(0, unlock, 0)"), Engine.calls());
    }
}
