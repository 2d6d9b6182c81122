/*
 * Stand-in for Google Play Games' AnnotatedData (play-services-games is not served).
 */
package com.google.android.gms.games;

public final class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
