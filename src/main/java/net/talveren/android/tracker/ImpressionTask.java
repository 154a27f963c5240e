/*
 * Posted by logImpression to the tracker thread: stores the payload as an impression event, then
 * sets the dispatch period to 0 so a dispatch runs at once.
 */
package net.talveren.android.tracker;

import org.json.JSONObject;

final class ImpressionTask
  implements Runnable {
    final JSONObject payload;
    final GreeServiceTracker tracker;

    ImpressionTask(GreeServiceTracker tracker, JSONObject payload) {
        this.tracker = tracker;
        this.payload = payload;
    }

    @Override
    public final void run() {
        tracker.storeLogEvent("impression", payload);
        tracker.setDispatchPeriod(0);
    }
}
