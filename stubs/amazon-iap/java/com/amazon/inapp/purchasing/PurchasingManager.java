/*
 * Stand-in for the Amazon in-app purchasing SDK, version 1 (a billing service that is not rebuilt
 * here). Only the members that com.g5e.amzn.KDStore calls. It answers unpaid; see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers each request later, on the main thread: it keeps the response and broadcasts
 * NOTIFY_ACTION, and the app's registered ResponseReceiver hands it to the observer. Nothing is
 * bought unless a test has called setBought: a purchase fails and a restore lists no receipts.
 */
public final class PurchasingManager {

    static final String NOTIFY_ACTION = "com.amazon.inapp.purchasing.NOTIFY";
    static final String EXTRA_REQUEST_ID = "requestId";
    private static final String SDK_AVAILABLE = "sdkAvailable";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicLong NEXT_REQUEST = new AtomicLong(1);
    private static final Set<String> BOUGHT = new LinkedHashSet<String>();
    private static final Map<String, Object> PENDING = new HashMap<String, Object>();
    private static boolean serviceAvailable = true;
    private static BasePurchasingObserver observer;

    private PurchasingManager() {
    }

    public static synchronized void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        answer(SDK_AVAILABLE, Boolean.TRUE);
    }

    public static synchronized String initiatePurchaseRequest(String sku) {
        String requestId = newRequestId();
        PurchaseResponse.PurchaseRequestStatus status;
        if (!serviceAvailable) {
            status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        } else if (BOUGHT.contains(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
        } else {
            // Unpaid: nothing here takes a payment.
            status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        }
        Receipt receipt = status == PurchaseResponse.PurchaseRequestStatus.FAILED ? null : new Receipt(sku);
        answer(requestId, new PurchaseResponse(requestId, receipt, status));
        return requestId;
    }

    public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
        String requestId = newRequestId();
        Set<Receipt> receipts = new LinkedHashSet<Receipt>();
        if (serviceAvailable) {
            for (String sku : BOUGHT) {
                receipts.add(new Receipt(sku));
            }
        }
        answer(requestId, new PurchaseUpdatesResponse(serviceAvailable
                ? PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL
                : PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED, receipts));
        return requestId;
    }

    /** For tests only: the product counts as bought from now on. */
    public static synchronized void setBought(String sku) {
        BOUGHT.add(sku);
    }

    /** For tests only: while false, every request fails, as when the store can't be reached. */
    public static synchronized void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    /** For tests only: nothing bought, the service reachable, no observer and no answer pending. */
    public static synchronized void reset() {
        BOUGHT.clear();
        PENDING.clear();
        serviceAvailable = true;
        observer = null;
    }

    private static String newRequestId() {
        return "request-" + NEXT_REQUEST.getAndIncrement();
    }

    private static void answer(final String requestId, Object response) {
        PENDING.put(requestId, response);
        final BasePurchasingObserver to = observer;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                to.context.sendBroadcast(new Intent(NOTIFY_ACTION).putExtra(EXTRA_REQUEST_ID, requestId));
            }
        });
    }

    static void deliver(String requestId) {
        Object response;
        BasePurchasingObserver to;
        synchronized (PurchasingManager.class) {
            response = PENDING.remove(requestId);
            to = observer;
        }
        if (to == null || response == null) {
            return;
        }
        if (response instanceof PurchaseResponse) {
            to.onPurchaseResponse((PurchaseResponse) response);
        } else if (response instanceof PurchaseUpdatesResponse) {
            to.onPurchaseUpdatesResponse((PurchaseUpdatesResponse) response);
        } else {
            to.onSdkAvailable((Boolean) response);
        }
    }
}
