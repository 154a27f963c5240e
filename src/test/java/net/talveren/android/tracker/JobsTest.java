/*
 * Drives each public GreeServiceTracker call the way an app would and checks what reaches the
 * local track server. Most tests call initialize first. Several move the Robolectric clock with
 * SystemClock.sleep so the tracker's delayed work runs, such as the six-second session send or the
 * sixty-second cycle.
 */
package net.talveren.android.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.talveren.android.tracker.core.ServiceLocator;
import net.talveren.android.tracker.data.DataStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** One test for each public job, as an app calls it. */
public class JobsTest extends TrackerTestBase {
    @Test
    public void initializeStoresDeviceInfoAndSendsAppStart() throws Exception {
        initialize();
        // initialize alone produces an app_start event. The first post's meta carries the consumer
        // key and the app version.
        assertNotNull(sent("app_start"));
        JSONObject meta = mTrackPosts.get(0).getJSONObject("meta");
        assertEquals(KEY, meta.getJSONObject("consumer").getString("consumer_key"));
        assertEquals("1.0", meta.getJSONObject("environment").getString("app_version"));
        assertEquals(KEY, mTracker.getConsumerKey());
    }

    @Test
    public void startSessionSendsSessionStart() throws Exception {
        initialize();
        mTracker.startSession(activity());
        awaitSent();
        // With no stored session, session_start reports "enough interval".
        assertEquals("enough interval", sent("session_start").getString("info"));
    }

    @Test
    public void stopSessionSendsTheSessionSixSecondsLater() throws Exception {
        initialize();
        mTracker.startSession(activity());
        awaitSent();
        mTracker.stopSession();
        idleTracker();
        // Right after stopSession two events are stored, and no session has been sent yet.
        assertEquals(2, mTracker.mPersistEventStore.count());
        // Moving the clock six seconds lets the delayed send of session_stop and session go out.
        SystemClock.sleep(6000);
        awaitSent();
        assertNotNull(sent("session_stop"));
        JSONObject session = sent("session");
        // The session's start_time must equal the tracker's own start time, and its end_time must
        // not be earlier.
        assertEquals(mTracker.mStartTime, session.getLong("start_time"));
        assertTrue(session.getLong("end_time") >= session.getLong("start_time"));
    }

    @Test
    public void logEventSendsACustomEvent() throws Exception {
        initialize();
        // The name and params go out inside a custom event.
        assertTrue(mTracker.logEvent("level_up", Collections.singletonMap("stage", "3")));
        awaitSent();
        JSONObject custom = sent("custom");
        assertEquals("level_up", custom.getString("name"));
        assertEquals("3", custom.getJSONObject("params").getString("stage"));
    }

    @Test
    public void logClickSendsTheClick() throws Exception {
        initialize();
        // Arguments map by position: the second becomes ad_area_id and the last becomes
        // click_position_y.
        assertTrue(mTracker.logClick(1, 2, 3, 40, 50));
        awaitSent();
        JSONObject click = sent("click");
        assertEquals(2, click.getInt("ad_area_id"));
        assertEquals(50, click.getInt("click_position_y"));
    }

    @Test
    public void logImpressionSendsTheImpression() throws Exception {
        initialize();
        assertTrue(mTracker.logImpression(7, 8, 9));
        awaitSent();
        assertEquals(9, sent("impression").getInt("creative_id"));
    }

    @Test
    public void logPaymentFromJsonSendsThePayment() throws Exception {
        initialize();
        // The purchase JSON gives the transaction id. The product's price string "$1.99" must come
        // out as price 1.99 with locale USD.
        assertTrue(mTracker.logPayment("{\"productId\":\"gem\",\"orderId\":\"o-1\",\"purchaseState\":0}",
                "{\"title\":\"Gem\",\"price\":\"$1.99\"}"));
        awaitSent();
        JSONObject payment = sent("payment");
        assertEquals("o-1", payment.getString("transaction_id"));
        assertEquals("USD", payment.getString("price_locale"));
        assertEquals(1.99, payment.getDouble("price"), 0);
    }

    @Test
    public void logPaymentFromFieldsSendsThePayment() throws Exception {
        initialize();
        // The product id, price 120 and currency JPY come straight from the arguments.
        assertTrue(mTracker.logPayment("gem", "Gem", 120, "JPY", 1, "o-2", 0));
        awaitSent();
        JSONObject payment = sent("payment");
        assertEquals("gem", payment.getString("product_id"));
        assertEquals("JPY", payment.getString("price_locale"));
        assertEquals(120, payment.getDouble("price"), 0);
    }

