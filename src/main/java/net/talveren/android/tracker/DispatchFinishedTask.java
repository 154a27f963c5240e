/*
 * Reports a finished dispatch by calling dispatchFinished on the GreeServiceTracker singleton.
 */
package net.talveren.android.tracker;

final class DispatchFinishedTask implements Runnable
{
  final GreeServiceTrackerListener listener;
  DispatchFinishedTask(GreeServiceTrackerListener l)
  {
    this.listener = l;
  }

  @Override
  public final void run()
  {
    GreeServiceTracker.getInstance().dispatchFinished();
  }
}
