/*
 * Runs each line of the calls file as a static call into the plug-in and prints what followed it.
 * UnityHost.Start supplies the Activity, and AddApp registers one ACTION_SEND text/plain app so a
 * share chooser can start. After each call the main looper is idled. Then the new log lines under
 * TAGS are printed, followed by every WebView under the content view and any activity started for
 * result.
 */
package net.ellanix.mylony;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * The example: plays Unity's part for the plug-in under Robolectric. It reads the calls file named
 * by -Dcalls (example/calls.txt when not given), one call a line, tab-separated: the class's full
 * name, the static method's name and its string arguments. It calls each as Unity's
 * AndroidJavaClass.CallStatic does and prints what Unity gets, the plug-in's log and the screen.
 * Run: mvn -B -q test -Dtest=UnityHostExample -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Only log lines under these tags are printed; framework lines logged in between are skipped.
     */
    private static final List<String> TAGS = Arrays.asList("UnityPlayer", "WebPage", "WebPageWrapper", "ShareLink", "ShareLinkWrapper");

    @Test
    public void Run() throws Exception {
        Activity kActivity = UnityHost.Start();
        UnityHost.AddApp(kActivity, Intent.ACTION_SEND, "text/plain", null);
        // Log count before the first call, so entries written during setup are never printed.
        int nLogged = ShadowLog.getLogs().size();
        for (String szLine : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")), StandardCharsets.UTF_8)) {
            if (szLine.trim().isEmpty()) continue;
            String[] kParts = szLine.split("\t");
            // Fields after the second are the arguments. split drops trailing empty fields, so
            // "C\tm\tx\t" passes one argument. A line with a single field makes copyOfRange throw,
            // since 2 is past its length.
            String[] kArgs = Arrays.copyOfRange(kParts, 2, kParts.length);
            System.out.println("call: " + String.join(" ", Arrays.copyOf(kParts, 2)) + " " + Arrays.toString(kArgs));
            Class<?>[] kTypes = new Class<?>[kArgs.length];
            // Every parameter type is String, so only an overload with exactly that many String
            // parameters matches.
            Arrays.fill(kTypes, String.class);
            // The class is loaded and initialized through the test's own class loader, where the
            // plug-in classes run here. getDeclaredMethod also finds non-public methods, which
            // setAccessible then opens.
            Method kMethod = Class.forName(kParts[0], true, getClass().getClassLoader()).getDeclaredMethod(kParts[1], kTypes);
            kMethod.setAccessible(true);
            // The receiver is null because the method is static; the Object[] cast spreads the
            // strings as separate arguments.
            kMethod.invoke(null, (Object[]) kArgs);
            UnityHost.Idle();

            List<ShadowLog.LogItem> kLogs = ShadowLog.getLogs();
            for (ShadowLog.LogItem kItem : kLogs.subList(nLogged, kLogs.size())) {
                if (TAGS.contains(kItem.tag)) System.out.println("  " + kItem.tag + ": " + kItem.msg);
            }
            // Moves the mark past all of this call's entries, including those with other tags.
            nLogged = kLogs.size();
            PrintWebViews(kActivity.findViewById(android.R.id.content));
            // Taking the intent removes it, so a chooser started by one call is not reported
            // again; this is null when nothing started.
            ShadowActivity.IntentForResult kStarted = shadowOf(kActivity).getNextStartedActivityForResult();
            if (kStarted != null) {
                // The share intent travels inside the chooser as EXTRA_INTENT.
                Intent kShare = kStarted.intent.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println(String.format("  started: %s, request code: %d, title: %s, text: %s", kStarted.intent.getAction(), kStarted.requestCode,
                        kStarted.intent.getStringExtra(Intent.EXTRA_TITLE), kShare.getStringExtra(Intent.EXTRA_TEXT)));
            }
        }
    }

    /**
     * Walks the view tree depth first and prints each WebView's margins and size as its rect, next
     * to the parent's laid-out size.
     */
    private static void PrintWebViews(View kView) {
        if (kView instanceof WebView) {
            ViewGroup.MarginLayoutParams kRect = (ViewGroup.MarginLayoutParams) kView.getLayoutParams();
            ShadowWebView kWebView = shadowOf((WebView) kView);
            // Null until loadDataWithBaseURL has been called on this WebView.
            ShadowWebView.LoadDataWithBaseURL kHtml = kWebView.getLastLoadDataWithBaseURL();
            System.out.println(String.format("  webview: rect: left %d, top %d, width %d, height %d in %dx%d, shown: %b, url: %s, html base: %s", kRect.leftMargin, kRect.topMargin,
                    kRect.width, kRect.height, ((View) kView.getParent()).getWidth(), ((View) kView.getParent()).getHeight(), kView.isShown(),
                    kWebView.getLastLoadedUrl(), kHtml == null ? null : kHtml.baseUrl));
        } else if (kView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) kView).getChildCount(); i++) {
                PrintWebViews(((ViewGroup) kView).getChildAt(i));
            }
        }
    }
}
