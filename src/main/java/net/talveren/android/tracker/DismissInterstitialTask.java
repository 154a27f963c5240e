/*
 * Closes the tracker's interstitial view and clears the field when run. stopInterstitial runs it
 * on the caller activity's UI thread.
 */
package net.talveren.android.tracker;

final class DismissInterstitialTask
  implements Runnable {
    final GreeServiceTracker tracker;

    DismissInterstitialTask(GreeServiceTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        if (tracker.mInterstitialView != null) {
            tracker.mInterstitialView.close();
            tracker.mInterstitialView = null;
        }
    }
}
