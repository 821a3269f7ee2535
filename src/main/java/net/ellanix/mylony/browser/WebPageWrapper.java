/*
 * Links Unity game objects to native WebPage overlays, keeping at most one WebPage per game object
 * name in a static synchronized map. Initialize, Release and SendMessageToPlugin check the map on
 * the calling thread, then post the real work to the UI thread, where the map is read again
 * because the first check can be stale by then. Initialize finds the Unity view, adds a full-size
 * RelativeLayout next to it, wraps both in a WebPage and tells Unity through
 * RecvMessageFromPlugin. Later JSON strings from Unity go to that page's ParseMessage, and Release
 * drops and releases the page.
 */
package net.ellanix.mylony.browser;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class WebPageWrapper {
    /**
     * Keyed by game object name. It is synchronized because containsKey runs on the caller's
     * thread while put and remove run on the UI thread; put replaces, so a name never maps to two
     * pages.
     */
    private static Map<String, WebPage> m_kWebPageBox = Collections.synchronizedMap(new HashMap<String, WebPage>());

    /**
     * An empty name only logs an error. A null name throws NullPointerException at length() before
     * anything is posted.
     */
    public static void Initialize(final String szGameObjectName_) {
        if (szGameObjectName_.length() > 0) {
            // This branch only picks which runnable to post. Both runnables release any existing
            // page and build a new one; they differ only in the "initialize" or "reinitialize" log
            // text.
            if (!m_kWebPageBox.containsKey(szGameObjectName_)) {
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An earlier Initialize for this name may have put a page since the check.
                        WebPage kOldWebPage = m_kWebPageBox.remove(szGameObjectName_);
                        if (kOldWebPage != null) {
                            kOldWebPage.Release();
                        }
                        // The search starts at the activity's content frame, so it finds the first
                        // leaf view the app placed there.
                        ViewGroup kRootView = UnityPlayer.currentActivity.findViewById(android.R.id.content);
                        View kUnityView = GetFindView(kRootView);
                        // If no leaf view or no parent exists, nothing is created, the name stays
                        // out of the map and Unity gets no message.
                        if (kUnityView != null) {
                            ViewGroup kUnity = (ViewGroup) kUnityView.getParent();
                            if (kUnity != null) {
                                RelativeLayout kAddView = new RelativeLayout(UnityPlayer.currentActivity);
                                // addView without an index appends the layout as the parent's last
                                // child, so it is drawn above the Unity view and covers the parent
                                // fully.
                                kUnity.addView(kAddView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                                WebPage kWebPage = new WebPage(szGameObjectName_, kUnity, kAddView);

                                // The page is stored before Unity is notified, so a
                                // SendMessageToPlugin sent in reply to the reset message finds the
                                // name in the map.
                                m_kWebPageBox.put(szGameObjectName_, kWebPage);

                                try {
                                    JSONObject json = new JSONObject();
                                    // The payload has the single field "key", for example {"key":
                                    // KEY_RESET_WEB_INIT}.
                                    json.put("key", WebPageDefines.KEY_RESET_WEB_INIT);

                                    // This posts a further runnable, so Unity receives the message
                                    // only after the current runnable has returned.
                                    SendMessageToUnity(szGameObjectName_, json);
                                } catch (JSONException e) {
                                    Log.e("WebPageWrapper", String.format("critical error: jsonexception: %s, gameobject: %s", e.getMessage(), szGameObjectName_));
                                }
                                Log.d("WebPageWrapper", String.format("initialize: gameobject: %s", szGameObjectName_));
                            }
                        }
                    }
                });
            } else {
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebPage kWebPage = m_kWebPageBox.get(szGameObjectName_);
                        if (kWebPage != null) {
                            kWebPage.Release();
                        }
                        // The entry is removed even when get returned null, so the put below
                        // always starts from an empty slot.
                        m_kWebPageBox.remove(szGameObjectName_);
                        ViewGroup kRootView = UnityPlayer.currentActivity.findViewById(android.R.id.content);
                        View kUnityView = GetFindView(kRootView);
                        if (kUnityView != null) {
                            ViewGroup kUnity = (ViewGroup) kUnityView.getParent();
                            if (kUnity != null) {
                                RelativeLayout kAddView = new RelativeLayout(UnityPlayer.currentActivity);
                                kUnity.addView(kAddView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                                WebPage kNewWebPage = new WebPage(szGameObjectName_, kUnity, kAddView);

                                m_kWebPageBox.put(szGameObjectName_, kNewWebPage);

                                try {
                                    JSONObject kJson = new JSONObject();
                                    kJson.put("key", WebPageDefines.KEY_RESET_WEB_INIT);

                                    SendMessageToUnity(szGameObjectName_, kJson);
                                } catch (JSONException e) {
                                    Log.e("WebPageWrapper", String.format("critical error: jsonexception: %s, gameobject: %s", e.getMessage(), szGameObjectName_));
                                }
                                Log.d("WebPageWrapper", String.format("reinitialize: gameobject: %s", szGameObjectName_));
                            }
                        }
                    }
                });
            }
        } else {
            Log.e("WebPageWrapper", "critical error: gameobject is zero");
        }
    }

    /**
     * The check uses the map as it is now. A name whose Initialize runnable has not yet run is not
     * found, so that Release does nothing and the page created later stays.
     */
    public static void Release(final String szGameObjectName_) {
        if (m_kWebPageBox.containsKey(szGameObjectName_)) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebPage kWebPage = m_kWebPageBox.get(szGameObjectName_);
                    if (kWebPage != null) {
                        kWebPage.Release();
                    }
                    m_kWebPageBox.remove(szGameObjectName_);
                    Log.d("WebPageWrapper", String.format("release: gameobject: %s", szGameObjectName_));
                }
            });
        }
    }

    /**
     * The string is passed unchanged to the RecvScriptFromPlugin method of the named game object,
     * with no empty or null check.
     */
    public static void SendScriptToUnity(final String szGameObjectName_, final String szMessage_) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(szGameObjectName_,
                        "RecvScriptFromPlugin",
                        szMessage_);
            }
        });
    }

    /**
     * toString runs only when the runnable executes, so any change made to json_ before then is
     * what Unity receives.
     */
    public static void SendMessageToUnity(final String szGameObjectName_, final JSONObject json_) {
        if (json_ != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(szGameObjectName_,
                            "RecvMessageFromPlugin",
                            json_.toString());
                }
            });
        } else {
            Log.e("WebPageWrapper", String.format("critical error: json is null: gameobject: %s", szGameObjectName_));
        }
    }

    public static void SendMessageToPlugin(final String szGameObjectName_, final String szJson_) {
        // Checks run in order: the name must already be registered, then the string must be
        // non-empty. A null string throws at length().
        if (m_kWebPageBox.containsKey(szGameObjectName_)) {
            if (szJson_.length() > 0) {
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The page is read again because a Release posted earlier may have removed
                        // it. In that case the "WebPage is null" error is logged.
                        WebPage kWebPage = m_kWebPageBox.get(szGameObjectName_);
                        if (kWebPage != null) {
                            kWebPage.ParseMessage(szJson_);
                        } else {
                            Log.e("WebPageWrapper", String.format("critical error: WebPage is null: gameobject: %s", szGameObjectName_));
                        }
                    }
                });
            } else {
                Log.e("WebPageWrapper", String.format("critical error: jsonstring is zero: gameobject: %s", szGameObjectName_));
            }
        } else {
            Log.e("WebPageWrapper", String.format("critical error: gameobject is not found: gameobject: %s", szGameObjectName_));
        }
    }

    // Depth-first search for the first non-group view, taken to be the Unity view.
    public static View GetFindView(View rootView) {
        // A ViewGroup is never returned, even when it has no children, so the search moves on to
        // its next sibling. For example, content → FrameLayout → [empty LinearLayout, SurfaceView]
        // returns the SurfaceView.
        if (rootView instanceof ViewGroup) {
            ViewGroup childViewGroup = (ViewGroup) rootView;
            for (int i = 0; i < childViewGroup.getChildCount(); i++) {
                View childView = childViewGroup.getChildAt(i);
                if (childView == null) {
                    continue;
                }
                View findView = GetFindView(childView);
                if (findView != null) {
                    return findView;
                }
            }
        } else {
            Log.d("WebPageWrapper", String.format("this is unityview: "));
            return rootView;
        }
        // This is reached when the group has no non-group view anywhere below it.
        return null;
    }
}
