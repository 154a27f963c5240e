package net.talveren.android.tracker;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Store log data 
 *
 */
interface EventStore {
    /** Store log information to localStorage.
     * @param eventTime current time
     * @param eventName such as custom, click, impression, payment etc.
     * @param hash the information about the event.
     */
    public void addEvent(long eventTime, String eventName, Map hash);
    public void addEvent(long eventTime, String eventName, JSONObject data);

    /** Delete the log data from localStorage.
     * @param eventIds the log IDs which want to delete.
     */
    public void removeEvents(int[] eventIds);

    /** Check whether the localStorage has this log information.
     * @param hash the log data.
     * @return true, if the localStorage has this log.
     */
    public boolean containsEvent(Map hash);

    /** Load the log data from localStorage.
     * @return the log data array.
     */
    public PersistedEvent[] loadEvents();

    /** Get the numbers of log.
     * @return the numbers of log which stored in logStorage.
     */
    public int count();

    /** Check whether a new session starts after enough time since the last one was stopped.
     * @param map receives "start_time" of the stopped session that is resumed.
     * @return true, if no stopped session is waiting to be sent.
     */
    public boolean hasEnoughInterval(TreeMap map);
}
