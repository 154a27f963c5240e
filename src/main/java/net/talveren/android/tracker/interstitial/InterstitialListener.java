package net.talveren.android.tracker.interstitial;

import net.talveren.android.tracker.request.AdError;

/**
 * Told on the UI thread how an interstitial load ended.
 */
public interface InterstitialListener {
    public void onLoadFailed(AdError error);

    /**
     * Called with the loaded view. Showing it is left to the listener.
     */
    public void onShown(InterstitialContent content);
}
