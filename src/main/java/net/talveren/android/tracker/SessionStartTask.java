package net.talveren.android.tracker;

import android.util.Log;

import java.util.HashMap;
import java.util.TreeMap;

import net.talveren.android.tracker.request.MetaBuilder;

/**
 * Opens a tracking session and records "session_start" with an "info" value that says how the
 * start time was chosen.
 */
final class SessionStartTask implements Runnable {
  final GreeServiceTracker tracker;
  SessionStartTask(GreeServiceTracker paramGreeServiceTracker) { this.tracker = paramGreeServiceTracker; }

  @Override
  public final void run() { HashMap localHashMap = new HashMap();

    // A second start while a session is open only logs "already started" and keeps the existing
    // start time.
    if (this.tracker.mTrackingSession) {
      localHashMap.put("info", "already started");
      this.tracker.storeLogEvent("session_start", localHashMap);

      this.tracker.setDispatchPeriod(0); } else {
      TreeMap localTreeMap = new TreeMap();
      // The store fills localTreeMap as a side effect. If the interval is too short, "start_time"
      // in it is the earlier session's start, which is resumed.
      if (this.tracker.mPersistEventStore.hasEnoughInterval(localTreeMap))
      {
        // A long enough gap begins a new session timed from now, in seconds.
        this.tracker.mStartTime = MetaBuilder.currentTimeSeconds();
        localHashMap.put("info", "enough interval");
        this.tracker.storeLogEvent("session_start", localHashMap);

        this.tracker.setDispatchPeriod(0);
      } else if (localTreeMap.containsKey("start_time")) {
        long l = this.tracker.mStartTime;
        // Resumes the stored start time, so a quick restart counts as one continuous session.
        this.tracker.mStartTime = ((Long)localTreeMap.get("start_time")).longValue();
        if (l != this.tracker.mStartTime) {
          String str = "mStartTime instance may be free : before = " + l + ", current = " + this.tracker.mStartTime;
        }

        localHashMap.put("info", "short interval");
        this.tracker.storeLogEvent("session_start", localHashMap);

        this.tracker.setDispatchPeriod(0);
      } else {
        // Neither branch yielded a stored start time, so the session is timed from now.
        Log.e("TrackerLog", "It is invalied to check interval of sessions.");
        this.tracker.mStartTime = MetaBuilder.currentTimeSeconds();
        localHashMap.put("info", "invalid time stored");
        this.tracker.storeLogEvent("session_start", localHashMap);

        this.tracker.setDispatchPeriod(0);
      }
      // Set in every branch of the else, so the next call takes the "already started" path.
      this.tracker.mTrackingSession = true;
    }
  }
}
