/*
 * Stand-in for the Amazon in-app purchasing SDK, version 1 (a billing service that is not rebuilt
 * here). Only the members that com.g5e.amzn.KDStore calls. It answers unpaid; see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final PurchaseUpdatesRequestStatus status;
    private final Set<Receipt> receipts;

    PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts) {
        this.status = status;
        this.receipts = receipts;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    /** All receipts come in one response. */
    public boolean isMore() {
        return false;
    }

    public Offset getOffset() {
        return Offset.BEGINNING;
    }
}
