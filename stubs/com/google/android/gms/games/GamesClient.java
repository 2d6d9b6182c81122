/*
 * Stand-in for Google Play Games' GamesClient (play-services-games is not served). The stand-in
 * shows no popups, so where and at which gravity they would show is not kept.
 */
package com.google.android.gms.games;

import android.view.View;

public final class GamesClient {
    GamesClient() {
    }

    public void setViewForPopups(View gamesContentView) {
    }

    public void setGravityForPopups(int gravity) {
    }
}
