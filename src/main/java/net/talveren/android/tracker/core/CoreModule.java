/*
 * Registers the given Context and a DataStore built from it, so that both can be resolved by their
 * class.
 */
package net.talveren.android.tracker.core;

import android.content.Context;

import net.talveren.android.tracker.data.DataStore;

public final class CoreModule extends BindingModule
{
  private Context context;

  public CoreModule(Context context)
  {
    this.context = context;
  }

  @Override
  protected final void configure() {
    bind(Context.class, this.context);
    bind(DataStore.class, new DataStore(this.context));
  }
}
