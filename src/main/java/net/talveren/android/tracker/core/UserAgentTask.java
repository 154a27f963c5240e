/*
 * Sets the GreeCore instance's userAgent from createUserAgent with its context; GreeCore runs or
 * posts this task on the main thread.
 */
package net.talveren.android.tracker.core;

final class UserAgentTask
  implements Runnable
{
  final GreeCore core;

  UserAgentTask(GreeCore core)
  {
    this.core = core;
  }

  @Override
  public final void run()
  {
    this.core.userAgent = GreeCore.createUserAgent(this.core.context);
  }
}
