/*
 * Stand-in for Google Play Games' AchievementsClient (play-services-games is not served). The
 * game's achievements and their progress live in memory: the host defines them with
 * defineAchievements. A call on an id that is not defined fails as the service fails it.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class AchievementsClient {
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private static final LinkedHashMap<String, Achievement> achievements = new LinkedHashMap<>();

    /**
     * The host's call: replaces the game's achievements with these.
     */
    public static void defineAchievements(Achievement... definitions) {
        achievements.clear();
        for (Achievement achievement : definitions) {
            achievements.put(achievement.getAchievementId(), achievement);
        }
    }

    AchievementsClient() {
    }

    public Task<Void> unlockImmediate(String id) {
        Achievement a = achievements.get(id);
        if (a == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "Unknown achievement " + id)));
        }
        achievements.put(id, new Achievement(id, a.getName(), a.getType(), a.getTotalSteps(), a.getTotalSteps(), Achievement.STATE_UNLOCKED));
        return Tasks.forResult(null);
    }

    /**
     * Sets the achievement to at least numSteps, at most its total; reaching the total unlocks it.
     */
    public void setSteps(String id, int numSteps) {
        Achievement a = achievements.get(id);
        if (a != null) {
            int steps = Math.max(a.getCurrentSteps(), Math.min(numSteps, a.getTotalSteps()));
            int state = steps == a.getTotalSteps() ? Achievement.STATE_UNLOCKED : a.getState();
            achievements.put(id, new Achievement(id, a.getName(), a.getType(), steps, a.getTotalSteps(), state));
        }
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(achievements.values()))));
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_VIEW_ACHIEVEMENTS));
    }
}
