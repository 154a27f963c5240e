package net.talveren.android.tracker;

/**
 * Sends a batch of stored events. It reports the ids that were delivered and the end of each
 * batch to its listener.
 */
public interface NetworkDispatcher {
    /**
     * May return at once. The outcome must reach the listener, with onDispatchFinished after each
     * batch.
     */
    public void dispatch(PersistedEvent[] events);

    public void setListener(DispatchListener listener);

    /** Drops a request that is still in flight. */
    public void cancel();
}
