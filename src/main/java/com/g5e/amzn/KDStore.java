/*
 * Connects the in-app purchasing library to KDNativeStore. The constructor registers a broadcast
 * receiver for the library's notify intent and registers this object as the purchasing observer.
 * Purchase and restore calls start asynchronous requests through PurchasingManager, and the
 * observer callbacks turn the results into PurchaseState values that are reported through
 * context.endPurchase. The request-id map is filled by beginPurchase and read by
 * onPurchaseResponse. destroy unregisters the receiver from the same activity.
 */
package com.g5e.amzn;

import android.content.IntentFilter;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.ResponseReceiver;
import com.g5e.KDNativeStore;
import com.g5e.KDUtils;

import java.util.HashMap;
import java.util.Map;

public class KDStore extends BasePurchasingObserver implements KDNativeStore.Provider {

	final static String TAG = "amazon_appstore";
	
	protected boolean isSandboxMode;
	
	final ResponseReceiver m_ResponseReceiver;
	/**
	 * Maps each request id returned by initiatePurchaseRequest to the product it was made for.
	 * Entries are only ever added, in beginPurchase.
	 */
	final Map<String, String> m_RequestIdToProductIdMap;
	private final KDNativeStore.Context context;
	
	public KDStore(KDNativeStore.Context context) {
		super(context.getActivity());
		
		m_ResponseReceiver = new ResponseReceiver();
		m_RequestIdToProductIdMap = new HashMap<String, String>();
		
		this.context = context;
		
		IntentFilter filter = new IntentFilter("com.amazon.inapp.purchasing.NOTIFY");
		context.getActivity().registerReceiver(m_ResponseReceiver, filter);
		
		PurchasingManager.registerObserver(this);
	}
	
	@Override
	public void destroy() {
		context.getActivity().unregisterReceiver(m_ResponseReceiver);
	}
	
	@Override
	public void beginPurchase(String productID) {
		// The returned id is the key onPurchaseResponse uses to find the product when a response
		// carries no receipt.
		String requestId = PurchasingManager.initiatePurchaseRequest(productID);
		m_RequestIdToProductIdMap.put(requestId, productID);
	}

	@Override
	public boolean beginUnlockPurchase(String productID, boolean isRestore) {
		// The unlock is granted only when the package name ends in ".amzn.full". A package such as
		// "x.amzn.full" reports PURCHASED at once and returns true; any other package returns
		// false and reports nothing. isRestore is not read.
		if (context.getActivity().getPackageName().endsWith(".amzn.full")) {
			context.endPurchase(productID, PurchaseState.PURCHASED);
			return true;
		}
		return false;
	}
	
	@Override
	public void restorePurchases() {
		// The dialog stays up across every page of updates and is dismissed in
		// onPurchaseUpdatesResponse once no page is left.
		context.getProgressDialog().show();
		
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}
	
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		PurchaseState state;
		// SUCCESSFUL and ALREADY_ENTITLED both count as purchased. Every other status is reported
		// as CANCELED.
		switch(purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
			case ALREADY_ENTITLED:
				state = PurchaseState.PURCHASED;
				break;
			default:
				state = PurchaseState.CANCELED;
				break;
		}

		String productId;
		// The receipt's SKU is used first, then the id recorded by beginPurchase. If neither
		// yields a product, the response is dropped without any report.
		if(purchaseResponse.getReceipt() != null)
			productId = purchaseResponse.getReceipt().getSku();
		else
			productId = m_RequestIdToProductIdMap.get(purchaseResponse.getRequestId());
		
		if(productId != null)
			onPurchaseStateChange(state, productId);
	}
	
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		// A failed page still falls through to the paging check below, so the progress dialog is
		// dismissed even after the alert.
		if(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL == purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
			for(Receipt receipt : purchaseUpdatesResponse.getReceipts())
				onPurchaseStateChange(PurchaseState.PURCHASED, receipt.getSku());
		} else
			context.getAlertDialog(KDUtils.getString("STORE_PURCHASE_UNABLE")).show();

		// Each further page is requested from the offset the previous response returned, so
		// receipts are walked in order until isMore is false.
		if(purchaseUpdatesResponse.isMore())
			PurchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdatesResponse.getOffset());
		else
			context.getProgressDialog().dismiss();
	}
	
	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		this.isSandboxMode = isSandboxMode;
		
		if (isSandboxMode) {
			Log.i(TAG, "[store] sandbox mode");
		}
	}

	/**
	 * A false result from endPurchase is logged only for PURCHASED; a refused CANCELED is ignored.
	 */
	private void onPurchaseStateChange(KDNativeStore.Provider.PurchaseState state, String itemId) {
		boolean result = context.endPurchase(itemId, state);
		
		if (state == PurchaseState.PURCHASED && result == false)
			Log.e(TAG, "[store] can't deliver product: " + itemId);
	}
	
}
