/*
 * Listener that startInterstitial attaches before loading a view. When content reports it is
 * shown, the handler calls show on it as an InterstitialView. Load failures get no handling here.
 */
package net.talveren.android.tracker;

import net.talveren.android.tracker.interstitial.InterstitialContent;
import net.talveren.android.tracker.interstitial.InterstitialListener;
import net.talveren.android.tracker.interstitial.InterstitialView;
import net.talveren.android.tracker.request.AdError;

final class InterstitialEventHandler
  implements InterstitialListener {
    final GreeServiceTracker tracker;

    InterstitialEventHandler(GreeServiceTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onLoadFailed(AdError error) {
    }

    /**
     * The cast requires the content to be an InterstitialView; anything else throws
     * ClassCastException.
     */
    @Override
    public final void onShown(InterstitialContent content) {
        ((InterstitialView)content).show();
    }
}
