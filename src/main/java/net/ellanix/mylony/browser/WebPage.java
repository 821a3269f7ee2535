/*
 * Embeds an Android WebView in a RelativeLayout over the Unity player and drives it through JSON
 * messages whose "key" field names a command. ParseMessage dispatches: a ResetWebPage message runs
 * Initialize, which turns the ratio rect into pixels, builds and configures the WebView, adds it
 * to the layout and answers ResetWebDone. Page events, load errors and "unity:" links flow back to
 * Unity tagged with the game-object name, through SendMessageToUnity or the WebPageInterface
 * bridge. Every other command handler logs and does nothing until Initialize has created the
 * WebView, and again after Release has torn it down, reported ResetWebExit and reset all fields.
 */
package net.ellanix.mylony.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

@SuppressWarnings("deprecation")
public class WebPage {
    /**
     * Target name passed with every message to Unity, both from this class and from the JavaScript
     * bridge; it stays empty unless the constructor gets a non-empty name and a non-null layout.
     */
    private String m_szGameObjectName = "";
    private String m_szUserAgent = "";
    private WebPageInterface m_kWebPageInterface = null;
    /**
     * Parent that holds m_kLayout; only Release uses it, to detach the layout.
     */
    private ViewGroup m_kViewGroup = null;
    private RelativeLayout m_kLayout = null;
    /**
     * Pixel rect stored as size plus left/top margins, rebuilt by Initialize and ResetWebRect and
     * re-applied by SetVisible(true) and the layout-change listener.
     */
    private RelativeLayout.LayoutParams m_kLayoutParams = null;
    private WebView m_kWebView = null;
    // webview location, size (ratio)
    private double m_dX = 0.0;
    private double m_dY = 0.0;
    private double m_dWidth = 0.0;
    private double m_dHeight = 0.0;
    // webview location, size (pixel)
    private double m_dPageX = 0.0;
    private double m_dPageY = 0.0;
    private double m_dPageWidth = 0.0;
    private double m_dPageHeight = 0.0;

    /**
     * An empty name or a null layout only logs an error and leaves every field at its default, so
     * the instance has no target name or layout; parentView is stored without a check and is
     * needed later by Release.
     */
    public WebPage(String objectName, ViewGroup parentView, RelativeLayout layout) {
        if (objectName.length() > 0) {
            if (layout != null) {
                m_szGameObjectName = objectName;
                m_kViewGroup = parentView;
                m_kLayout = layout;
            } else {
                Log.e("WebPage", String.format("critical error: unitylayout is null: gameobject: %s", objectName));
            }
        } else {
            Log.e("WebPage", String.format("critical error: gameobject is zero: "));
        }
    }

