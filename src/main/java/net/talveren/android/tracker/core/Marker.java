package net.talveren.android.tracker.core;

/**
 * Annotation with no members; it carries no data of its own.
 */
public @interface Marker
{
}
