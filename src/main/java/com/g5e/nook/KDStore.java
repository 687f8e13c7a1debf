/*
 * Handles unlock requests by reading the app's own version name: a name ending in .nook opens a
 * store link from manifest metadata, and one ending in .nook.full reports the product as purchased
 * through the context, while the other provider calls do nothing.
 */
package com.g5e.nook;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.g5e.KDNativeStore;
import com.g5e.KDUtils;

public class KDStore implements KDNativeStore.Provider {

    final static String TAG = "nook_apps";

    private final KDNativeStore.Context context;

    public KDStore(KDNativeStore.Context ctx) {
        this.context = ctx;
    }
    public void destroy() { }

    public void beginPurchase(String productID) { }

    public boolean beginUnlockPurchase(String productID, boolean isRestore) {
        String pkgName = context.getActivity().getPackageName();
        String version;

        try {
            PackageInfo pkgInfo = context.getActivity().getPackageManager().getPackageInfo(pkgName, 0);
            version = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be looked up, the package name itself is tested for the
            // suffixes.
            version = pkgName;
        }

        // A name ending in .nook.full doesn't end in .nook, so full builds fall through to the
        // next test; a restore opens no page but still returns true.
        if (version.endsWith(".nook")) {
            if (!isRestore) {
                String storeLink = KDUtils.getMetaDataString(context.getActivity(), context.getActivity().getPackageName() + ".full.STORE_LINK");

                Log.i(TAG, "[store] " + storeLink);
                context.getActivity().startActivity(KDUtils.intentForURL(storeLink));
            }
            return true;
        } else if (version.endsWith(".nook.full")) {
            // purchased version
            context.endPurchase(productID, PurchaseState.PURCHASED);
            return true;
        }
        // Any other version name, such as 1.0, reports the unlock as not handled.
        return false;
    }

    public void restorePurchases() { }
}
