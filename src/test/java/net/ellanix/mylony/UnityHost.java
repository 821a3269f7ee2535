package net.ellanix.mylony;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Unity host's part under Robolectric, for the tests and the example: an Activity whose
 * content view is a FrameLayout holding a SurfaceView (where Unity draws), set as
 * UnityPlayer.currentActivity, and what UnitySendMessage got, read from the stand-in's log.
 */
public final class UnityHost {
    public static Activity Start() {
        Activity kActivity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout kUnityFrame = new FrameLayout(kActivity);
        kUnityFrame.addView(new SurfaceView(kActivity));
        kActivity.setContentView(kUnityFrame);
        UnityPlayer.currentActivity = kActivity;
        Idle();
        return kActivity;
    }

    // The device's part: one app that takes the intent, registered in the package manager.
    public static void AddApp(Activity kActivity, String szAction_, String szType_, String szScheme_) {
        ShadowPackageManager kPackageManager = shadowOf(kActivity.getPackageManager());
        ComponentName kComponent = new ComponentName("net.ellanix.app", "net.ellanix.app." + szAction_);
        kPackageManager.addActivityIfNotPresent(kComponent);
        IntentFilter kFilter = new IntentFilter(szAction_);
        kFilter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (szType_ != null) kFilter.addDataType(szType_);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        if (szScheme_ != null) kFilter.addDataScheme(szScheme_);
        kPackageManager.addIntentFilterForActivity(kComponent, kFilter);
    }

    // Lets the main looper run, so that posted work and the layout pass happen as on a device.
    public static void Idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> Received() {
        List<String> kReceived = new ArrayList<String>();
        for (ShadowLog.LogItem kItem : ShadowLog.getLogsForTag("UnityPlayer")) {
            kReceived.add(kItem.msg);
        }
        return kReceived;
    }

    public static boolean Logged(String szTag_, String szText_) {
        for (ShadowLog.LogItem kItem : ShadowLog.getLogsForTag(szTag_)) {
            if (kItem.msg.contains(szText_)) return true;
        }
        return false;
    }

    public static String Message(String szGameObjectName_, String szMethodName_, String szMessage_) {
        return String.format("UnitySendMessage: gameobject: %s, method: %s, message: %s", szGameObjectName_, szMethodName_, szMessage_);
    }
}
