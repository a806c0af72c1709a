/*
 * Robolectric tests that launch MainActivity and check which ad, tracking and analytics calls the
 * screens make, by reading the messages logged under each SDK's tag through ExtrasSteps.logs. Logs
 * pile up across every launch inside one test, so after the first screen the tests count matching
 * messages instead of comparing whole lists.
 */
package brivadex.music.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import brivadex.music.player.activities.MainActivity;

/** The ad SDK, tracker and Flurry stand-ins log each request; they serve no ad, so every ad request ends in its failure callback. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void gamesOpensTheAppWallAndSendsTheImpressionEvent() {
        MainActivity activity = Screen.launch();
        Screen.drawer(activity, 4);
        assertEquals("App wall: stand-in, no ads in this build", ShadowToast.getTextOfLatestToast());
        assertEquals("showAppWall", last(ExtrasSteps.logs("SDKManager")));
        String event = last(ExtrasSteps.logs("ModernTracker"));
        assertTrue(event, event.startsWith("sendEvent IMPRESSION {"));
        // The event text only has to contain each parameter name, so their order and their values
        // are left free.
        for (String param : Arrays.asList("aff=", "pub=", "app=", "request_type=appwall")) {
            assertTrue(event, event.contains(param));
        }
    }

    @Test
    public void adsAndAnalyticsAskTheirStandInsAndTheAppGoesOnAfterEachFailure() {
        ActivityController<MainActivity> first = Screen.start();
        MainActivity activity = first.get();
        // The first start must log exactly these calls in this order, and the tracker and
        // analytics exactly their start entries.
        assertEquals(Arrays.asList("loadNativeConfig", "init", "onStart"), ExtrasSteps.logs("SDKManager"));
        assertEquals(Collections.singletonList("activityStart MainActivity"), ExtrasSteps.logs("ModernTracker"));
        assertEquals(Arrays.asList("setReportLocation false", "init", "onStartSession"), ExtrasSteps.logs("FlurryAgent"));

        // Each time the player opens it asks for a banner; the failure hides the banner's place.
        ExtrasSteps.play(activity, "Blue Hour");
        ExtrasSteps.openPlayer(activity);
        ViewGroup banner = (ViewGroup) activity.findViewById(R.id.musicPager).findViewById(R.id.bannerLayout);
        assertEquals(Collections.singletonList("loadAd"), ExtrasSteps.logs("BannerView"));
        // Visibility 8 is View.GONE; with 0 children, the failed request added no ad view.
        assertEquals("8 0", banner.getVisibility() + " " + banner.getChildCount());
        activity.onBackPressed();
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, Screen.settle(activity));
        ExtrasSteps.openPlayer(activity);
        // Collapsing and reopening the player asks for a second banner, and its place stays
        // hidden.
        assertEquals(Arrays.asList("loadAd", "loadAd"), ExtrasSteps.logs("BannerView"));
        assertEquals(View.GONE, banner.getVisibility());

        // Ending the lifecycle is what logs the tracker's activityStop and the analytics session
        // end.
        first.pause().stop().destroy();
        assertEquals("activityStop MainActivity", last(ExtrasSteps.logs("ModernTracker")));
        assertEquals("onEndSession", last(ExtrasSteps.logs("FlurryAgent")));

        // The second launch asks for the interstitial; its failure schedules another try 30 s later.
        MainActivity second = Screen.start().get();
        assertEquals(1, count(ExtrasSteps.logs("SDKManager"), "createInterstitialAd"));
        assertEquals(1, count(ExtrasSteps.logs("SDKManager"), "preloadInterstitialAd"));
        // One second past the 30 s retry delay, so the single preload must have become two.
        ExtrasSteps.later(31000);
        assertEquals(2, count(ExtrasSteps.logs("SDKManager"), "preloadInterstitialAd"));
        ExtrasSteps.play(second, "Slow Walk");
        // Playback still works after all the failed ad requests.
        assertFalse(second.isFinishing());
    }

    /**
     * Launch counting: the first screen gets no interstitial, the second gets one; the third,
     * opened while the second lives, gets none but sends the only conversion, and the fourth,
     * after both close, gets the second interstitial with no new conversion.
     */
    @Test
    public void interstitialOncePerScreenFromTheSecondLaunchAndConversionOnEveryThirdLaunch() {
        ActivityController<MainActivity> first = Screen.start();
        assertEquals(0, count(ExtrasSteps.logs("SDKManager"), "createInterstitialAd"));
        first.pause().stop().destroy();
        ActivityController<MainActivity> second = Screen.start();
        assertEquals(1, count(ExtrasSteps.logs("SDKManager"), "createInterstitialAd"));
        // A third screen while the second still lives: no interstitial, but the third launch sends the conversion.
        ActivityController<MainActivity> third = Screen.start();
        assertEquals(1, count(ExtrasSteps.logs("SDKManager"), "createInterstitialAd"));
        assertEquals(1, count(ExtrasSteps.logs("ModernTracker"), "sendEvent CONVERSION"));
        second.pause().stop().destroy();
        third.pause().stop().destroy();
        Screen.start();
        assertEquals(2, count(ExtrasSteps.logs("SDKManager"), "createInterstitialAd"));
        assertEquals(1, count(ExtrasSteps.logs("ModernTracker"), "sendEvent CONVERSION"));
    }

    /**
     * Null on an empty list lets the assertion fail with a message instead of an index exception.
     */
    private static String last(List<String> messages) {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** How many messages start with this text. */
    private static int count(List<String> messages, String text) {
        int n = 0;
        for (String message : messages) {
            // Prefix match, so a CONVERSION event counts whatever parameters follow its name.
            if (message.startsWith(text)) {
                n++;
            }
        }
        return n;
    }
}
