/*
 * Checks the rules the tracker applies before events reach the network: profile and payment
 * validation, how a session start time is chosen, start-time clamping at session stop, retry after
 * a refused send, base URL per environment, key validation and injector bindings. Most tests call
 * initialize and then setNetwork(null), read the results back with stored(), and drain queued work
 * with idleTracker first. The refused-send test keeps the network so the local server can answer
 * 503 and then 200.
 */
package net.talveren.android.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talveren.android.tracker.core.Injector;
import net.talveren.android.tracker.core.KeyValidator;
import net.talveren.android.tracker.core.Marker;
import net.talveren.android.tracker.core.ServiceLocator;
import net.talveren.android.tracker.data.DataStore;
import net.talveren.android.tracker.request.MetaBuilder;
import net.talveren.android.tracker.request.ServerUrls;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the jobs rest on. Events stay in the store, with no network, unless a test says. */
public class RulesTest extends TrackerTestBase {
    @Test
    public void setUserProfileChecksBirthdayAndGender() throws Exception {
        initialize();
        setNetwork(null);
        assertTrue(mTracker.setUserProfile("1985", "07", "03", 1));
        // All-empty birthday parts are accepted, here with gender 9.
        assertTrue(mTracker.setUserProfile("", "", "", 9));
        // A birthday with only some parts empty is refused.
        assertFalse(mTracker.setUserProfile("1985", "", "03", 0));
        assertFalse(mTracker.setUserProfile("85", "07", "03", 2));
        assertFalse(mTracker.setUserProfile("1985", "07", "03", 5));
        idleTracker();

        // Updates are indexed in call order, and there are five of them, so calls that return
        // false still store an update; the refused call with a partial birthday stores it empty.
        List<JSONObject> updates = stored("segment_update");
        assertEquals("1985-07-03", updates.get(0).getString("birthday"));
        assertEquals("", updates.get(1).getString("birthday"));
        assertEquals("", updates.get(2).getString("birthday"));
        // The fifth call returned false for gender 5, yet its update keeps that gender.
        assertEquals(5, updates.get(4).getInt("gender"));
        // The profile store holds the values of the last call, including gender 5.
        Map profile = ((DataStore) ServiceLocator.get(DataStore.class)).getAll();
        assertEquals(5, profile.get("gender"));
        assertEquals("1985-07-03", profile.get("birthday"));
    }

    @Test
    public void logPaymentTakesTheCurrencyFromThePriceSymbolAndRefusesBadInput() throws Exception {
        initialize();
        setNetwork(null);
        // The currency comes from the price prefix: a yen sign gives JPY, a euro sign EUR, and a
        // letter code such as CHF is kept as is.
        String[] prices = { "\u00a5120", "\u20ac2.50", "CHF5.00" };
        for (String price : prices) {
            assertTrue(mTracker.logPayment(null, "{\"title\":\"Gem\",\"price\":\"" + price + "\"}"));
        }
        // These three calls store nothing, since exactly four payments are expected below.
        assertFalse(mTracker.logPayment(null, null));
        assertFalse(mTracker.logPayment("not json", null));
        assertFalse(mTracker.logPayment("{\"productId\":\"gem\",\"purchaseState\":0}", null));
        // This returns false, yet it supplies the fourth stored payment: USD, with an empty
        // product_id.
        assertFalse(mTracker.logPayment(null, "gem", 1, "USD", 0, "o-1", 0));
        idleTracker();

        List<String> currencies = new ArrayList<>();
        for (JSONObject payment : stored("payment")) {
            currencies.add(payment.getString("price_locale"));
        }
        assertEquals(List.of("JPY", "EUR", "CHF", "USD"), currencies);
        assertEquals("", stored("payment").get(3).getString("product_id"));
    }

    @Test
    public void sessionStartSaysHowItsStartTimeWasChosen() throws Exception {
        initialize();
        setNetwork(null);
        Activity activity = activity();
        // The first start records "enough interval" and the second, still in a session, "already
        // started".
        mTracker.startSession(activity);
        mTracker.startSession(activity);
        idleTracker();
        long start = mTracker.mStartTime;

        mTracker.stopSession();
        idleTracker();
        // With the start time zeroed, a restart soon after stopping takes back the earlier start
        // time and records "short interval", and no session event is left in the store.
        mTracker.mStartTime = 0;
        mTracker.startSession(activity);
        idleTracker();
        assertEquals(start, mTracker.mStartTime);
        assertEquals(0, stored("session").size());

        mTracker.stopSession();
        idleTracker();
        // A session event stored straight into the store before the next start leads to the fourth
        // info, "invalid time stored".
        mTracker.mPersistEventStore.addEvent(MetaBuilder.currentTimeSeconds(), "session", new JSONObject());
        mTracker.startSession(activity);
        idleTracker();

        List<String> infos = new ArrayList<>();
        for (JSONObject sessionStart : stored("session_start")) {
            infos.add(sessionStart.getString("info"));
        }
        assertEquals(List.of("enough interval", "already started", "short interval", "invalid time stored"), infos);
    }

