/*
 * Initializes the tracker with the given consumer key if it is not yet initialized, then stores an
 * "app_start" event with no data and sets the dispatch period to 0.
 */
package net.talveren.android.tracker;

import java.util.Map;

final class AppStartTask2 implements Runnable {
  final GreeServiceTracker tracker;
  final String consumerKey;
  AppStartTask2(GreeServiceTracker tracker, String consumerKey) {
    this.tracker = tracker;
    this.consumerKey = consumerKey;
  }

  @Override
  public final void run()
  {
    if (!this.tracker.mSdkIsInitialized) {
      this.tracker.initializeInternal(this.tracker.mCallerContext);
      this.tracker.configureConsumerKey(this.tracker.mCallerContext, this.consumerKey);
    }
    this.tracker.storeLogEvent("app_start", (Map) null);

    this.tracker.setDispatchPeriod(0);
  }
}
