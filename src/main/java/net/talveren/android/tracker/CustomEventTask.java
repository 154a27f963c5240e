/*
 * Posted by logEvent to the tracker thread: stores the payload as a custom event, then sets the
 * dispatch period to 0 so a dispatch runs at once.
 */
package net.talveren.android.tracker;

import org.json.JSONObject;

final class CustomEventTask
  implements Runnable {
    final JSONObject payload;
    final GreeServiceTracker tracker;

    CustomEventTask(GreeServiceTracker tracker, JSONObject payload) {
        this.tracker = tracker;
        this.payload = payload;
    }

    @Override
    public final void run() {
        tracker.storeLogEvent("custom", payload);
        tracker.setDispatchPeriod(0);
    }
}
