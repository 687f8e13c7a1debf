/*
 * Stand-in for the Amazon in-app purchasing SDK, version 1 (a billing service that is not rebuilt
 * here). Only the members that com.g5e.amzn.KDStore calls. It answers unpaid; see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {

    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

    private final String requestId;
    private final Receipt receipt;
    private final PurchaseRequestStatus status;

    PurchaseResponse(String requestId, Receipt receipt, PurchaseRequestStatus status) {
        this.requestId = requestId;
        this.receipt = receipt;
        this.status = status;
    }

    public String getRequestId() {
        return requestId;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }
}