    @Test
    public void stopSessionClampsAStartTimeLaterThanTheEnd() throws Exception {
        initialize();
        setNetwork(null);
        mTracker.startSession(activity());
        idleTracker();
        // A start time 1000 s after now must come out equal to the end time in the stored session.
        mTracker.mStartTime = MetaBuilder.currentTimeSeconds() + 1000;
        mTracker.stopSession();
        idleTracker();
        JSONObject session = stored("session").get(0);
        assertEquals(session.getLong("end_time"), session.getLong("start_time"));
    }

    @Test
    public void refusedSendKeepsTheEventsForTheNextTry() throws Exception {
        initialize();
        // The server counts the refused POST, and the event stays in the store.
        mReplyCode = 503;
        mTracker.logEvent("kept", null);
        await(() -> (mRefused.get() == 1) && dispatcherIdle());
        assertEquals(1, mTracker.mPersistEventStore.count());

        mReplyCode = 200;
        // A minute passes on the test clock before the next try, which now gets 200 and empties
        // the store.
        SystemClock.sleep(60000);
        awaitSent();
        assertEquals("kept", sent("custom").getString("name"));
    }

    @Test
    public void serverUrlsFollowTheDevelopmentMode() throws Exception {
        initialize();
        // After initialize the base is the sandbox one; null arguments give the https production
        // base.
        assertEquals("http://api-st-sb.talveren.net/", ServerUrls.getBaseUrl());
        ServerUrls.setEnvironment(null, null);
        assertEquals("https://api-st.talveren.net/", ServerUrls.getBaseUrl());
        // Named modes build the host from the second argument; "custom" takes it as the whole
        // base, and "sandbox" needs none.
        ServerUrls.setEnvironment("staging", "2");
        assertEquals("http://api-st-2.talveren.net/", ServerUrls.getBaseUrl());
        ServerUrls.setEnvironment("develop", "x");
        // getApiHost gives the host alone, with no scheme or trailing slash.
        assertEquals("api-st-dev-x.dev.gree-dev.net", ServerUrls.getApiHost());
        ServerUrls.setEnvironment("developSandbox", "x");
        assertEquals("http://api-st-sb-dev-x.dev.gree-dev.net/", ServerUrls.getBaseUrl());
        ServerUrls.setEnvironment("custom", "http://tracker.test/");
        assertEquals("http://tracker.test/", ServerUrls.getBaseUrl());
        ServerUrls.setEnvironment("sandbox", null);
        assertEquals("http://api-st-sb.talveren.net/", ServerUrls.getBaseUrl());
    }

    @Test
    public void keyValidatorRefusesEmptyAndReservedKeys() {
        assertTrue(KeyValidator.isAllowedKey("developmentMode"));
        // Case of an ordinary key does not matter; only empty, null and reserved keys are refused.
        assertTrue(KeyValidator.isAllowedKey("Token"));
        assertFalse(KeyValidator.isAllowedKey(""));
        assertFalse(KeyValidator.isAllowedKey(null));
        assertFalse(KeyValidator.isAllowedKey("consumerSecret"));
    }

    @Test
    public void injectorRefusesBadBindingsAndFillsMarkedConstructors() throws Exception {
        Injector injector = Injector.create();
        // bind refuses a null type or instance with NullPointerException, and an instance not of
        // the type with IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> injector.bind(null, "x"));
        assertThrows(NullPointerException.class, () -> injector.bind(String.class, null));
        assertThrows(IllegalArgumentException.class, () -> injector.bind(String.class, 1));
        injector.bind(CharSequence.class, "x");
        assertEquals("x", injector.getInstances().get(CharSequence.class));

        // NeedsText is put into the private implementations map by reflection, as its own
        // implementation, so initSingletons builds it.
        Field implementations = Injector.class.getDeclaredField("implementations");
        implementations.setAccessible(true);
        ((Map) implementations.get(injector)).put(NeedsText.class, NeedsText.class);
        injector.initSingletons();
        // The @Marker constructor got its CharSequence from the instance bound above.
        assertEquals("x", ((NeedsText) injector.getInstances().get(NeedsText.class)).mText);
    }

    /**
     * Has only the marked constructor, so the injector must fill its parameter from a binding.
     */
    static class NeedsText {
        final CharSequence mText;

        @Marker
        NeedsText(CharSequence text) {
            mText = text;
        }
    }
}
