/*
 * Looks up service instances keyed by their class; an unregistered type yields null.
 */
package net.talveren.android.tracker.core;

import java.util.Map;

public final class ServiceMap
{
    private Map<Class<?>, Object> services;

    public ServiceMap(final Map<Class<?>, Object> services)
    {
        // The map is held by reference, not copied, so later changes to it show through get.
        this.services = services;
    }

    public final Object get(final Class<?> type)
    {
        return services.get(type);
    }

}
