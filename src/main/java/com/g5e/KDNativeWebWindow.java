/*
 * Embeds a WebView in an AbsoluteLayout for native code that addresses it by handle. Commands such
 * as kdLoadUrl, kdLoadHtml, kdGoBack and the indicator and scrolling switches are posted to the UI
 * thread through KDUtils.runOnUiThread. Page start, finish, error and URL-override events flow
 * back through the static kdHandle natives. The current URL and title are cached under the
 * window's own monitor for kdGetUrl and kdGetTitle, and kdRunScript blocks on m_ScriptResult until
 * a JavaScript prompt delivers the value. Popups requested by pages open in a SubWindow dialog.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.charset.Charset;

@SuppressLint("SetJavaScriptEnabled")
public class KDNativeWebWindow extends WebView implements
		KDActivity.ReadyToShowHint {

	/**
	 * Set only in onDraw once real drawing happens and cleared when destroy detaches the view;
	 * isReadyToShow depends on it.
	 */
	protected boolean m_IsRealized;
	/**
	 * Zero means draw normally, 1 means the next draw starts a hold, and any other value is the
	 * time in milliseconds when that hold began.
	 */
	protected long m_IsLPHackNeeded;

	protected int m_NativeHandle;
	protected String m_PageUrl;
	protected String m_PageTitle;
	/**
	 * A one-element array that is both the slot for the latest script result and the monitor
	 * kdRunScript waits on.
	 */
	protected String[] m_ScriptResult = new String[1];

	protected SubWindow m_SubWindow;
	protected ProgressBar m_LoadingIndicator;

	// /////////////////////////////////////////////////////////////////////////

	private final class LoadingIndicator extends ProgressBar {

		private LoadingIndicator(Context i_Context) {
			super(i_Context);
			setLayoutParams(new AbsoluteLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));
			setIndeterminate(true);
			setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onDetachedFromWindow() {
			// Calls the superclass directly so detaching skips the updateLayout and requestLayout
			// that the override would run.
			super.setVisibility(View.GONE);
			super.onDetachedFromWindow();
		}

		@Override
		protected void onSizeChanged(int i_W, int i_H, int i_OldW, int i_OldH) {
			super.onSizeChanged(i_W, i_H, i_OldW, i_OldH);
			updateLayout();
		}

		@Override
		public void setVisibility(int i_Visibility) {
			super.setVisibility(i_Visibility);
			updateLayout();
			requestLayout();
		}

		/**
		 * Centers the indicator in the parent's visible area by adding the parent's scroll offset,
		 * e.g. a 48x48 spinner in an 800x600 parent scrolled down 200 gets x 376 and y 476; the
		 * position applies on the next layout pass.
		 */
		private void updateLayout() {
			View parent = (View) getParent();
			if (parent != null) {
				AbsoluteLayout.LayoutParams myFrame = (AbsoluteLayout.LayoutParams) getLayoutParams();
				myFrame.x = (parent.getWidth() - getWidth()) / 2;
				myFrame.y = (parent.getHeight() - getHeight()) / 2;
				myFrame.x += parent.getScrollX();
				myFrame.y += parent.getScrollY();
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////

	private final class SubWindow extends Dialog {

		private WebView webView;

		public SubWindow(Context i_Context) {
			super(i_Context);
		}

		@Override
		protected void onCreate(Bundle i_SavedInstanceState) {
			setTitle("Loading...");

			final ProgressBar spinner = new ProgressBar(getContext());
			spinner.setIndeterminate(true);

			webView = new WebView(getContext()) {
				@Override
				public boolean onKeyDown(int i_KeyCode, KeyEvent i_Event) {
					boolean result;

					// Back walks the popup's history first and only closes the dialog when there
					// is nothing to go back to.
					if (i_KeyCode == KeyEvent.KEYCODE_BACK) {
						if (canGoBack()) {
							goBack();
						} else {
							dismiss();
						}
						result = true;
					} else {
						result = super.onKeyDown(i_KeyCode, i_Event);
					}

					return result;
				}
			};

			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

			@SuppressWarnings("deprecation")
			WebViewClient client = new WebViewClient() {

				@Override
				public void onPageStarted(WebView i_WebView, String i_Url,
						Bitmap i_Icon) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPageFinished(WebView i_WebView, String i_Url) {
					spinner.setVisibility(View.INVISIBLE);
				}
			};

			webView.setWebViewClient(client);

			webView.setWebChromeClient(new WebChromeClient() {
				public void onReceivedTitle(WebView i_WebView, String i_Title) {
					setTitle(i_Title);
				}
			});

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setDatabasePath(
					getContext().getDatabasePath("web").getParent());

			FrameLayout content = new FrameLayout(getContext());
			content.addView(webView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			content.addView(spinner, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			ViewGroup.LayoutParams params = KDUtils
					.getRecommendedPopupLayout(getContext());

			setContentView(content);
			super.onCreate(i_SavedInstanceState);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setLayout(params.width, params.height);

			// The close button is attached to the platform title bar found by android.R.id.title;
			// if a lookup or cast fails, the exception is printed and the dialog simply has no
			// close button.
			try {
				TextView titleView = (TextView) getWindow().findViewById(
						android.R.id.title);
				ViewGroup titleContainer = (ViewGroup) titleView.getParent()
						.getParent();
				int titleHeight = titleView.getLineHeight() * 2;
				titleView.setMinimumHeight(titleHeight);
				titleView.setHeight(titleHeight);

				ImageView crossImage = new ImageView(getContext());

				View.OnClickListener closeHandler = new View.OnClickListener() {
					@Override
					public void onClick(View i_View) {
						SubWindow.this.dismiss();
					}
				};
				crossImage.setOnClickListener(closeHandler);
				crossImage.setImageDrawable(KDUtils.createBitmap(getContext(),
						"close"));

				// Centers the icon in a square as tall as the title, e.g. a 20 px line height
				// gives a 40 px title and a 24 px icon then gets padding 8.
				int padding = (titleHeight - crossImage.getDrawable()
						.getIntrinsicWidth()) / 2;

				crossImage.setPadding(padding, padding, padding, padding);

				FrameLayout.LayoutParams crossParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);

				titleContainer.addView(crossImage, crossParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void dismiss() {
			super.dismiss();
			// The popup's WebView is destroyed together with the dialog.
			webView.destroy();
		}
	}

	// /////////////////////////////////////////////////////////////////////////

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public KDNativeWebWindow(Context i_Context, int i_NativeHandle) {
		super(i_Context);

		m_NativeHandle = i_NativeHandle;
		setLayoutParams(new AbsoluteLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// Software layers are forced only on API levels 11 through 15 inclusive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		WebViewClient client = new WebViewClient() {

			// Each page event updates the optional indicator, caches the URL under the window's
			// monitor for kdGetUrl and then notifies native code.
			public void onPageStarted(WebView i_WebView, String i_Url,
					Bitmap i_Icon) {
				if (m_LoadingIndicator != null) {
					m_LoadingIndicator.setVisibility(View.VISIBLE);
				}
				synchronized (KDNativeWebWindow.this) {
					m_PageUrl = i_Url;
				}
				kdHandlePageStarted(m_NativeHandle);
			}

			public void onPageFinished(WebView i_WebView, String i_Url) {
				if (m_LoadingIndicator != null) {
					m_LoadingIndicator.setVisibility(View.INVISIBLE);
				}
				synchronized (KDNativeWebWindow.this) {
					m_PageUrl = i_Url;
				}
				kdHandlePageFinished(m_NativeHandle);
			}

			public void onReceivedError(WebView i_WebView, int i_ErrorCode,
					String i_Description, String i_FailingUrl) {
				if (m_LoadingIndicator != null) {
					m_LoadingIndicator.setVisibility(View.INVISIBLE);
				}
				kdHandleReceivedError(m_NativeHandle);
			}

			public boolean shouldOverrideUrlLoading(WebView i_View, String i_Url) {
				// vnd. URLs are handed to an external activity. If none can open it, a vnd.youtube
				// URI is retried once as the mobile web watch page with the scheme-specific part
				// as the video parameter; that retry has an http scheme, so a second failure sets
				// uri to null and ends the loop.
				if (i_Url.startsWith("vnd.")) {
					Uri uri = Uri.parse(i_Url);
					while (uri != null) {
						try {
							getContext().startActivity(
									new Intent(Intent.ACTION_VIEW, uri));
							return true;
						} catch (Exception e) {
							e.printStackTrace();
							if (uri.getScheme().equals("vnd.youtube")) {
								uri = Uri
										.parse("http://m.youtube.com/watch?v="
												+ uri.getSchemeSpecificPart());
							} else {
								uri = null;
							}
						}
					}
				}
				return kdHandleUrlLoad(m_NativeHandle, i_Url);
			}
		};

		setWebViewClient(client);

		setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView i_View, int i_NewProgress) {
				if (m_LoadingIndicator != null) {
					m_LoadingIndicator.setProgress(i_NewProgress);
				}
			}

			public void onReceivedTitle(WebView i_View, String i_Title) {
				synchronized (KDNativeWebWindow.this) {
					m_PageTitle = i_Title;
				}
			}

			public boolean onCreateWindow(WebView i_View, boolean i_IsDialog,
					boolean i_IsUserGesture, Message i_ResultMsg) {
				// show must come first because the popup's WebView is only built in
				// SubWindow.onCreate. The tag lets onCloseWindow dismiss the right dialog, and the
				// transport message hands the new WebView back to the opener.
				SubWindow win = new SubWindow(getContext());
				win.show();
				win.webView.setTag(win);
				((WebView.WebViewTransport) i_ResultMsg.obj)
						.setWebView(win.webView);
				i_ResultMsg.sendToTarget();
				return true;
			}

			public void onCloseWindow(WebView i_Window) {
				if (i_Window.getTag() instanceof Dialog) {
					((Dialog) i_Window.getTag()).dismiss();
				}
			}

			public boolean onJsPrompt(WebView i_View, String i_Url,
					String i_Message, String i_DefaultValue,
					JsPromptResult i_Result) {
				// These two prompt messages are the return channel for kdRunScript; confirming
				// them resumes the page script without showing a dialog, and other prompts get
				// default handling.
				if ("KDWebWindow.onScriptResult".equals(i_Message)) {
					onScriptResult(i_DefaultValue);
					i_Result.confirm();
					return true;
				}
				if ("KDWebWindow.onScriptNull".equals(i_Message)) {
					onScriptResult(null);
					i_Result.confirm();
					return true;
				}
				return super.onJsPrompt(i_View, i_Url, i_Message,
						i_DefaultValue, i_Result);
			}
		});

		WebSettings settings = getSettings();
		settings.setDomStorageEnabled(true);
		settings.setDatabasePath(i_Context.getDatabasePath("web").getParent());
		settings.setJavaScriptEnabled(true);
		// Lets pages reach onCreateWindow and open SubWindow popups.
		settings.setSupportMultipleWindows(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// On tablet displays a device marker is inserted before the first closing parenthesis of
		// the user agent.
		if (KDUtils.isTabletDisplay(i_Context)) {
			settings.setUserAgentString(settings.getUserAgentString()
					.replaceFirst("\\)", " like Xoom\\)"));
		}

	}

	private void onScriptResult(String i_Result) {
		synchronized (m_ScriptResult) {
			// Stores the value and wakes kdRunScript; null is how script errors and null or
			// undefined results arrive.
			m_ScriptResult[0] = i_Result;
			m_ScriptResult.notifyAll();
		}
	}

	// /////////////////////////////////////////////////////////////////////////

	public boolean realize(final AbsoluteLayout i_Parent) {
		// Attaches only when not already attached, so repeated calls add nothing; the result is
		// always true and does not wait for the UI thread.
		KDUtils.runOnUiThread(new Runnable() {
			public void run() {
				if (getParent() == null) {
					i_Parent.addView(KDNativeWebWindow.this);
					requestFocus();
				}
			}
		});

		return true;
	}

	@Override
	public void destroy() {
		// The handle is zeroed at once so later page events report 0 to native code, while
		// detaching and WebView destruction happen later via KDUtils.asyncExec.
		m_NativeHandle = 0;
		KDUtils.asyncExec(new Runnable() {
			public void run() {
				if (getParent() != null) {
					((ViewGroup) getParent())
							.removeView(KDNativeWebWindow.this);
					m_IsRealized = false;
				}
				KDNativeWebWindow.super.destroy();
			}
		});
	}

	public boolean setLoadingIndicatorEnabled(final boolean i_Value) {
		KDUtils.runOnUiThread(new Runnable() {
			public void run() {
				if (i_Value) {
					// The indicator is a child of this WebView and exists at most once; disabling
					// removes and drops it, so enabling again builds a fresh one.
					if (m_LoadingIndicator == null) {
						m_LoadingIndicator = new LoadingIndicator(getContext());
						addView(m_LoadingIndicator);
					}
				} else {
					if (m_LoadingIndicator != null) {
						removeView(m_LoadingIndicator);
						m_LoadingIndicator = null;
					}
				}
			}
		});

		return i_Value;
	}

	public boolean setScrollingEnabled(final boolean i_Value) {
		KDUtils.runOnUiThread(new Runnable() {
			public void run() {
				setHorizontalScrollBarEnabled(i_Value);
				setVerticalScrollBarEnabled(i_Value);
			}
		});

		return i_Value;
	}

	public boolean frameChanged(int i_X, int i_Y, int i_Width, int i_Height) {
		boolean result;

		// The layout params change on the calling thread and only the relayout is posted. Returns
		// true when the frame already matches, false when it changed.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
		if (i_X != lp.x || i_Y != lp.y || i_Width != lp.width
				|| i_Height != lp.height) {
			lp.x = i_X;
			lp.y = i_Y;
			lp.width = i_Width;
			lp.height = i_Height;
			KDUtils.runOnUiThread(new Runnable() {
				public void run() {
					requestLayout();
				}
			});
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	public static void flushCache(final Context i_Context) {
		KDUtils.runOnUiThread(new Runnable() {
			public void run() {
				// A temporary WebView is enough to clear the shared cache, including disk files
				// since true is passed.
				WebView web = new WebView(i_Context);
				web.clearCache(true);
				web.destroy();
			}
		});
	}

	public void kdLoadHtml(String i_Html) {
		// Base64 keeps characters such as '#' and '%' in the HTML from being read as URL syntax by
		// loadData. The bytes are UTF-8, and the MIME type says so.
		final String htmlData = Base64.encodeToString(i_Html.getBytes(Charset.forName("UTF-8")),
				Base64.DEFAULT);

		KDUtils.runOnUiThread(new Runnable() {
			public void run() {
				if (m_LoadingIndicator != null) {
					m_LoadingIndicator.setVisibility(View.VISIBLE);
				}
				loadData(htmlData, "text/html; charset=utf-8", "base64");
			}
		});
	}

	public String kdRunScript(String i_Script) throws InterruptedException {

		StringBuilder script = new StringBuilder();
		// The script's eval result goes to prompt: null or undefined, which both match == null,
		// send onScriptNull, anything else sends onScriptResult with the value as the default
		// text, and a thrown error is logged and sent as onScriptNull. For example 1+1 returns the
		// string 2.
		script.append("javascript:try{");
		script.append("(function(r){prompt(r==null?'KDWebWindow.onScriptNull':'KDWebWindow.onScriptResult',r);})(eval('");
		// Backslashes, line breaks and single quotes are escaped so the script fits inside the
		// eval('...') literal and reaches eval unchanged.
		script.append(i_Script.replace("\\", "\\\\").replace("\n", "\\n")
				.replace("\r", "\\r").replace("'", "\\'"));
		script.append("'));}catch(e){");
		script.append("console.log(e);");
		script.append("prompt('KDWebWindow.onScriptNull');");
		script.append("}");

		// The lock is taken before loading so the result cannot arrive before the wait starts, and
		// wait releases it for onScriptResult; after 2000 ms with no result the cleared slot makes
		// the call return null.
		synchronized (m_ScriptResult) {
			m_ScriptResult[0] = null;

			kdLoadUrl(script.toString());
			m_ScriptResult.wait(2000);
		}

		return m_ScriptResult[0];
	}

	public void kdLoadUrl(final String i_Url) {
		KDUtils.runOnUiThread(new Runnable() {
			public void run() {
				if (m_LoadingIndicator != null) {
					m_LoadingIndicator.setVisibility(View.VISIBLE);
				}
				if (i_Url != null) {
					// A URL ending in xpromo/main.html loaded before the first real draw arms the
					// one-second drawing hold in onDraw; any other URL disarms it, and a null URL
					// leaves the flag as it is.
					m_IsLPHackNeeded = (!m_IsRealized && i_Url
							.endsWith("xpromo/main.html")) ? 1 : 0;
				}
				loadUrl(i_Url);
			}
		});
	}

	public synchronized String kdGetUrl() {
		return m_PageUrl;
	}

	public synchronized String kdGetTitle() {
		return m_PageTitle;
	}

	public void kdGoBack() {
		KDUtils.runOnUiThread(new Runnable() {
			public void run() {
				goBack();
			}
		});
	}

	public void kdGoForward() {
		KDUtils.runOnUiThread(new Runnable() {
			public void run() {
				goForward();
			}
		});
	}

	@Override
	protected void onDraw(Canvas i_Canvas) {
		// While armed, drawing is skipped and the view keeps invalidating itself until 1000 ms
		// after the first held frame; then the flag resets and normal drawing resumes, setting
		// m_IsRealized.
		if (m_IsLPHackNeeded != 0) {
			if (m_IsLPHackNeeded == 1) {
				m_IsLPHackNeeded = System.currentTimeMillis();
			}

			if ((System.currentTimeMillis() - m_IsLPHackNeeded) < 1000) {
				invalidate();
				return;
			} else {
				m_IsLPHackNeeded = 0;
			}
		}

		m_IsRealized = true;
		super.onDraw(i_Canvas);
	}

	@Override
	public boolean isReadyToShow() {
		// Ready only after a real draw, with the view shown and no layout pending, so a window in
		// its drawing hold or mid-layout reports not ready.
		return !isLayoutRequested() && this.isShown() && m_IsRealized;
	}

	static native void kdHandlePageStarted(int i_NativeHandle);

	static native void kdHandlePageFinished(int i_NativeHandle);

	static native void kdHandleReceivedError(int i_NativeHandle);

	/**
	 * The result becomes shouldOverrideUrlLoading's, so true stops the WebView from loading the
	 * URL itself.
	 */
	static native boolean kdHandleUrlLoad(int i_NativeHandle, String i_Url);
}
