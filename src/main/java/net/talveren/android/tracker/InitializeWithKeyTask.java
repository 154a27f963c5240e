/*
 * Runs the same steps as InitializeTask: unless the tracker is already initialized, it calls
 * initializeInternal on the caller context and then configureConsumerKey with getConsumerKey's
 * value.
 */
package net.talveren.android.tracker;

final class InitializeWithKeyTask implements Runnable {
  final GreeServiceTracker tracker;
  InitializeWithKeyTask(GreeServiceTracker tracker) {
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
