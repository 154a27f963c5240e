/*
 * Forwards dispatch callbacks to a GreeServiceTracker: event removal goes straight to its
 * persistent event store, while the finished notice is posted to the tracker's core handler as a
 * DispatchFinishedTask.
 */
package net.talveren.android.tracker;

final class GreeServiceTrackerListener implements DispatchListener
{
  final GreeServiceTracker tracker;
  GreeServiceTrackerListener(GreeServiceTracker tracker)
  {
    this.tracker = tracker;
  }
  @Override
  public final void removeEvents(int[] eventIds) {
    this.tracker.mPersistEventStore.removeEvents(eventIds);
  }

  @Override
  public final void onDispatchFinished() {
    this.tracker.mSdkCoreHandler.post(new DispatchFinishedTask(this));
  }
}
