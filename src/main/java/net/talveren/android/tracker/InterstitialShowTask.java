/*
 * Hands interstitial creation to the caller activity's UI thread through InterstitialCreateTask,
 * and does nothing if no caller activity is set.
 */
package net.talveren.android.tracker;

final class InterstitialShowTask implements Runnable {
  final GreeServiceTracker tracker;

  InterstitialShowTask(GreeServiceTracker tracker) { this.tracker = tracker; }

  @Override
  public final void run() {
    if (this.tracker.mCallerActivity != null)
      this.tracker.mCallerActivity.runOnUiThread(new InterstitialCreateTask(this));
  }
}
