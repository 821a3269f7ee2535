/*
 * JavaScript bridge object, registered by WebPage as "Android", that forwards page strings to
 * WebPageWrapper tagged with the game-object name.
 */
package net.ellanix.mylony.browser;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class WebPageInterface {
    private String m_szGameObjectName = "";

    public WebPageInterface(String objectName) {
        if (objectName.length() > 0) {
            m_szGameObjectName = objectName;
        } else {
            Log.e("WebPage", String.format("critical error: gameobject is zero: "));
        }
    }

    @JavascriptInterface
    public void SendScriptToUnity(String msg) {
        WebPageWrapper.SendScriptToUnity(m_szGameObjectName, msg);
    }
}
