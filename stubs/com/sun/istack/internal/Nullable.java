package com.sun.istack.internal;

/**
 * Stand-in for JDK 8's internal annotation com.sun.istack.internal.Nullable, which later JDKs
 * and Maven Central don't have. It only marks a parameter that may be null.
 */
public @interface Nullable {
}