    /**
     * Expects x, y, width and height as fractions of the layout's size plus a user-agent string.
     * All five are read before the WebView is created, so a missing key jumps to the catch below
     * and leaves no WebView, although ratios read before the missing key keep their new values.
     */
    public void Initialize(JSONObject json) {
        try {
            // webview location, size (ratio)
            m_dX = json.getDouble("x");
            m_dY = json.getDouble("y");
            m_dWidth = json.getDouble("width");
            m_dHeight = json.getDouble("height");
            // user agent
            m_szUserAgent = json.getString("user-agent");
            // set webview object
            m_kWebView = new WebView(UnityPlayer.currentActivity.getApplicationContext());
            m_kWebView.setId(0);
            // webview location, size (pixel)
            m_dPageX = m_dX * m_kLayout.getWidth();
            // Pixels are ratio times the layout's current size, so the layout must already be
            // measured; before that getWidth and getHeight return 0 and the WebView gets zero
            // size.
            m_dPageY = m_dY * m_kLayout.getHeight();
            m_dPageWidth = m_dWidth * m_kLayout.getWidth();
            m_dPageHeight = m_dHeight * m_kLayout.getHeight();
            // webview display area
            Rect webRect = new Rect((int) m_dPageX, (int) m_dPageY, (int) (m_dPageX + m_dPageWidth), (int) (m_dPageY + m_dPageHeight));
            // The Rect truncates each edge on its own, so width is int(right) minus int(left),
            // which can exceed int(width) by one. Example: a 1080x1920 layout with x=0.1, y=0.2,
            // width=0.8, height=0.5 gives 108, 384, 864 and 960 pixels, so Rect(108, 384, 972,
            // 1344) and params of 864x960 with margins left 108 and top 384.
            m_kLayoutParams = new RelativeLayout.LayoutParams(webRect.width(), webRect.height());
            // Only the left and top margins place the view; right and bottom stay 0 because the
            // width and height above fix its extent.
            m_kLayoutParams.setMargins(webRect.left, webRect.top, 0, 0);
            m_kWebView.setLayoutParams(m_kLayoutParams);
            // webview settings
            m_kWebView.setPadding(0, 0, 0, 0);
            m_kWebView.setBackgroundColor(Color.TRANSPARENT);
            // webview chromeclient observer
            m_kWebView.setWebChromeClient(new WebChromeClient() {
                // Holds the custom view between show and hide, so onHideCustomView removes that
                // same view.
                View kView;

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // Custom views, such as full-screen video, are added on top of the page inside
                    // m_kLayout against a black background; nothing is added once the layout has
                    // been released.
                    super.onShowCustomView(view, callback);
                    if (m_kLayout != null) {
                        kView = view;
                        m_kLayout.setBackgroundColor(Color.BLACK);
                        m_kLayout.addView(kView);
                    }
                }

                @Override
                public void onHideCustomView() {
                    super.onHideCustomView();
                    if (m_kLayout != null) {
                        // Undoes onShowCustomView: removes the stored view and sets the layout
                        // back to transparent.
                        m_kLayout.removeView(kView);
                        m_kLayout.setBackgroundColor(Color.TRANSPARENT);
                        kView = null;
                    }
                }
            });
            // create javascript interface
            m_kWebPageInterface = new WebPageInterface(m_szGameObjectName);
            // webview clients observer
            m_kWebView.setWebViewClient(new WebViewClient() {
                // This older (int, String, String) callback is deprecated, which the class-level
                // suppression covers. The failed page is replaced with about:blank first, then
                // RecvError reports the error code as a string, the description and the failing
                // URL.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // make a blank page
                    m_kWebView.loadUrl("about:blank");
                    try {
                        JSONObject json = new JSONObject();
                        json.put("key", WebPageDefines.KEY_RECV_ERROR);
                        json.put("code", Integer.toString(errorCode));
                        json.put("desc", description);
                        json.put("url", failingUrl);
                        SendMessageToUnity(json);
                    } catch (JSONException e) {
                        Log.e("WebPage", String.format("critical error: jsonexception: %s, gameobject: %s", e.getMessage(), m_szGameObjectName));
                    }
                }

                // Reports only the HTTP status as a string, for example "404"; unlike
                // onReceivedError, the page is left as loaded.
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("key", WebPageDefines.KEY_RECV_HTTP_ERROR);
                        json.put("code", Integer.toString(errorResponse.getStatusCode()));
                        SendMessageToUnity(json);
                    } catch (JSONException e) {
                        Log.e("WebPage", String.format("critical error: jsonexception: %s, gameobject: %s", e.getMessage(), m_szGameObjectName));
                    }
                }

