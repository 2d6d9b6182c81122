/*
 * Stand-in for Google Play Games' Player (play-services-games is not served): the signed-in
 * account's player, whose icon is the account's picture when it has one.
 */
package com.google.android.gms.games;

import android.net.Uri;

public final class Player {
    private final String playerId;
    private final Uri iconImageUri;

    Player(String playerId, Uri iconImageUri) {
        this.playerId = playerId;
        this.iconImageUri = iconImageUri;
    }

    public String getPlayerId() {
        return playerId;
    }

    public boolean hasIconImage() {
        return iconImageUri != null;
    }

    public Uri getIconImageUri() {
        return iconImageUri;
    }
}
