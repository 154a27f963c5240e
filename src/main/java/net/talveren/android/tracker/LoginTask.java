/*
 * Stores a "login" event carrying the given JSON data, then sets the tracker's dispatch period to
 * 0.
 */
package net.talveren.android.tracker;

import org.json.JSONObject;

final class LoginTask implements Runnable {
  final GreeServiceTracker tracker;
  final JSONObject data;

  LoginTask(GreeServiceTracker tracker, JSONObject data) {
    this.tracker = tracker;
    this.data = data;
  }

  @Override
  public final void run() {
    this.tracker.storeLogEvent("login", this.data);

    this.tracker.setDispatchPeriod(0);
  }
}
