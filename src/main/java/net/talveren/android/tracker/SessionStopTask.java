/*
 * Ends a session: it stores a "session_stop" event, stamps the end time, stores a "session" event
 * whose JSON holds start_time and end_time, and then clears the tracking flag.
 */
package net.talveren.android.tracker;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import net.talveren.android.tracker.request.MetaBuilder;

final class SessionStopTask implements Runnable {
  final GreeServiceTracker tracker;
  SessionStopTask(GreeServiceTracker tracker) { this.tracker = tracker; }

  @Override
  public final void run() {
    HashMap params = new HashMap();
    this.tracker.storeLogEvent("session_stop", params);

    this.tracker.mEndTime = MetaBuilder.currentTimeSeconds();

    JSONObject json = new JSONObject();
    // A start of zero or below (for example, a stop with no prior start) or a start after the end
    // is replaced by the end time; start 0 with end 1000 stores start_time 1000 and end_time 1000,
    // a zero-length session.
    if ((this.tracker.mStartTime <= 0L) || (this.tracker.mStartTime > this.tracker.mEndTime)) {
      Log.e("TrackerLog", "invalid start time : mStartTime = " + this.tracker.mStartTime + ", mEndTime = " + this.tracker.mEndTime);
      this.tracker.mStartTime = this.tracker.mEndTime;
    }
    try {
      json.put("start_time", this.tracker.mStartTime);
      json.put("end_time", this.tracker.mEndTime);
    } catch (JSONException e) {
      Log.e("TrackerLog", "strange time format");
    }
    this.tracker.storeLogEvent("session", json);

    // The period goes back to a short delay after the session ends, unlike the 0 used by start
    // events.
    this.tracker.setDispatchPeriod(GreeServiceTracker.DELAY_TIME_TO_SEND_SESSION);
    this.tracker.mTrackingSession = false;
  }
}
