/*
 * Stand-in for the Amazon in-app purchasing SDK, version 1 (a billing service that is not rebuilt
 * here). Only the members that com.g5e.amzn.KDStore calls. It answers unpaid; see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver {

    final Context context;

    public BasePurchasingObserver(Context context) {
        this.context = context;
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