    @Test
    public void setUserIdLogsInAndFollowsTheSharedUserId() throws Exception {
        // commit writes the user id before initialize runs, so initialize finds it and logs it in.
        mApp.getSharedPreferences("Gree", 0).edit().putString("userid", "stored-user").commit();
        initialize();
        assertEquals("stored-user", sent("login").getString("user_id"));

        // A later change to the same key is sent as a new login through the preferences listener.
        mApp.getSharedPreferences("Gree", 0).edit().putString("userid", "other-user").commit();
        awaitSent();
        assertEquals("other-user", sent("login").getString("user_id"));

        assertTrue(mTracker.setUserId("direct-user"));
        awaitSent();
        assertEquals("direct-user", sent("login").getString("user_id"));
    }

    @Test
    public void setUserProfileStoresTheProfileAndSendsItWithTheNextCycle() throws Exception {
        initialize();
        assertTrue(mTracker.setUserProfile("1985", "07", "03", 2));
        idleTracker();
        Map profile = ((DataStore) ServiceLocator.get(DataStore.class)).getAll();
        // getAll keeps stored types, so this passes only if gender was stored as an Integer. The
        // birthday parts are joined as 1985-07-03.
        assertEquals(2, profile.get("gender"));
        assertEquals("1985-07-03", profile.get("birthday"));
        // The profile is stored at once but not sent yet. The sixty-second sleep below lets the
        // next cycle send it.
        assertNull(sent("segment_update"));

        SystemClock.sleep(60000);
        awaitSent();
        assertEquals("1985-07-03", sent("segment_update").getString("birthday"));
    }

    @Test
    public void forceSendSendsQueuedEventsInOneBatch() throws Exception {
        initialize();
        mTracker.setUserProfile("", "", "", 9);
        // The stored events arrive in one post, and the test compares their names in batch order.
        mTracker.forceSend(true);
        awaitSent();
        JSONArray batch = mTrackPosts.get(mTrackPosts.size() - 1).getJSONArray("events");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < batch.length(); i++) {
            names.add(batch.getJSONObject(i).getString("name"));
        }
        assertEquals(List.of("segment_update", "app_start"), names);
    }

    @Test
    public void offlineEventsStayStoredAndGoWithTheNextCycle() throws Exception {
        initialize();
        NetworkInfo network = setNetwork(null);
        // With no network the event stays stored. Two idle passes let any send attempt finish, and
        // exactly one row remains.
        mTracker.logEvent("offline", null);
        idleTracker();
        idleTracker();
        assertEquals(1, mTracker.mPersistEventStore.count());

        // Restoring the network and advancing sixty seconds lets the next cycle send the stored
        // event.
        setNetwork(network);
        SystemClock.sleep(60000);
        awaitSent();
        assertEquals("offline", sent("custom").getString("name"));
    }

    @Test
    public void setDispatcherSwapsTheSender() throws Exception {
        initialize();
        List<PersistedEvent> handed = new ArrayList<>();
        // The custom dispatcher records what it is handed, removes only the first id and finishes
        // at once, without any HTTP.
        assertTrue(mTracker.setDispatcher(new NetworkDispatcher() {
            DispatchListener mListener;

            @Override
            public void dispatch(PersistedEvent[] events) {
                Collections.addAll(handed, events);
                mListener.removeEvents(new int[] { events[0].id });
                mListener.onDispatchFinished();
            }

            @Override
            public void setListener(DispatchListener listener) {
                mListener = listener;
            }

            @Override
            public void cancel() {
            }
        }));
        int posts = mTrackPosts.size();
        mTracker.logImpression(1, 1, 1);
        awaitSent();
        assertEquals("impression", handed.get(0).name);
        // No new post reached the track server, so the swapped dispatcher replaced the HTTP one.
        assertEquals(posts, mTrackPosts.size());
    }

    @Test
    public void runOnServiceTrackerThreadRunsOnTheTrackerThread() throws Exception {
        // Before initialize the call is refused and returns false.
        assertFalse(mTracker.runOnServiceTrackerThread(() -> { }));
        initialize();
        String[] thread = new String[1];
        mTracker.runOnServiceTrackerThread(() -> thread[0] = Thread.currentThread().getName());
        idleTracker();
        // The runnable ran on the thread named GreeServiceTracker.
        assertEquals("GreeServiceTracker", thread[0]);
    }
}
