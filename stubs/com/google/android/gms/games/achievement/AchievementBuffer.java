/*
 * Stand-in for Google Play Games' AchievementBuffer (play-services-games is not served).
 */
package com.google.android.gms.games.achievement;

import java.util.List;

public final class AchievementBuffer {
    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int position) {
        return achievements.get(position);
    }

    /** Frees the loaded data; the buffer is empty afterwards. */
    public void release() {
        achievements.clear();
    }
}
