package com.hg.coreframework;

/**
 * Events of the signed-in user, implemented in the game's native code. Each carries the user
 * identifier given to PlayGamesManager.init.
 */
public final class UserManager
{
	public static native void fireOnInitFinished();
	
	public static native void fireOnSignIn(String userIdentifier);
	
	public static native void fireOnSignInFailed(String userIdentifier);
	
	public static native void fireOnSignOut(String userIdentifier);
	
	public static native void fireOnSignOutFailed(String userIdentifier);
	
	public static native void fireOnAvatarReceived(String userIdentifier, int width, int height, byte[] pngData);
	
	public static native void fireOnAvatarFailed(String userIdentifier);
	
	public static native void fireOnShowAchievementsFinished(String userIdentifier);
	
	public static native void fireOnShowAchievementsFailed(String userIdentifier);
	
	/**
	 * @param achievementData	Three entries per achievement: id, progress in percent, unlocked
	 */
	public static native void fireOnAchievementsReceived(String userIdentifier, String[] achievementData);
	
	public static native void fireOnAchievementsFailed(String userIdentifier);
	
	private UserManager() {
		// Don't allow to create an instance of this class. Use the static methods instead.
	}
}
