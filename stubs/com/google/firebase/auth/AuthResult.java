/*
 * Stand-in for Firebase Authentication's AuthResult (com.google.firebase.auth).
 * A plain stand-in written for this project: the result of a sign-in; the app reads nothing from
 * it.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
