package net.talveren.android.tracker.core;

import android.content.Context;

import net.talveren.android.tracker.request.Preconditions;

public final class ServiceLocator
{
    /** The service map */
    private static volatile ServiceMap registry;

    /**
     * Register the service module
     * 
     * @param context
     */
    public static synchronized void init(final Context context)
    {
        // argument check
        Preconditions.checkNotNull(context, "Context is null");

        // Only the core module is bound; add further modules to this array so they configure the
        // same injector.
        final BindingModule[] modules = { new CoreModule(context) };

        // assign services
        final Injector injector = Injector.create();
        for (final BindingModule module : modules)
        {
            module.configure(injector);
        }
        // Singletons are created only after every module has configured its bindings.
        injector.initSingletons();

        // overwrite the registry
        registry = new ServiceMap(injector.getInstances());
    }

    /** return instance of the given class type */
    public static Object get(final Class<?> type)
    {
        // Throws NullPointerException if init has not been called yet; returns null for an unbound
        // type.
        return registry.get(type);
    }
}
