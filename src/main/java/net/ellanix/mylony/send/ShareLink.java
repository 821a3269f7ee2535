/*
 * Opens the system share chooser for a plain-text message built from a JSON command. ParseMessage
 * parses the string and calls Initialize only when "key" equals KEY_RESET_SHARE_LINK; other keys
 * are ignored without a log.
 */
package net.ellanix.mylony.send;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareLink {

    public void Initialize(JSONObject kJson) {
        try {
            // Both "title" and "text" must be present. If either is missing, getString throws
            // JSONException, which is logged, and no share sheet opens.
            String title = kJson.getString("title");
            String content = kJson.getString("text");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.setType("text/plain");

            PackageManager pkgManager = UnityPlayer.currentActivity.getPackageManager();
            Intent chooser = Intent.createChooser(intent, title);
            // The check is made against the base intent, not the chooser. If no app handles
            // text/plain, nothing is shown, but "initialize" is still logged.
            if (intent.resolveActivity(pkgManager) != null) {

                // The result comes back with request code 1 to the activity's onActivityResult.
                UnityPlayer.currentActivity.startActivityForResult(chooser, 1);
            }

            Log.d("ShareLink", "initialize: ");
        } catch (JSONException e) {
            Log.e("ShareLink", String.format("critical error: jsonexception: %s", e.getMessage()));
        } catch (Exception e) {
            Log.e("ShareLink", String.format("critical error: exception: %s", e.getMessage()));
        }
    }

    /**
     * The class holds no state between calls, so there is nothing to free.
     */
    public void Release() {
    }

    public void ParseMessage(String szJson_) {
        try {
            JSONObject kJson = new JSONObject(szJson_);
            String szKey = kJson.getString("key");

            if (szKey.equals(ShareLinkDefines.KEY_RESET_SHARE_LINK)) {
                Initialize(kJson);
            }
        } catch (JSONException e) {
            Log.e("ShareLink", String.format("critical error: jsonexception: %s", e.getMessage()));
        }
    }
}
