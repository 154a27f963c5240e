/*
 * Records a "session_start" event and sets mStartTime, which SessionStopTask later reads. If a
 * session is already tracked, only the event is logged, with info "already started". Otherwise the
 * persistent store decides the start time: the clock is used when enough time has passed since the
 * last session, the stored earlier start is resumed when not, and the clock is used again when no
 * start was stored. Every path sets the dispatch period to 0.
 */
package net.talveren.android.tracker;

import android.util.Log;

import java.util.HashMap;
import java.util.TreeMap;

import net.talveren.android.tracker.request.MetaBuilder;

final class SessionStartTask implements Runnable {
  final GreeServiceTracker tracker;
  SessionStartTask(GreeServiceTracker tracker) { this.tracker = tracker; }

  @Override
  public final void run() {
    HashMap params = new HashMap();

    if (this.tracker.mTrackingSession) {
      params.put("info", "already started");
      this.tracker.storeLogEvent("session_start", params);

      this.tracker.setDispatchPeriod(0);
    } else {
      TreeMap stored = new TreeMap();
      // The store fills this map as a side effect. If the interval is too short, "start_time"
      // in it is the earlier session's start, which is resumed.
      if (this.tracker.mPersistEventStore.hasEnoughInterval(stored))
      {
        this.tracker.mStartTime = MetaBuilder.currentTimeSeconds();
        params.put("info", "enough interval");
        this.tracker.storeLogEvent("session_start", params);

        this.tracker.setDispatchPeriod(0);
      } else if (stored.containsKey("start_time")) {
        this.tracker.mStartTime = (Long) stored.get("start_time");

        params.put("info", "short interval");
        this.tracker.storeLogEvent("session_start", params);

        this.tracker.setDispatchPeriod(0);
      } else {
        Log.e("TrackerLog", "It is invalied to check interval of sessions.");
        this.tracker.mStartTime = MetaBuilder.currentTimeSeconds();
        params.put("info", "invalid time stored");
        this.tracker.storeLogEvent("session_start", params);

        this.tracker.setDispatchPeriod(0);
      }
      // Only the not-yet-tracking path sets this flag; SessionStopTask clears it, so a second
      // start before a stop takes the "already started" path.
      this.tracker.mTrackingSession = true;
    }
  }
}
