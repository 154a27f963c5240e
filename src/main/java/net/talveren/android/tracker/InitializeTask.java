/*
 * Initializes the tracker from its caller context and then applies the tracker's own consumer key;
 * it does nothing when the tracker already reports itself initialized.
 */
package net.talveren.android.tracker;

final class InitializeTask implements Runnable {
  final GreeServiceTracker tracker;
  InitializeTask(GreeServiceTracker tracker)
  {
    this.tracker = tracker;
  }

  @Override
  public final void run()
  {
    if (!this.tracker.mSdkIsInitialized) {
      this.tracker.initializeInternal(this.tracker.mCallerContext);
      this.tracker.configureConsumerKey(this.tracker.mCallerContext, this.tracker.getConsumerKey());
    }
  }
}
