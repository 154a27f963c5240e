/*
 * Posted by logClick to the tracker thread: stores the prepared payload as a click event, then
 * sets the dispatch period to 0 so a dispatch runs at once.
 */
package net.talveren.android.tracker;

import org.json.JSONObject;

final class ClickTask
  implements Runnable {
    final JSONObject payload;
    final GreeServiceTracker tracker;

    ClickTask(GreeServiceTracker tracker, JSONObject payload) {
        this.tracker = tracker;
        this.payload = payload;
    }

    @Override
    public final void run() {
        tracker.storeLogEvent("click", payload);
        tracker.setDispatchPeriod(0);
    }
}
