/*
 * Stand-in for Google Play Games' Achievement (play-services-games is not served): one of the
 * game's achievements with its progress.
 */
package com.google.android.gms.games.achievement;

public final class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String id;
    private final String name;
    private final int type;
    private final int currentSteps;
    private final int totalSteps;
    private final int state;

    /**
     * A standard achievement has a total of 1 step.
     */
    public Achievement(String id, String name, int type, int currentSteps, int totalSteps, int state) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
        this.state = state;
    }

    public String getAchievementId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public int getState() {
        return state;
    }
}
