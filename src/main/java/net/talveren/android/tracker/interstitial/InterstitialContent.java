package net.talveren.android.tracker.interstitial;

/**
 * A loaded interstitial that is ready to be shown.
 */
public interface InterstitialContent {
}
