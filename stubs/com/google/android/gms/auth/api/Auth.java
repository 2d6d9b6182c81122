/*
 * Stand-in for Google Play services' Auth entry point (sign-in needs Google Play services, which
 * can't be had here). See GoogleSignInApi for how the sign-in screen's answer is read.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
