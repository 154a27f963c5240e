/*
 * Posted by the seven-argument logPayment: stores the payload as a payment event, then sets the
 * dispatch period to 0 so a dispatch runs at once.
 */
package net.talveren.android.tracker;

import org.json.JSONObject;

final class PaymentTask
  implements Runnable {
    final JSONObject payload;
    final GreeServiceTracker tracker;

    PaymentTask(GreeServiceTracker tracker, JSONObject payload) {
        this.tracker = tracker;
        this.payload = payload;
    }

    @Override
    public final void run() {
        tracker.storeLogEvent("payment", payload);
        tracker.setDispatchPeriod(0);
    }
}
