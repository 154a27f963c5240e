/*
 * Gives each test a newly built tracker and a local HTTP server that records what the tracker
 * sends, plus helpers that drive its threads and read its store. Before each test the server
 * starts on a free port, the http.proxy properties route plain HTTP through it, and the tracker
 * singleton is cleared by reflection. handle records POST bodies and answers with mReplyCode;
 * idleTracker, await and awaitSent pump the main looper and the tracker thread so assertions see
 * finished work. After each test the server stops and the SQLite store is closed.
 */
package net.talveren.android.tracker;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts a fresh tracker for each test, with its HTTP routed through the proxy settings to a small
 * server on 127.0.0.1 that records what arrives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {
    /**
     * The consumer key that initialize passes to the tracker.
     */
    static final String KEY = "test-consumer-key";

    /** Each POST to /v1.0/track and /v1.0/adrequest, as JSON. */
    final List<JSONObject> mTrackPosts = new CopyOnWriteArrayList<>();
    /**
     * Any POST whose path is not /v1.0/track lands here.
     */
    final List<JSONObject> mAdPosts = new CopyOnWriteArrayList<>();
    /** Paths asked for with GET. */
    final List<String> mGets = new CopyOnWriteArrayList<>();
    /** The status that track and adrequest answer, and how many requests it refused. */
    volatile int mReplyCode = 200;
    /**
     * Counts POSTs answered with a code other than 200; read by tests from their own thread.
     */
    final AtomicInteger mRefused = new AtomicInteger();

    HttpServer mServer;
    GreeServiceTracker mTracker;
    Application mApp;

    @Before
    public void startServerAndTracker() throws Exception {
        // Port 0 lets the system pick a free port, read back for the proxy setting.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));

        Field instance = GreeServiceTracker.class.getDeclaredField("mTracker");
        instance.setAccessible(true);
        // Clearing the static instance makes getInstance build a new tracker for this test.
        instance.set(null, null);
        mTracker = GreeServiceTracker.getInstance();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServerAndStore() throws InterruptedException {
        mServer.stop(0);
        // The store is null in tests that never call initialize, such as the key and injector
        // checks.
        if (mTracker.mPersistEventStore != null) {
            // Pending tracker work runs before the store is closed, so no queued task meets a
            // closed database.
            idleTracker();
            ((SqliteEventStore) mTracker.mPersistEventStore).close();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply = new byte[0];
        // Read once per request; GETs ignore it and always get 200.
        int code = mReplyCode;
        if ("GET".equals(exchange.getRequestMethod())) {
            mGets.add(path);
            // Paths ending in .png get a short fixed byte reply; any other GET gets a small HTML
            // page.
            reply = path.endsWith(".png") ? new byte[] { (byte) 0x89, 'P', 'N', 'G' } : "<html>ad</html>".getBytes("UTF-8");
            code = 200;
        } else if (code != 200) {
            mRefused.incrementAndGet();
        } else {
            try {
                JSONObject body = new JSONObject(new String(read(exchange.getRequestBody()), "UTF-8"));
                if (path.equals("/v1.0/track")) {
                    mTrackPosts.add(body);
                } else {
                    mAdPosts.add(body);
                    String base = "http://127.0.0.1:" + mServer.getAddress().getPort();
                    // The creative URL and cstore count follow the number of ad POSTs so far: the
                    // second adrequest gets creative2.html and count 2.
                    reply = new JSONObject().put("creative_url", base + "/creative" + mAdPosts.size() + ".html")
                            .put("frame_url", base + "/frame.png").put("button_url", base + "/button.png")
                            .put("cstore", new JSONObject().put("count", mAdPosts.size())).toString().getBytes("UTF-8");
                }
            } catch (Exception e) {
                // A body that is not JSON is answered 400 and not recorded.
                code = 400;
            }
        }
        // A length of -1 tells HttpExchange that no body follows.
        exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Runs everything already posted to the tracker's thread. */
    void idleTracker() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // The countdown is queued behind work already posted, so its arrival means that work has
        // run; a false return or a 10 s timeout fails the test.
        assertTrue(mTracker.runOnServiceTrackerThread(latch::countDown));
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    /** Waits, running the main looper and the tracker's thread, until the condition holds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds with 10 ms sleeps, so about 5 s of sleep in total before failing.
        for (int i = 0; i < 500; i++) {
            // The main looper runs first, since what it runs may queue work that idleTracker then
            // drains.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            idleTracker();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    boolean dispatcherIdle() {
        try {
            // Reads a private flag by reflection; lookup failures become AssertionError.
            Field busy = GreeServiceTracker.class.getDeclaredField("mDispatcherIsBusy");
            busy.setAccessible(true);
            return !busy.getBoolean(mTracker);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the store is empty and no batch is in flight. */
    void awaitSent() throws InterruptedException {
        await(() -> (mTracker.mPersistEventStore.count() == 0) && dispatcherIdle());
    }

    Activity activity() {
        // setup() drives the activity through creation, start and resume.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Sets the active network, null for none, and returns the one it replaced. */
    NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo old = cm.getActiveNetworkInfo();
        // The shadow changes what getActiveNetworkInfo returns; null means the device is offline.
        Shadows.shadowOf(cm).setActiveNetworkInfo(network);
        return old;
    }

    /** The data of each stored event of that name, oldest first. */
    List<JSONObject> stored(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (PersistedEvent event : mTracker.mPersistEventStore.loadEvents()) {
            if (event.name.equals(name)) {
                found.add(event.data);
            }
        }
        return found;
    }

    void initialize() throws InterruptedException {
        mTracker.initialize(mApp, KEY);
        // Tests begin only after the startup events are sent and the store is empty.
        awaitSent();
    }

    /** The data of the last event of that name that reached the server, or null. */
    JSONObject sent(String name) {
        JSONObject found = null;
        for (JSONObject post : mTrackPosts) {
            JSONArray events = post.optJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (name.equals(events.optJSONObject(i).optString("name"))) {
                    // A later match overwrites an earlier one, so the last matching event wins.
                    found = events.optJSONObject(i).optJSONObject("data");
                }
            }
        }
        return found;
    }
}
