/*
 * Checks the share part of the plug-in. ResetShareLink is expected to start a chooser for result
 * that wraps an ACTION_SEND text/plain intent. It should do so only when an app takes that intent
 * and the JSON holds text.
 */
package net.ellanix.mylony.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.ellanix.mylony.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareLinkWrapperTest {
    /**
     * Title and text as both the chooser and the inner share intent should carry them.
     */
    private static final String SHARE = "{\"key\":\"ResetShareLink\",\"title\":\"Invite\",\"text\":\"Join me: https://example.org/\"}";
    private Activity m_kActivity;

    @Before
    public void SetUp() {
        m_kActivity = UnityHost.Start();
    }

    @Test
    public void ResetShareLinkStartsChooserForResult() {
        UnityHost.AddApp(m_kActivity, Intent.ACTION_SEND, "text/plain", null);
        ShareLinkWrapper.SendMessageToPlugin(SHARE);
        ShadowActivity.IntentForResult kStarted = shadowOf(m_kActivity).getNextStartedActivityForResult();
        // Request code 1 is what the plug-in is expected to start the chooser with.
        assertEquals(1, kStarted.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, kStarted.intent.getAction());
        assertEquals("Invite", kStarted.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent kShare = kStarted.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, kShare.getAction());
        assertEquals("text/plain", kShare.getType());
        assertEquals("Invite", kShare.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Join me: https://example.org/", kShare.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void NothingIsShownWithoutAppTextOrJson() {
        // No app has been added yet, so nothing may start.
        ShareLinkWrapper.SendMessageToPlugin(SHARE);
        assertNull(shadowOf(m_kActivity).getNextStartedActivity());

        UnityHost.AddApp(m_kActivity, Intent.ACTION_SEND, "text/plain", null);
        // With an app present, JSON lacking text only logs a JSON error.
        ShareLinkWrapper.SendMessageToPlugin("{\"key\":\"ResetShareLink\",\"title\":\"Invite\"}");
        assertNull(shadowOf(m_kActivity).getNextStartedActivity());
        assertTrue(UnityHost.Logged("ShareLink", "critical error: jsonexception"));

        // An empty string is rejected before parsing.
        ShareLinkWrapper.SendMessageToPlugin("");
        assertNull(shadowOf(m_kActivity).getNextStartedActivity());
        assertTrue(UnityHost.Logged("ShareLinkWrapper", "critical error: jsonstring is zero"));
    }
}
