/*
 * Stores the given map as a page_view event on the tracker thread. Unlike the other event tasks,
 * it leaves the dispatch period unchanged.
 */
package net.talveren.android.tracker;

import java.util.Map;

final class PageViewTask
  implements Runnable {
    final Map params;
    final GreeServiceTracker tracker;

    PageViewTask(GreeServiceTracker tracker, Map params) {
        this.tracker = tracker;
        this.params = params;
    }

    @Override
    public final void run() {
        tracker.storeLogEvent("page_view", params);
    }
}
