/*
 * Stand-in for Google Play Games' PlayersClient (play-services-games is not served): the player of
 * the account the client was made for is the only one known.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayersClient {
    private final Player player;

    PlayersClient(GoogleSignInAccount account) {
        player = new Player(account.getId(), account.getPhotoUrl());
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(player);
    }

    public Task<AnnotatedData<Player>> loadPlayer(String playerId) {
        return Tasks.forResult(new AnnotatedData<>(player.getPlayerId().equals(playerId) ? player : null));
    }
}
