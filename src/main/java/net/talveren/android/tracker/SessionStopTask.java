package net.talveren.android.tracker;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import net.talveren.android.tracker.request.MetaBuilder;

/**
 * Closes the session: records "session_stop", then a "session" event that holds start_time and
 * end_time in seconds.
 */
final class SessionStopTask implements Runnable {
  final GreeServiceTracker tracker;
  SessionStopTask(GreeServiceTracker paramGreeServiceTracker) { this.tracker = paramGreeServiceTracker; }

  @Override
  public final void run() {
    HashMap localHashMap = new HashMap();
    this.tracker.storeLogEvent("session_stop", localHashMap);

    this.tracker.mEndTime = MetaBuilder.currentTimeSeconds();

    long l1;
    long l2;
    JSONObject localJSONObject = new JSONObject();
    // A start time that is unset (0 or less) or later than the end would give a negative length.
    // It is clamped to the end time, which gives a zero-length session. For example, start 0 and
    // end 1700 gives 1700/1700.
    if ((this.tracker.mStartTime <= 0L) || (this.tracker.mStartTime > this.tracker.mEndTime)) {
      Log.e("TrackerLog", "invalid start time : mStartTime = " + this.tracker.mStartTime + ", mEndTime = " + this.tracker.mEndTime);
      this.tracker.mStartTime = this.tracker.mEndTime;
    }
    l1 = this.tracker.mStartTime;
    l2 = this.tracker.mEndTime;
    try {
      localJSONObject.put("start_time", l1);
      localJSONObject.put("end_time", l2);
    } catch (JSONException localJSONException) {
      Log.e("TrackerLog", "strange time format");
    }
    this.tracker.storeLogEvent("session", localJSONObject);

    // The period goes back to 6 after the session ends, unlike the 0 used by start events.
    this.tracker.setDispatchPeriod(6);
    // Cleared last so that a new start after this point opens a fresh session.
    this.tracker.mTrackingSession = false;
  }
}
