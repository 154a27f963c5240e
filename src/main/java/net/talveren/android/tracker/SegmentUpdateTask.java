/*
 * Stores a "segment_update" event with the given JSON data; unlike the login and app start tasks,
 * it leaves the dispatch period unchanged.
 */
package net.talveren.android.tracker;

import org.json.JSONObject;

final class SegmentUpdateTask implements Runnable {
  final GreeServiceTracker tracker;
  final JSONObject data;

  SegmentUpdateTask(GreeServiceTracker tracker, JSONObject data) {
    this.tracker = tracker;
    this.data = data;
  }

  @Override
  public final void run() {
    this.tracker.storeLogEvent("segment_update", this.data);
  }
}