                // PageStarted here and PageFinished below each send only their key and the URL.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("key", WebPageDefines.KEY_PAGE_STARTED);
                        json.put("url", url);
                        SendMessageToUnity(json);
                    } catch (JSONException e) {
                        Log.e("WebPage", String.format("critical error: jsonexception: %s, gameobject: %s", e.getMessage(), m_szGameObjectName));
                    }
                }

                @Override
                public void onPageFinished(WebView view, final String url) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("key", WebPageDefines.KEY_PAGE_FINISHED);
                        json.put("url", url);
                        SendMessageToUnity(json);
                    } catch (JSONException e) {
                        Log.e("WebPage", String.format("critical error: jsonexception: %s, gameobject: %s", e.getMessage(), m_szGameObjectName));
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // http, https, file, javascript protocol
                    if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("javascript:"))
                        return false;
                    else if (url.startsWith("unity:")) // call unity script
                    {
                        // "unity:" is six characters long, so "unity:Jump?x=1" yields "Jump?x=1",
                        // which goes to Unity through the same bridge method that page JavaScript
                        // calls as Android.SendScriptToUnity.
                        String scriptUrl = url.substring(6);
                        m_kWebPageInterface.SendScriptToUnity(scriptUrl);
                        return true;
                    } else if (url.startsWith("mailto:")) // mail app
                    {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        try {
                            // Opens a mail app for the address; when no app can take it, the
                            // exception is logged and the link is still consumed.
                            m_kLayout.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e("WebPage", String.format("critical error: activitynotfoundexception: %s, gameobject: %s", e.getMessage(), m_szGameObjectName));
                        }
                        return true;
                    } else // unknown protocol
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // An activity is started only when at least one can handle the URI, so an
                        // unhandled scheme is ignored without an exception; either way the WebView
                        // does not navigate.
                        List<ResolveInfo> listInfo = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(intent, 0);
                        if (listInfo.size() > 0) m_kLayout.getContext().startActivity(intent);
                        return true;
                    }
                }
            });
            // hardware acceleration
            m_kWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            // javascript interface
            m_kWebView.addJavascriptInterface(m_kWebPageInterface, "Android");
            // webview settings
            WebSettings webSettings = m_kWebView.getSettings();
            // user agent
            if (m_szUserAgent.length() > 0) webSettings.setUserAgentString(m_szUserAgent);
            // Reads back the effective agent, so an empty user-agent keeps the WebView's default
            // and records it here.
            m_szUserAgent = webSettings.getUserAgentString();
            webSettings.setJavaScriptEnabled(true); // turn javascript on, off
            webSettings.setGeolocationEnabled(true); // enable geolocation
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // allow javascript to open windows
            webSettings.setLoadsImagesAutomatically(true); // enable images automatically
            // With multiple windows off, window.open and target=_blank links load in this same
            // WebView rather than in a new window.
            webSettings.setSupportMultipleWindows(false);
            webSettings.setSaveFormData(false); // save form data
            webSettings.setUseWideViewPort(true); // wide viewport
            webSettings.setLoadWithOverviewMode(true); // auto scale
            webSettings.setSupportZoom(false); // support zoom
            webSettings.setBuiltInZoomControls(false); // built-in zoom mechanisms
            webSettings.setDisplayZoomControls(true); // display screen zoom control
            webSettings.setDatabaseEnabled(true); // enable database
            webSettings.setDomStorageEnabled(true); // dom storage
            webSettings.setAllowFileAccess(true); // file access
            // Every load goes to the network and ignores cached copies.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // cache mode
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // layout algorithm
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); // mixed contents
            CookieManager.getInstance().setAcceptThirdPartyCookies(m_kWebView, true); // third party cookies
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            // autoplay, media playback
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            // view visibility
            SetVisible(true);
            // SetVisible(true) above must come after m_kWebView and m_kLayoutParams are set,
            // because it returns early on a null WebView and applies those params. The container
            // itself is made to take neither clicks nor focus.
            m_kLayout.setClickable(false);
            m_kLayout.setFocusable(false);
            m_kLayout.setFocusableInTouchMode(false);
            // add webview to layout
            m_kLayout.addView(m_kWebView);
            // observer rect change
            m_kLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Runs on every relayout of the container; while the input method reports that
                    // an editor accepts text, the stored params are re-applied so the WebView
                    // returns to the rect computed from the ratios.
                    if (m_kLayoutParams != null && CheckSoftKeyboard()) {
                        m_kWebView.setLayoutParams(m_kLayoutParams);
                    }
                }
            });
            // send json message to unity
            JSONObject dataJson = new JSONObject();
            // ResetWebDone is sent only when nothing above threw, so a request with a missing key
            // gets no reply.
            dataJson.put("key", WebPageDefines.KEY_RESET_WEB_DONE);
            SendMessageToUnity(dataJson);
            // log
            Log.d("WebPage", String.format("initialize: gameobject: %s", m_szGameObjectName));
        } catch (JSONException e) {
            Log.e("WebPage", String.format("critical error: jsonexception: %s, gameobject: %s", e.getMessage(), m_szGameObjectName));
        }
    }

    /**
     * Hides the WebView, detaches it and then the layout, stops loading and destroys it, in that
     * order, so destroy() runs on a WebView that is no longer in the view hierarchy.
     */
    public void Release() {
        try {
            if (m_kWebView != null) {
                // hide webview
                SetVisible(false);
                // release webview
                m_kLayout.removeView(m_kWebView);
                // The layout leaves its parent whether or not a WebView was ever created.
                m_kViewGroup.removeView(m_kLayout);
                m_kWebView.stopLoading();
                m_kWebView.destroy();
            } else {
                Log.e("WebPage", String.format("critical error: webview is null: gameobject: %s", m_szGameObjectName));
                m_kViewGroup.removeView(m_kLayout);
            }
            // send json message to unity
            JSONObject dataJson = new JSONObject();
            // ResetWebExit must be sent before the fields are cleared below, because
            // SendMessageToUnity tags it with m_szGameObjectName.
            dataJson.put("key", WebPageDefines.KEY_RESET_WEB_EXIT);
            SendMessageToUnity(dataJson);
            // log
            Log.d("WebPage", String.format("release: gameobject: %s", m_szGameObjectName));
        } catch (JSONException e) {
            Log.e("WebPage", String.format("critical error: jsonexception: %s, gameobject: %s", e.getMessage(), m_szGameObjectName));
        }
        // release data
        m_szGameObjectName = "";
        m_szUserAgent = "";
        m_kWebPageInterface = null;
        m_kViewGroup = null;
        m_kLayout = null;
        m_kLayoutParams = null;
        m_kWebView = null;

        m_dX = 0.0;
        m_dY = 0.0;
        m_dWidth = 0.0;
        m_dHeight = 0.0;

        m_dPageX = 0.0;
        m_dPageY = 0.0;
        m_dPageWidth = 0.0;
        m_dPageHeight = 0.0;
    }

    // send message to unity
    public void SendMessageToUnity(JSONObject json) {
        // A null object is logged and dropped; otherwise the JSON goes to WebPageWrapper together
        // with this instance's game-object name.
        if (json != null) {
            WebPageWrapper.SendMessageToUnity(m_szGameObjectName, json);
        } else {
            Log.e("WebPage", String.format("critical error: json is null: gameobject: %s", m_szGameObjectName));
        }
    }

    // parse unity message (string)
    public void ParseMessage(String msg) {
        try {
            // Invalid JSON, a missing "key" or a missing field for the chosen command throws
            // JSONException, which is logged, and the command is skipped.
            JSONObject json = new JSONObject(msg);
            // webview
            String key = json.getString("key");
            // Keys are compared exactly; any key not listed here, including outbound ones such as
            // ResetWebDone, matches no branch and is ignored without a log.
            if (key.equals(WebPageDefines.KEY_RESET_WEB_PAGE)) {
                Initialize(json);
            } else if (key.equals(WebPageDefines.KEY_RESET_WEB_RECT)) {
                ResetWebRect(json);
            } else if (key.equals(WebPageDefines.KEY_LOAD_URL)) {
                LoadUrl(json.getString("url"));
            } else if (key.equals(WebPageDefines.KEY_LOAD_HTML)) {
                LoadHtml(json.getString("url"), json.getString("html"));
            } else if (key.equals(WebPageDefines.KEY_EVALUATE_SCRIPT)) {
                EvaluateScript(json.getString("script"));
            } else if (key.equals(WebPageDefines.KEY_GO_BACK)) {
                GoBack();
            } else if (key.equals(WebPageDefines.KEY_GO_FORWARD)) {
                GoForward();
            } else if (key.equals(WebPageDefines.KEY_SET_VISIBLE)) {
                SetVisible(json.getBoolean("visible"));
            } else if (key.equals(WebPageDefines.KEY_SET_PAUSE)) {
                SetPause(json.getBoolean("pause"));
            }
        } catch (JSONException e) {
            Log.e("WebPage", String.format("critical error: jsonexception: %s, gameobject: %s", e.getMessage(), m_szGameObjectName));
        }
    }

    // load url
    public void LoadUrl(String url) {
        if (m_kWebView != null) {
            m_kWebView.loadUrl(url);
        } else {
            Log.e("WebPage", String.format("critical error: webview is null: gameobject: %s", m_szGameObjectName));
        }
    }

    // load html text
    public void LoadHtml(String url, String html) {
        if (m_kWebView != null) {
            // url is the base URL that relative links in html resolve against; the null history
            // URL is passed on as is.
            m_kWebView.loadDataWithBaseURL(url, html, "text/html", "UTF8", null);
        } else {
            Log.e("WebPage", String.format("critical error: webview is null: gameobject: %s", m_szGameObjectName));
        }
    }

    // evaluate javascript
    public void EvaluateScript(String script) {
        if (m_kWebView != null) {
            // The null callback discards whatever value the script returns.
            m_kWebView.evaluateJavascript(script, null);
        } else {
            Log.e("WebPage", String.format("critical error: webview is null: gameobject: %s", m_szGameObjectName));
        }
    }

    // go page backward in history
    public void GoBack() {
        if (m_kWebView != null) {
            m_kWebView.goBack();
        } else {
            Log.e("WebPage", String.format("critical error: webview is null: gameobject: %s", m_szGameObjectName));
        }
    }

    // go page forward in history
    public void GoForward() {
        if (m_kWebView != null) {
            m_kWebView.goForward();
        } else {
            Log.e("WebPage", String.format("critical error: webview is null: gameobject: %s", m_szGameObjectName));
        }
    }

    // set view visible
    public void SetVisible(boolean visible) {
        if (m_kWebView != null) {
            // Showing re-enables input on the WebView and re-applies m_kLayoutParams, so the
            // WebView goes back to the last rect computed by Initialize or ResetWebRect.
            if (visible) {
                m_kLayout.setVisibility(View.VISIBLE);
                m_kWebView.setEnabled(true);
                m_kWebView.setClickable(true);
                m_kWebView.setFocusable(true);
                m_kWebView.setFocusableInTouchMode(true);
                m_kWebView.setVisibility(View.VISIBLE);
                // set layoutparams, margins
                m_kWebView.setLayoutParams(m_kLayoutParams);
            } else {
                // Hiding uses INVISIBLE rather than GONE, so both views keep their layout size;
                // the WebView also stops taking clicks and focus.
                m_kWebView.setEnabled(false);
                m_kWebView.setClickable(false);
                m_kWebView.setFocusable(false);
                m_kWebView.setFocusableInTouchMode(false);
                m_kWebView.setVisibility(View.INVISIBLE);
                m_kLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            Log.e("WebPage", String.format("critical error: webview is null: gameobject: %s", m_szGameObjectName));
        }
    }

    // set pause
    public void SetPause(boolean pause) {
        if (m_kWebView != null) {
            if (pause) {
                // onPause affects only this WebView, while pauseTimers and resumeTimers apply to
                // JavaScript timers and layout in every WebView of the process.
                m_kWebView.onPause();
                m_kWebView.pauseTimers();
            } else {
                m_kWebView.onResume();
                m_kWebView.resumeTimers();
            }
        } else {
            Log.e("WebPage", String.format("critical error: webview is null: gameobject: %s", m_szGameObjectName));
        }
    }

    // set position, size
    public void ResetWebRect(JSONObject json) {
        try {
            // Uses the same ratio-to-pixel math as Initialize on the existing WebView. A missing
            // key throws after the earlier ratios are overwritten but before any pixel value or
            // params change, so the WebView keeps its old rect.
            if (m_kWebView != null) {
                // webview location, size (ratio)
                m_dX = json.getDouble("x");
                m_dY = json.getDouble("y");
                m_dWidth = json.getDouble("width");
                m_dHeight = json.getDouble("height");
                // webview location, size (pixel)
                m_dPageX = m_dX * m_kLayout.getWidth();
                m_dPageY = m_dY * m_kLayout.getHeight();
                m_dPageWidth = m_dWidth * m_kLayout.getWidth();
                m_dPageHeight = m_dHeight * m_kLayout.getHeight();
                // webview display area
                Rect webRect = new Rect((int) m_dPageX, (int) m_dPageY, (int) (m_dPageX + m_dPageWidth), (int) (m_dPageY + m_dPageHeight));
                m_kLayoutParams = new RelativeLayout.LayoutParams(webRect.width(), webRect.height());
                m_kLayoutParams.setMargins(webRect.left, webRect.top, 0, 0);
                // m_kLayoutParams is replaced too, so later SetVisible(true) calls and keyboard
                // relayouts use the new rect.
                m_kWebView.setLayoutParams(m_kLayoutParams);
            } else {
                Log.e("WebPage", String.format("critical error: webview is null: gameobject: %s", m_szGameObjectName));
            }
        } catch (JSONException e) {
            Log.e("WebPage", String.format("critical error: jsonexception: %s, gameobject: %s", e.getMessage(), m_szGameObjectName));
        }
    }

    /**
     * Returns true while the input method manager reports that a view is connected and accepting
     * text; the service is fetched from the current Unity activity on each call.
     */
    public boolean CheckSoftKeyboard() {
        InputMethodManager immService = (InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        return immService.isAcceptingText();
    }
}
