/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks).
 * A plain, working stand-in written for this project: the result of an operation that has already
 * finished; made by Tasks.forResult / Tasks.forException.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /** The result, or throws the failure when it is an exceptionType. */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;

    /** The failure, or null when the task succeeded. */
    public abstract Exception getException();

    /** Calls the listener with this task on the main thread (posted to the main looper). */
    public abstract Task<TResult> addOnCompleteListener(Activity activity,
            OnCompleteListener<TResult> listener);

    /** Calls the listener with this task on the main thread (posted to the main looper). */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(null, listener);
    }
}
