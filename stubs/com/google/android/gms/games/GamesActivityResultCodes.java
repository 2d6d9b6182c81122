/*
 * Stand-in for Google Play Games' GamesActivityResultCodes (play-services-games is not served).
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_SIGN_OUT = 10001;
}
