package net.talveren.android.tracker;

import org.json.JSONObject;

/**
 * One stored event as the dispatcher sends it: its row id in the store, time in seconds, name and
 * data.
 */
public final class PersistedEvent {
    public final int id;
    public final long time;
    public final String name;
    public final JSONObject data;

    /**
     * When loaded from the store, data is an empty object if the stored text was not valid JSON.
     */
    PersistedEvent(int id, long time, String name, JSONObject data) {
        this.id = id;
        this.time = time;
        this.name = name;
        this.data = data;
    }
}
