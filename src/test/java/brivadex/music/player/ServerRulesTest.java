/*
 * Checks rules the server jobs depend on, using the StandIn rule's server: update files whose
 * version leads to no dialog and no notification 11, the fallback to the default text under a
 * French locale, the support form's three field checks, and the error toast when the server is
 * stopped. Each test either rewrites a data file through the rule or fills the form through
 * StandIn.support, then idles or waits before asserting.
 */
package brivadex.music.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import brivadex.music.player.activities.MainActivity;

/** The rules the server jobs rest on: the version compare and the support form's checks. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {
    /**
     * Before each test the rule gives it a fresh copy of the server data and sets the "servers"
     * property, and after the test it stops the server.
     */
    @Rule
    public final StandIn server = new StandIn();

    @Test
    public void anEqualOrLowerVersionShowsNoDialogAndNoNotification() throws Exception {
        // Both values are written as bare JSON numbers and the activity is launched again for each
        // one. In both cases the test waits 1500 ms after a connectivity broadcast and expects
        // neither an alert nor notification 11.
        for (String version : new String[]{"1.0", "0.9"}) {
            server.write("android_update.json", "{\"version\": " + version + ", \"default\": \"text\", \"en\": \"text\"}");
            MainActivity activity = Screen.launch();
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Screen.idle(1500);
            assertNull(version, StandIn.alert());
            assertNull(version, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11));
        }
    }

    @Test
    @Config(qualifiers = "fr")
    public void aLanguageTheServerHasNoTextForGetsTheDefaultText() throws Exception {
        // The file has only "default" and "en" texts, so under the fr qualifier the message must
        // be R.string.updates, then a space, then "Faster scan.".
        server.write("android_update.json", "{\"version\": 1.2, \"default\": \"Faster scan.\", \"en\": \"Quicker scan.\"}");
        MainActivity activity = Screen.launch();
        AlertDialog update = StandIn.until("the update dialog", StandIn::alert);
        assertEquals(activity.getString(R.string.updates) + " Faster scan.", Screen.text(update, android.R.id.message));
    }

    @Test
    public void eachSupportFieldIsCheckedAndNothingIsSentUntilAllPass() throws Exception {
        MainActivity activity = Screen.launch();
        // Each row breaks one field: an empty name, an address with no dot after the @, or an
        // empty message. The last column is the toast expected for that row.
        String[][] cases = {
                {"", "ann@example.org", "Hello", activity.getString(R.string.check_name)},
                {"Ann", "ann@example", "Hello", activity.getString(R.string.check_email)},
                {"Ann", "ann@example.org", "", activity.getString(R.string.check_message)},
        };
        for (String[] form : cases) {
            MaterialDialog dialog = StandIn.support(activity, form[0], form[1], form[2]);
            Screen.idle(500);
            assertEquals(form[3], ShadowToast.getTextOfLatestToast());
            assertTrue(form[3], dialog.isShowing());
            // The dialog is dismissed so that the next case works with a newly opened form.
            dialog.dismiss();
        }
        // mailbox() returns "" when mailbox.txt is absent, so none of the rejected forms may have
        // reached it.
        assertEquals("", server.mailbox());
    }

    @Test
    public void aSupportMessageWithTheServerDownGivesTheErrorToast() throws Exception {
        MainActivity activity = Screen.launch();
        // stop() nulls the rule's server, so the rule's after() skips stopping it a second time.
        server.stop();
        MaterialDialog dialog = StandIn.support(activity, "Ann", "ann@example.org", "Hello");
        StandIn.until("the error toast", () -> ShadowToast.showedToast(activity.getString(R.string.error)));
        // A failed send leaves the form open.
        assertTrue(dialog.isShowing());
    }
}
