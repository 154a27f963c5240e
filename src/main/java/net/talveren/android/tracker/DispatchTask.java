package net.talveren.android.tracker;

/**
 * Runs one dispatch cycle on the handler thread.
 */
final class DispatchTask
  implements Runnable {
    /**
     * The tracker does the work; this only lets dispatch be posted as a Runnable.
     */
    final GreeServiceTracker tracker;

    DispatchTask(GreeServiceTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        tracker.dispatch();
    }
}
