/*
 * Checks showInterstitial end to end under Robolectric against the local ad server. It confirms
 * that the creative opens in a dialog and that a second request carries the stored cstore while
 * reusing the cached images. It confirms that back press, dismissInterstitial and stopSession each
 * close the ad. It also confirms that a refused request resets the flags so that a retry succeeds.
 */
package net.talveren.android.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import net.talveren.android.tracker.interstitial.InterstitialView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** showInterstitial against the local ad server, and each way the ad is closed. */
public class InterstitialTest extends TrackerTestBase {
    private Dialog showAd(Activity activity) throws Exception {
        // Counting posts first makes the wait require a new ad request, not an ad that was already
        // open.
        int shown = mAdPosts.size();
        mTracker.showInterstitial(activity);
        // Waits for both the request and the open dialog, because loading runs on its own thread
        // and its result is posted to the main looper.
        await(() -> (mAdPosts.size() > shown) && (mTracker.mInterstitialView != null) && mTracker.mInterstitialView.isOpen());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showInterstitialShowsTheCreativeOverTheActivity() throws Exception {
        initialize();
        Dialog dialog = showAd(activity());
        assertTrue(dialog.isShowing());
        // The dialog's content view holds the FrameLayout built by show. Child 0 is the frame
        // image and child 1 is the WebView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        WebView creative = (WebView) layout.getChildAt(1);
        assertTrue(Shadows.shadowOf(creative).getLastLoadedUrl().endsWith("/creative1.html"));
        // The first request sends an empty cstore string.
        assertEquals("", mAdPosts.get(0).getJSONObject("meta").getString("cstore"));
    }

    @Test
    public void nextRequestCarriesTheCstoreAndKeepsCachedImages() throws Exception {
        initialize();
        Activity activity = activity();
        showAd(activity);
        mTracker.dismissInterstitial();
        showAd(activity);
        // The second post carries the cstore object from the first reply. Each image was fetched
        // only once, because its url did not change.
        assertEquals(1, mAdPosts.get(1).getJSONObject("meta").getJSONObject("cstore").getInt("count"));
        assertEquals(List.of("/frame.png", "/button.png"), mGets);
    }

    @Test
    public void backPressDismissAndStopSessionCloseTheAd() throws Exception {
        initialize();
        Activity activity = activity();
        Dialog dialog = showAd(activity);
        // The first back press closes the ad and returns true. The second finds nothing open and
        // returns false, leaving the key to the activity.
        assertTrue(mTracker.onBackPressed());
        assertFalse(dialog.isShowing());
        assertFalse(InterstitialView.isShowing());
        assertFalse(mTracker.onBackPressed());

        dialog = showAd(activity);
        mTracker.dismissInterstitial();
        assertFalse(dialog.isShowing());
        assertNull(mTracker.getInterstitial());

        mTracker.startSession(activity);
        dialog = showAd(activity);
        mTracker.stopSession();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refusedAdRequestFailsAndTheNextCallTriesAgain() throws Exception {
        initialize();
        Activity activity = activity();
        mReplyCode = 503;
        mTracker.showInterstitial(activity);
        // A status of 503 is the server's reply code copied into the AdError.
        await(() -> (mTracker.mInterstitialView != null) && (mTracker.mInterstitialView.getStatus() == 503));
        assertFalse(InterstitialView.isShowing());
        assertFalse(InterstitialView.isLoading());
        // No dialog is built for the failed load.
        assertNull(ShadowDialog.getLatestDialog());

        mReplyCode = 200;
        assertTrue(showAd(activity).isShowing());
    }
}
