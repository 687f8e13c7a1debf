/*
 * Tests KDNativeWebWindow, a WebView that the engine drives through kd* methods and that reports
 * page events back with its handle. The window lives in the context's overlay layout. The test
 * drives the WebView's clients through ShadowWebView to stand in for real page activity.
 * kdRunScript returns its result through a JavaScript prompt, so the test runs it on another
 * thread while pumping the main looper.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import libmain.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class KDNativeWebWindowTest {

    private final KDActivity activity = Robolectric.buildActivity(KDActivity.class).setup().get();
    private final KDNativeContext context = new KDNativeContext(activity);
    /**
     * Created with handle 5, which appears as the first argument of the engine callbacks.
     */
    private final KDNativeWebWindow web = context.kdCreateWebWindow(5);
    private final ShadowWebView shadow = shadowOf((WebView) web);
    private final AbsoluteLayout overlay = context.kdGetMainLayout();

    @Test
    public void loadsPagesAndReportsTheirEventsToTheEngine() {
        // realize adds the view to the overlay, which attaches the overlay as well.
        assertTrue(web.realize(overlay));
        assertSame(overlay, web.getParent());
        assertTrue(overlay.isShown());
        web.kdLoadUrl("http://example.com/");
        assertEquals("http://example.com/", shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onPageStarted(web, "http://example.com/", null);
        shadow.getWebViewClient().onPageFinished(web, "http://example.com/");
        shadow.getWebChromeClient().onReceivedTitle(web, "Example");
        assertEquals("http://example.com/", web.kdGetUrl());
        assertEquals("Example", web.kdGetTitle());
        // Only the first two calls are checked, because the chrome client may report more.
        assertEquals(Arrays.asList("kdHandlePageStarted(5)", "kdHandlePageFinished(5)"), Engine.calls().subList(0, 2));

        web.kdLoadHtml("<p>#1 100% Café</p>");
        // HTML is sent as base64 data with UTF-8 declared, so '#', '%' and non-ASCII characters
        // come through unchanged.
        assertEquals("<p>#1 100% Café</p>", new String(Base64.decode(shadow.getLastLoadData().data, 0), StandardCharsets.UTF_8));
        assertEquals("text/html; charset=utf-8", shadow.getLastLoadData().mimeType);
        assertEquals("base64", shadow.getLastLoadData().encoding);
        shadow.pushEntryToHistory("http://example.com/1");
        shadow.pushEntryToHistory("http://example.com/2");
        web.kdGoBack();
        web.kdGoForward();
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());
        web.setLoadingIndicatorEnabled(true);
        // The loading indicator is a child view of the window, added when enabled and removed when
        // disabled.
        assertEquals(1, web.getChildCount());
        web.setLoadingIndicatorEnabled(false);
        assertEquals(0, web.getChildCount());
        web.setScrollingEnabled(false);
        assertFalse(web.isVerticalScrollBarEnabled());
        context.kdWebWindowFlushCache();

        web.destroy();
        // Events that arrive after destroy report handle 0. Removing the last child also detaches
        // the overlay.
        shadow.getWebViewClient().onPageFinished(web, "http://example.com/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("kdHandlePageFinished(0)", Engine.calls().get(Engine.calls().size() - 1));
        assertNull(web.getParent());
        assertNull(overlay.getParent());
    }

    @Test
    public void frameChangedTellsWhetherTheFrameAlreadyMatched() {
        // The call returns true when the frame already matches. Here 0, 0 with MATCH_PARENT is the
        // starting frame. A new frame returns false and is applied (width 300), and repeating that
        // frame returns true.
        assertTrue(web.frameChanged(0, 0, AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT));
        assertFalse(web.frameChanged(10, 20, 300, 200));
        assertEquals(300, web.getLayoutParams().width);
        assertTrue(web.frameChanged(10, 20, 300, 200));
    }

    @Test
    public void vndLinksOpenAnActivityAndOthersGoToTheEngine() {
        WebViewClient client = shadow.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "vnd.youtube:abc"));
        assertEquals("vnd.youtube:abc", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, "http://example.com/next"));
        assertEquals(Arrays.asList("kdHandleUrlLoad(5, http://example.com/next)"), Engine.calls("kdHandleUrlLoad"));
    }

    @Test
    public void scriptResultComesBackThroughPrompt() throws Exception {
        // kdRunScript blocks until the result arrives, so it runs on its own thread while this
        // loop idles the main looper until the script URL is loaded.
        FutureTask<String> script = new FutureTask<String>(() -> web.kdRunScript("document.title // a\\b\r\n+ 'x'"));
        new Thread(script).start();
        while (shadow.getLastLoadedUrl() == null) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The script goes inside eval('...') with backslashes doubled, CR and LF written as \r and
        // \n, and single quotes escaped.
        assertTrue(shadow.getLastLoadedUrl().contains("eval('document.title // a\\\\b\\r\\n+ \\'x\\'')"));
        JsPromptResult result = new JsPromptResult(done -> { });
        // A prompt whose message is "KDWebWindow.onScriptResult" is consumed by the window and
        // hands its value to the waiting kdRunScript.
        assertTrue(shadow.getWebChromeClient().onJsPrompt(web, "", "KDWebWindow.onScriptResult", "Examplex", result));
        assertEquals("Examplex", script.get());
    }

    @Test
    public void popupWindowsOpenAndClose() {
        WebChromeClient chrome = shadow.getWebChromeClient();
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // onCreateWindow shows a dialog holding a new WebView, tagged with that dialog, and
        // onCloseWindow dismisses it.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertSame(popup, transport.getWebView().getTag());
        chrome.onCloseWindow(transport.getWebView());
        assertFalse(popup.isShowing());
        // The "close" image made for the popup's context is 48 wide.
        assertEquals(48, KDUtils.createBitmap(popup.getContext(), "close").getIntrinsicWidth());
    }
}
