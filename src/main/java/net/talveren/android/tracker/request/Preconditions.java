/*
 * Null checks that throw NullPointerException with the caller's message and otherwise return the
 * argument, so they can wrap an assignment.
 */
package net.talveren.android.tracker.request;

/**
 * Argument checks that throw NullPointerException with the given message.
 */
public final class Preconditions
{
    private Preconditions() {}

    public static <T> T checkNotNull(T obj, String message)
    {
        if (obj == null)
        {
            throw new NullPointerException(message);
        }
        return obj;
    }

    public static <T> T requireNonNull(T obj, String message)
    {
        // An alias that behaves exactly like checkNotNull.
        return checkNotNull(obj, message);
    }
}
