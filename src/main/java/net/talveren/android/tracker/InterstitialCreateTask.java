/*
 * Runs on the UI thread, posted there by InterstitialShowTask: it builds a fresh InterstitialView
 * for the caller activity and starts the interstitial, unless the stored view is already showing
 * or loading.
 */
package net.talveren.android.tracker;

import net.talveren.android.tracker.interstitial.InterstitialView;

final class InterstitialCreateTask implements Runnable {
  final InterstitialShowTask task;
  InterstitialCreateTask(InterstitialShowTask task) { this.task = task; }

  @Override
  public final void run()
  {
    if (this.task.tracker.mInterstitialView == null) {
      this.task.tracker.mInterstitialView = new InterstitialView(this.task.tracker.mCallerActivity);
    }
    else if ((InterstitialView.isShowing()) || (InterstitialView.isLoading())) {
      return;
    } else {
      this.task.tracker.mInterstitialView = new InterstitialView(this.task.tracker.mCallerActivity);
    }

    this.task.tracker.startInterstitial();
  }
}
