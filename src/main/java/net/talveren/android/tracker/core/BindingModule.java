package net.talveren.android.tracker.core;

/**
 * A set of bindings for the ServiceLocator. Subclasses declare them in configure() with bind.
 */
public abstract class BindingModule
{
  private Injector injector;

  protected abstract void configure();

  public final void configure(Injector injector)
  {
    // The injector must be set before configure() runs, because bind uses it.
    this.injector = injector;
    configure();
  }

  protected final void bind(Class clazz, Object instance)
  {
    this.injector.bind(clazz, instance);
  }
}
