/*
 * Stand-in for Google Play services' OnCompleteListener (com.google.android.gms.tasks).
 * A plain stand-in written for this project.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
