/*
 * Bridges a native store handle to a pluggable purchase backend. The static create looks up the
 * backend class through KDNativeContext. The constructor builds a shared wait dialog, reads
 * optional JSON config from manifest metadata, and creates the backend with an inner Context that
 * exposes the activity, config and dialogs and reports results to native code through
 * kdStoreEndPurchase. Purchase and restore requests first offer the package's .unlock product to
 * the backend's unlock path and use the ordinary path when that declines.
 */
package com.g5e;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Window;

import org.json.JSONException;
import org.json.JSONObject;

public class KDNativeStore {

	public interface Provider {

		/**
		 * Native code receives these by ordinal through endPurchase, so PURCHASED is 0, CANCELED 1
		 * and REFUNDED 2; reordering the constants changes what native code sees.
		 */
		public enum PurchaseState {
			PURCHASED, CANCELED, REFUNDED;

			// Out-of-range indices fall back to CANCELED
			public static PurchaseState valueOf(int i_Index) {
				PurchaseState[] values = values();
				return i_Index >= 0 && i_Index < values.length ? values[i_Index]
						: CANCELED;
			}
		}

		public void beginPurchase(String i_ProductID);

		/**
		 * Returning true tells the store the unlock request was handled; false makes it fall back
		 * to beginPurchase or restorePurchases.
		 */
		public boolean beginUnlockPurchase(String i_ProductID,
				boolean i_IsRestore);

		public void restorePurchases();

		public void destroy();
	}

	public interface Context {

		Activity getActivity();

		JSONObject getConfig();

		ProgressDialog getProgressDialog();

		AlertDialog getAlertDialog(String i_Message);

		boolean endPurchase(String i_ProductID,
				Provider.PurchaseState i_State);
	}

	/**
	 * Stays null when the STORE_CONFIG metadata is absent or is not valid JSON, so backends must
	 * cope with a null config.
	 */
	protected JSONObject m_Config;

	protected ProgressDialog m_ProgressDialog;

	protected Activity m_Activity;

	protected int m_NativeHandle;

	protected Provider m_Provider;

	protected Context m_ProviderContext = new Context() {

		@Override
		public Activity getActivity() {
			return m_Activity;
		}

		@Override
		public JSONObject getConfig() {
			return m_Config;
		}

		@Override
		public ProgressDialog getProgressDialog() {
			return m_ProgressDialog;
		}

		@Override
		public AlertDialog getAlertDialog(String i_Message) {
			// The dialog is returned unshown with one OK button that dismisses it; the caller
			// decides when to show it.
			AlertDialog dlg = new AlertDialog.Builder(m_Activity).create();
			dlg.setMessage(i_Message);
			dlg.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface i_Dialog, int i_Id) {
							i_Dialog.dismiss();
						}
					});
			return dlg;
		}

		@Override
		public boolean endPurchase(String i_ProductID,
				Provider.PurchaseState i_State) {

			return kdStoreEndPurchase(m_NativeHandle, i_ProductID,
					i_State.ordinal());
		}
	};

	// /////////////////////////////////////////////////////////////////////////

	protected KDNativeStore(Activity i_Context, int i_NativeHandle,
			Class<Provider> i_Provider) throws Exception {
		m_Activity = i_Context;
		m_NativeHandle = i_NativeHandle;
		m_ProgressDialog = new ProgressDialog(m_Activity);
		m_ProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_ProgressDialog.setMessage(KDUtils
				.getString("STORE_PLEASE_WAIT"));

		System.out.println("[store] creating provider: " + i_Provider);

		// The metadata key is the package name plus .STORE_CONFIG, for example
		// com.example.game.STORE_CONFIG.
		String config = KDUtils.getMetaDataString(m_Activity,
				m_Activity.getPackageName() + ".STORE_CONFIG");
		if (config != null) {
			try {
				m_Config = new JSONObject(config);
				System.out.println("[store] found config: " + m_Config);
			} catch (JSONException e) {
				;
			}
		}

		// The backend class needs a public constructor taking exactly a Context; any failure here
		// propagates out and create turns it into a null store.
		m_Provider = i_Provider.getConstructor(Context.class).newInstance(
				m_ProviderContext);
	}

	// /////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("unchecked")
	public static KDNativeStore create(KDNativeContext i_Context,
			int i_NativeHandle, String i_AppKey) {
		KDNativeStore store = null;

		try {
			// Any Throwable from the lookup, cast or construction is printed and yields null,
			// which the static beginPurchase and restorePurchases wrappers accept.
			Class<Provider> provider = (Class<Provider>) i_Context
					.kdGetStoreClass("KDStore");
			store = new KDNativeStore(i_Context.m_Activity, i_NativeHandle,
					provider);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return store;
	}

	// /////////////////////////////////////////////////////////////////////////

	public void destroy() {
		try {
			m_Provider.destroy();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		m_Provider = null;
		// With the handle zeroed, endPurchase calls from a backend after destroy pass 0 to native
		// code.
		m_NativeHandle = 0;
		m_ProgressDialog.dismiss();
	}

	public void beginPurchase(String i_ProductID) {
		System.out.println("[store] BeginPurchase: " + i_ProductID);

		// Only the unlock product id can be claimed by the unlock path; for any other id, or when
		// the backend returns false or throws, the ordinary purchase runs.
		if (!beginUnlockPurchase(i_ProductID, false)) {
			try {
				m_Provider.beginPurchase(i_ProductID);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public static void beginPurchase(final KDNativeStore i_Store,
			final String i_ProductID) {
		if (i_Store != null) {
			i_Store.beginPurchase(i_ProductID);
		}
	}

	public void restorePurchases() {
		// Restore always probes the unlock product, e.g. com.example.game.unlock, with the restore
		// flag set before asking the backend to restore everything.
		if (!beginUnlockPurchase(m_Activity.getPackageName() + ".unlock",
				true)) {
			try {
				m_Provider.restorePurchases();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public static void restorePurchases(final KDNativeStore i_Store) {
		if (i_Store != null) {
			i_Store.restorePurchases();
		}
	}

	// /////////////////////////////////////////////////////////////////////////

	private boolean beginUnlockPurchase(String i_ProductID,
			boolean i_IsRestoring) {
		// The comparison is exact and case-sensitive, and a backend exception counts as false so
		// the caller falls back to the regular path.
		if (i_ProductID.equals(m_Activity.getPackageName() + ".unlock")) {
			try {
				return m_Provider.beginUnlockPurchase(i_ProductID,
						i_IsRestoring);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	// /////////////////////////////////////////////////////////////////////////

	static native boolean kdStoreEndPurchase(int i_NativeHandle,
			String i_ProductID, int i_State);
}
