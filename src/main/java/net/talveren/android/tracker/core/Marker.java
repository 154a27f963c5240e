/*
 * Empty annotation retained at runtime, so reflection can detect it.
 */
package net.talveren.android.tracker.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Marker
{
}
