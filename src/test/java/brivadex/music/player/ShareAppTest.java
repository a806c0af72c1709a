/*
 * Checks that drawer item 8 starts a chooser titled "Share with". The chooser wraps a plain-text
 * ACTION_SEND carrying the app's share text followed by its store link on the next line.
 */
package brivadex.music.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import brivadex.music.player.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareAppTest {

    @Test
    public void shareTheAppOpensAChooserWithTheTextAndTheStoreLink() {
        MainActivity activity = Screen.launch();
        Screen.drawer(activity, 8);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The send intent travels inside the chooser as its EXTRA_INTENT, so its action, type and
        // text are all read from there.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listen to your music with Music Player\nhttps://play.google.com/store/apps/details?id=brivadex.music.player",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
