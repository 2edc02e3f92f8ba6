/*
 * Stand-in for Google Play services' ApiException (com.google.android.gms.common.api).
 * A plain stand-in written for this project: the failure of a sign-in task.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
