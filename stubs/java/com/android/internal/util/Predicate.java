// Stand-in for the hidden platform interface com.android.internal.util.Predicate, which ACRA 4.9.2
// uses and which the SDK 35 framework no longer has.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
