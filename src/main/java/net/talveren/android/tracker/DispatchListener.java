package net.talveren.android.tracker;

/**
 * Told by a NetworkDispatcher which events were delivered and when a batch is done.
 */
public interface DispatchListener {
    /**
     * Ids are the row ids of delivered events only.
     */
    public void removeEvents(int[] eventIds);

    /**
     * Called once after every batch, whether it was delivered or not.
     */
    public void onDispatchFinished();
}
