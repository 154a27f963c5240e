/*
 * Sends stored events over HTTP. dispatch starts a thread that builds one JSON body from
 * RequestBuilder's meta plus an events array and posts it with the static post helper. On a 2xx
 * reply it hands every event id back to the listener. onDispatchFinished follows every batch,
 * delivered or not. While send runs, the open connection sits in a volatile field, so cancel on
 * another thread can disconnect it. InterstitialView also uses post for its ad request.
 */
package net.talveren.android.tracker;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import net.talveren.android.tracker.request.RequestBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The default dispatcher: posts each batch, with the meta of RequestBuilder, to the track url on a
 * thread of its own.
 */
public final class HttpDispatcher implements NetworkDispatcher {
    /**
     * Set through setListener. dispatch reads it once per call, so a later setListener does not
     * reach a batch already running.
     */
    private DispatchListener mListener;
    /**
     * Volatile because send writes it on the dispatch thread while cancel reads it from the
     * caller's thread. It is null whenever send is not running.
     */
    private volatile HttpURLConnection mConnection;

    HttpDispatcher() {
    }

    /**
     * Opens a POST to the "url" header, sets the other non-null headers and writes the body. The
     * caller reads the reply.
     */
    public static HttpURLConnection post(Map headers, String body) throws IOException {
        // The "url" entry must be present. It becomes the target and is skipped when the other
        // entries are copied as request headers.
        HttpURLConnection connection = (HttpURLConnection) new URL((String) headers.get("url")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        Iterator iterator = headers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry header = (Map.Entry) iterator.next();
            // Entries with a null value are left out of the request headers.
            if (!"url".equals(header.getKey()) && (header.getValue() != null)) {
                connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
            }
        }
        // Getting the output stream opens the connection. No reply is read here, so the caller's
        // getResponseCode is where the wait for the server happens.
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return connection;
    }

    @Override
    public void setListener(DispatchListener listener) {
        mListener = listener;
    }

    @Override
    public void dispatch(final PersistedEvent[] events) {
        // Copied before the thread starts, so the thread uses the listener that was set when
        // dispatch was called.
        final DispatchListener listener = mListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Ids are reported only when the whole batch got a 2xx. On failure no ids
                    // reach the listener, so nothing is removed through this path.
                    if (send(events)) {
                        int[] ids = new int[events.length];
                        for (int i = 0; i < events.length; i++) {
                            ids[i] = events[i].id;
                        }
                        listener.removeEvents(ids);
                    }
                } finally {
                    // In finally, so the end of the batch is reported even if send or removeEvents
                    // throws.
                    listener.onDispatchFinished();
                }
            }
        }, "HttpDispatcher").start();
    }

    @Override
    public void cancel() {
        // Read into a local once, so a send clearing the field at the same moment cannot null it
        // between the check and the call.
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Returns true only on a 2xx reply.
     */
    private boolean send(PersistedEvent[] events) {
        try {
            RequestBuilder builder = new RequestBuilder();
            Map headers = builder.buildHeaders("track");
            JSONArray array = new JSONArray();
            for (PersistedEvent event : events) {
                // Each entry is {name, time, data}, e.g.
                // {"name":"custom","time":120,"data":{...}}, with time in seconds as
                // PersistedEvent holds it.
                array.put(new JSONObject().put("name", event.name).put("time", event.time).put("data", event.data));
            }
            JSONObject body = new JSONObject(builder.toJson()).put("events", array);
            mConnection = post(headers, body.toString());
            int code = mConnection.getResponseCode();
            mConnection.disconnect();
            // Integer division keeps the hundreds digit. 204 / 100 = 2 counts as delivered, while
            // 301 / 100 = 3 and 503 / 100 = 5 do not.
            return (code / 100) == 2;
        } catch (IOException | JSONException e) {
            Log.e("TrackerLog", "Failed to send events : " + e.getMessage());
            return false;
        } finally {
            // Cleared on every exit, so a cancel after the send has ended has nothing to
            // disconnect.
            mConnection = null;
        }
    }
}
