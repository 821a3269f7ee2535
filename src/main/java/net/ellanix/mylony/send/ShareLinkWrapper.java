/*
 * Gives Unity a static entry point that runs ShareLink.ParseMessage on the UI thread through a
 * FutureTask and blocks the caller until it finishes. An empty string only logs an error.
 */
package net.ellanix.mylony.send;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ShareLinkWrapper {
    /**
     * A single instance is used for every call and is never released.
     */
    private static ShareLink m_kShareLink = new ShareLink();

    public static void SendMessageToPlugin(final String szJson_) {
        // A null string throws NullPointerException here, outside the try.
        if (szJson_.length() > 0) {
            Callable<Void> kTask = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    m_kShareLink.ParseMessage(szJson_);
                    Log.d("ShareLinkWrapper", String.format("sendmessagetoplugin: json: %s",
                            szJson_));
                    return null;
                }
            };
            FutureTask<Void> kFuture = new FutureTask<Void>(kTask);
            try {
                // Run on the UI thread and wait until it has finished.
                UnityPlayer.currentActivity.runOnUiThread(kFuture);
                // If the caller is already on the UI thread, runOnUiThread runs the task at once
                // and get returns immediately. Otherwise the caller waits, and an interruption or
                // an exception thrown inside call surfaces here and is logged.
                kFuture.get();
            } catch (Exception e) {
                Log.e("ShareLinkWrapper", String.format("critical error: exception: %s", e.getMessage()));
            }
        } else {
            Log.e("ShareLinkWrapper", "critical error: jsonstring is zero: ");
        }
    }
}
