/*
 * Stand-in for the Amazon in-app purchasing SDK, version 1 (a billing service that is not rebuilt
 * here). Only the members that com.g5e.amzn.KDStore calls. It answers unpaid; see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public final class Offset {

    public static final Offset BEGINNING = new Offset(0);

    final int position;

    Offset(int position) {
        this.position = position;
    }
}
