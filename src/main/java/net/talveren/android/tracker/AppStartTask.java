/*
 * Records an app_start event if asked to, then sets the dispatch period to 0 so a dispatch runs at
 * once. forceSend posts it to the tracker thread.
 */
package net.talveren.android.tracker;

import java.util.Map;

final class AppStartTask
  implements Runnable {
    final boolean sendAppStart;
    final GreeServiceTracker tracker;

    AppStartTask(GreeServiceTracker tracker, boolean sendAppStart) {
        this.tracker = tracker;
        this.sendAppStart = sendAppStart;
    }

    @Override
    public final void run() {
        if (sendAppStart) tracker.storeLogEvent("app_start", (Map) null);
        tracker.setDispatchPeriod(0);
    }
}
