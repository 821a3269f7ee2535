/*
 * Checks the web page part of the plug-in by calling WebPageWrapper's static entry points as Unity
 * would. Each test then reads back the views, WebView shadow state, started intents and
 * UnityPlayer messages. Every test starts a fresh host Activity and keeps Unity's FrameLayout. The
 * plug-in's overlay is found as that frame's last child, and the WebView as the overlay's first
 * child. Every call from a test is followed by idling the main looper, so that any work posted to
 * it has run before the assertions.
 */
package net.ellanix.mylony.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import net.ellanix.mylony.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebPageWrapperTest {
    /**
     * The rect is given in fractions of the overlay: left 0.25, top 0.5, width 0.5, height 0.25,
     * so the expected right and bottom edges sit at 0.75. %s takes the user agent, and an empty
     * one is expected to keep the WebView's default.
     */
    private static final String RESET_WEB_PAGE = "{\"key\":\"ResetWebPage\",\"x\":0.25,\"y\":0.5,\"width\":0.5,\"height\":0.25,\"user-agent\":\"%s\"}";
    private Activity m_kActivity;
    private ViewGroup m_kUnityFrame;

    @Before
    public void SetUp() {
        m_kActivity = UnityHost.Start();
        // Start set a FrameLayout holding the SurfaceView as content, so this is Unity's frame.
        m_kUnityFrame = (ViewGroup) ((ViewGroup) m_kActivity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private RelativeLayout Overlay() {
        // The overlay is expected to be added after the SurfaceView, so it is the last child and
        // draws above it.
        return (RelativeLayout) m_kUnityFrame.getChildAt(m_kUnityFrame.getChildCount() - 1);
    }

    private void Send(String szName_, String szJson_) {
        WebPageWrapper.SendMessageToPlugin(szName_, szJson_);
        UnityHost.Idle();
    }

    /**
     * Initialize must run and settle before ResetWebPage, since the WebView only exists after the
     * reset.
     */
    private WebView Page(String szName_, String szUserAgent_) {
        WebPageWrapper.Initialize(szName_);
        UnityHost.Idle();
        Send(szName_, String.format(RESET_WEB_PAGE, szUserAgent_));
        return (WebView) Overlay().getChildAt(0);
    }

    private void AssertReceived(String szName_, String szJson_) {
        AssertReceived(szName_, "RecvMessageFromPlugin", szJson_);
    }

    private void AssertReceived(String szName_, String szMethod_, String szMessage_) {
        List<String> kReceived = UnityHost.Received();
        // Received lists every message, in order, as the formatted line UnityPlayer logs. The list
        // is used as the failure message, so a miss shows what did arrive.
        assertTrue(kReceived.toString(), kReceived.contains(UnityHost.Message(szName_, szMethod_, szMessage_)));
    }

    @Test
    public void InitializeAddsOverlayOverUnityViewAndAnswersResetWebInit() {
        WebPageWrapper.Initialize("init");
        UnityHost.Idle();
        // There are two children: the SurfaceView and the new overlay, which is expected to fill
        // the frame.
        assertEquals(2, m_kUnityFrame.getChildCount());
        assertEquals(m_kUnityFrame.getWidth(), Overlay().getWidth());
        assertEquals(m_kUnityFrame.getHeight(), Overlay().getHeight());
        AssertReceived("init", "{\"key\":\"ResetWebInit\"}");
    }

    @Test
    public void InitializeAgainReleasesOldPageAndEmptyNameIsIgnored() {
        WebView kOld = Page("again", "");
        RelativeLayout kOldOverlay = Overlay();
        // A second Initialize under the same name is expected to destroy the old WebView and
        // replace the overlay rather than add one. Its last two messages are expected to be
        // ResetWebExit, then ResetWebInit.
        WebPageWrapper.Initialize("again");
        UnityHost.Idle();
        assertTrue(shadowOf(kOld).wasDestroyCalled());
        assertNotSame(kOldOverlay, Overlay());
        assertEquals(2, m_kUnityFrame.getChildCount());
        List<String> kReceived = UnityHost.Received();
        assertEquals(UnityHost.Message("again", "RecvMessageFromPlugin", "{\"key\":\"ResetWebExit\"}"), kReceived.get(kReceived.size() - 2));
        assertEquals(UnityHost.Message("again", "RecvMessageFromPlugin", "{\"key\":\"ResetWebInit\"}"), kReceived.get(kReceived.size() - 1));

        // An empty name adds nothing and is only logged.
        WebPageWrapper.Initialize("");
        UnityHost.Idle();
        assertEquals(2, m_kUnityFrame.getChildCount());
        assertTrue(UnityHost.Logged("WebPageWrapper", "critical error: gameobject is zero"));
    }

    @Test
    public void ResetWebPageMakesWebViewAtRectWithItsSettings() {
        WebView kWebView = Page("page", "TestAgent/1.0");
        RelativeLayout.LayoutParams kParams = (RelativeLayout.LayoutParams) kWebView.getLayoutParams();
        // Each edge is truncated on its own and the size is their difference. With an overlay 1003
        // wide, left is (int) 250.75 = 250 and the right edge is (int) 752.25 = 752, so width is
        // 502, where truncating 0.5 * 1003 would give 501.
        assertEquals((int) (0.25 * Overlay().getWidth()), kParams.leftMargin);
        assertEquals((int) (0.5 * Overlay().getHeight()), kParams.topMargin);
        assertEquals((int) (0.75 * Overlay().getWidth()) - kParams.leftMargin, kParams.width);
        assertEquals((int) (0.75 * Overlay().getHeight()) - kParams.topMargin, kParams.height);
        assertEquals("TestAgent/1.0", kWebView.getSettings().getUserAgentString());
        // JavaScript is on, and a WebPageInterface is bound under the name Android for page
        // scripts to call.
        assertTrue(kWebView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(kWebView).getJavascriptInterface("Android") instanceof WebPageInterface);
        assertEquals(View.VISIBLE, kWebView.getVisibility());
        AssertReceived("page", "{\"key\":\"ResetWebDone\"}");

        // A fresh WebView's agent is the default that an empty user-agent field should leave in
        // place.
        String szOwnAgent = new WebView(m_kActivity).getSettings().getUserAgentString();
        assertEquals(szOwnAgent, Page("agent", "").getSettings().getUserAgentString());
    }

    @Test
    public void MessagesDriveTheWebView() {
        WebView kWebView = Page("drive", "");
        ShadowWebView kShadow = shadowOf(kWebView);
        Send("drive", "{\"key\":\"LoadUrl\",\"url\":\"https://example.org/\"}");
        assertEquals("https://example.org/", kShadow.getLastLoadedUrl());
        Send("drive", "{\"key\":\"LoadHtml\",\"url\":\"https://base.example/\",\"html\":\"<p>hi</p>\"}");
        assertEquals("https://base.example/", kShadow.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>hi</p>", kShadow.getLastLoadDataWithBaseURL().data);
        Send("drive", "{\"key\":\"EvaluateScript\",\"script\":\"go()\"}");
        assertEquals("go()", kShadow.getLastEvaluatedJavascript());
        // Two history entries give goBack and goForward somewhere to go; each message is expected
        // to make exactly one call.
        kShadow.pushEntryToHistory("https://example.org/");
        kShadow.pushEntryToHistory("https://example.org/next");
        Send("drive", "{\"key\":\"GoBack\"}");
        Send("drive", "{\"key\":\"GoForward\"}");
        assertEquals(1, kShadow.getGoBackInvocations());
        assertEquals(1, kShadow.getGoForwardInvocations());

        // Hiding is expected on both the overlay and the WebView. After showing again, isShown
        // checks the whole chain of parents up to the window.
        Send("drive", "{\"key\":\"SetVisible\",\"visible\":false}");
        assertEquals(View.INVISIBLE, Overlay().getVisibility());
        assertEquals(View.INVISIBLE, kWebView.getVisibility());
        Send("drive", "{\"key\":\"SetVisible\",\"visible\":true}");
        assertTrue(kWebView.isShown());

        Send("drive", "{\"key\":\"SetPause\",\"pause\":true}");
        assertTrue(kShadow.wasOnPauseCalled());
        Send("drive", "{\"key\":\"SetPause\",\"pause\":false}");
        assertTrue(kShadow.wasOnResumeCalled());

        // Full width and half height: left 0, width equal to the overlay's width, and height
        // truncated from half its height.
        Send("drive", "{\"key\":\"ResetWebRect\",\"x\":0,\"y\":0,\"width\":1,\"height\":0.5}");
        RelativeLayout.LayoutParams kParams = (RelativeLayout.LayoutParams) kWebView.getLayoutParams();
        assertEquals(0, kParams.leftMargin);
        assertEquals(Overlay().getWidth(), kParams.width);
        assertEquals((int) (0.5 * Overlay().getHeight()), kParams.height);
    }

    @Test
    public void BadMessagesAreLoggedAndDoNothing() {
        // Initialize without ResetWebPage leaves the overlay empty, so LoadUrl only logs that
        // there is no WebView.
        WebPageWrapper.Initialize("early");
        UnityHost.Idle();
        Send("early", "{\"key\":\"LoadUrl\",\"url\":\"https://example.org/\"}");
        assertTrue(UnityHost.Logged("WebPage", "critical error: webview is null: gameobject: early"));
        assertEquals(0, Overlay().getChildCount());

        // An unknown name, an empty string and malformed JSON each log their own error and change
        // nothing.
        Send("nobody", "{\"key\":\"GoBack\"}");
        assertTrue(UnityHost.Logged("WebPageWrapper", "critical error: gameobject is not found: gameobject: nobody"));
        Send("early", "");
        assertTrue(UnityHost.Logged("WebPageWrapper", "critical error: jsonstring is zero: gameobject: early"));
        Send("early", "{not json");
        assertTrue(UnityHost.Logged("WebPage", "critical error: jsonexception"));
    }

    @Test
    public void PageEventsReachUnity() {
        WebView kWebView = Page("events", "");
        WebViewClient kClient = shadowOf(kWebView).getWebViewClient();
        // The client's callbacks are called directly, as the WebView would call them. In the
        // expected JSON, slashes arrive escaped as \/ and codes arrive as strings,
        // ERROR_HOST_LOOKUP being -2.
        kClient.onPageStarted(kWebView, "https://example.org/a", null);
        kClient.onPageFinished(kWebView, "https://example.org/a");
        kClient.onReceivedHttpError(kWebView, null, new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        kClient.onReceivedError(kWebView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://nohost.example/");
        UnityHost.Idle();
        AssertReceived("events", "{\"key\":\"PageStarted\",\"url\":\"https:\\/\\/example.org\\/a\"}");
        AssertReceived("events", "{\"key\":\"PageFinished\",\"url\":\"https:\\/\\/example.org\\/a\"}");
        AssertReceived("events", "{\"key\":\"RecvHttpError\",\"code\":\"404\"}");
        AssertReceived("events", "{\"key\":\"RecvError\",\"code\":\"-2\",\"desc\":\"no host\",\"url\":\"https:\\/\\/nohost.example\\/\"}");
        // After a load error the page is expected to be replaced with about:blank.
        assertEquals("about:blank", shadowOf(kWebView).getLastLoadedUrl());
    }

    @Test
    public void LinksGoToTheWebViewUnityOrAnotherApp() {
        WebView kWebView = Page("links", "");
        WebViewClient kClient = shadowOf(kWebView).getWebViewClient();
        // Web and javascript: URLs return false, so the WebView loads them itself.
        assertFalse(kClient.shouldOverrideUrlLoading(kWebView, "https://example.org/"));
        assertFalse(kClient.shouldOverrideUrlLoading(kWebView, "javascript:go()"));

        // A unity: link is taken, and the text after the scheme goes to RecvScriptFromPlugin.
        assertTrue(kClient.shouldOverrideUrlLoading(kWebView, "unity:open/shop"));
        UnityHost.Idle();
        AssertReceived("links", "RecvScriptFromPlugin", "open/shop");

        // Starting an intent that no app takes throws, as on a device.
        shadowOf(m_kActivity.getApplication()).checkActivities(true);
        // Each scheme is tried first without an app, then with one registered for its action and
        // scheme.
        AssertLinkStartsOnlyWithApp(kWebView, kClient, "mailto:someone@example.org", Intent.ACTION_SENDTO, "mailto");
        AssertLinkStartsOnlyWithApp(kWebView, kClient, "market://details?id=x", Intent.ACTION_VIEW, "market");
    }

    // The link is taken either way; it starts the action only once an app takes the scheme.
    private void AssertLinkStartsOnlyWithApp(WebView kWebView, WebViewClient kClient, String szUrl_, String szAction_, String szScheme_) {
        assertTrue(kClient.shouldOverrideUrlLoading(kWebView, szUrl_));
        assertNull(shadowOf(m_kActivity).getNextStartedActivity());
        // Registers an app for this action and scheme only, with no MIME type, so it matches an
        // intent that carries just the URL.
        UnityHost.AddApp(m_kActivity, szAction_, null, szScheme_);
        assertTrue(kClient.shouldOverrideUrlLoading(kWebView, szUrl_));
        // The started intent must carry the link unchanged as its data.
        Intent kStarted = shadowOf(m_kActivity).getNextStartedActivity();
        assertEquals(szAction_, kStarted.getAction());
        assertEquals(szUrl_, kStarted.getDataString());
    }

    @Test
    public void JavaScriptInterfaceSendsScriptToUnity() {
        // The bound interface object is called directly, as page JavaScript would call it through
        // window.Android.
        WebView kWebView = Page("script", "");
        ((WebPageInterface) shadowOf(kWebView).getJavascriptInterface("Android")).SendScriptToUnity("{\"score\":3}");
        UnityHost.Idle();
        AssertReceived("script", "RecvScriptFromPlugin", "{\"score\":3}");
    }

    @Test
    public void CustomViewIsShownOverBlackAndRemoved() {
        WebView kWebView = Page("video", "");
        View kVideo = new View(m_kActivity);
        // A custom view, such as full-screen video, is expected inside the overlay over a black
        // background; hiding it restores transparency.
        shadowOf(kWebView).getWebChromeClient().onShowCustomView(kVideo, null);
        assertSame(Overlay(), kVideo.getParent());
        assertEquals(Color.BLACK, ((ColorDrawable) Overlay().getBackground()).getColor());
        shadowOf(kWebView).getWebChromeClient().onHideCustomView();
        assertNull(kVideo.getParent());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) Overlay().getBackground()).getColor());
    }

    @Test
    public void LayoutChangeWithKeyboardTakingTextPutsWebViewBackAtItsRect() throws Exception {
        WebView kWebView = Page("keyboard", "");
        ViewGroup.LayoutParams kRect = kWebView.getLayoutParams();
        // A 10 by 10 rect simulates the WebView being moved by something other than the plug-in.
        RelativeLayout.LayoutParams kMoved = new RelativeLayout.LayoutParams(10, 10);

        kWebView.setLayoutParams(kMoved);
        // Without an input connection, the layout pass keeps the moved params.
        Overlay().layout(0, 0, 100, 100);
        assertSame(kMoved, kWebView.getLayoutParams());

        InputMethodManager kImm = (InputMethodManager) m_kActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input method manager accepts text only with a served input connection. So one is
        // built on the WebView through the hidden RemoteInputConnectionImpl constructor and set by
        // reflection.
        Object kConnection = ReflectionHelpers.callConstructor(Class.forName("android.view.inputmethod.RemoteInputConnectionImpl"),
                ClassParameter.from(Looper.class, Looper.getMainLooper()),
                ClassParameter.from(InputConnection.class, new BaseInputConnection(kWebView, true)),
                ClassParameter.from(InputMethodManager.class, kImm),
                ClassParameter.from(View.class, kWebView));
        ReflectionHelpers.setField(kImm, "mServedInputConnection", kConnection);
        assertTrue(kImm.isAcceptingText());
        // A size other than 100, so this layout changes the overlay's bounds; with text being
        // taken, the original rect is expected back.
        Overlay().layout(0, 0, 120, 120);
        assertSame(kRect, kWebView.getLayoutParams());
    }

    @Test
    public void ReleaseDestroysWebViewRemovesOverlayAndForgetsName() {
        WebView kWebView = Page("bye", "");
        // Release is expected to destroy and hide the WebView, remove the overlay so only the
        // SurfaceView is left, and send ResetWebExit.
        WebPageWrapper.Release("bye");
        UnityHost.Idle();
        assertTrue(shadowOf(kWebView).wasDestroyCalled());
        assertEquals(View.INVISIBLE, kWebView.getVisibility());
        assertEquals(1, m_kUnityFrame.getChildCount());
        AssertReceived("bye", "{\"key\":\"ResetWebExit\"}");
        Send("bye", "{\"key\":\"GoBack\"}");
        assertTrue(UnityHost.Logged("WebPageWrapper", "critical error: gameobject is not found: gameobject: bye"));

        // A second Release of the same name must send nothing more.
        int nReceived = UnityHost.Received().size();
        WebPageWrapper.Release("bye");
        UnityHost.Idle();
        assertEquals(nReceived, UnityHost.Received().size());
    }
}
