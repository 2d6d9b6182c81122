package com.hg.coreframework;

import android.app.Activity;
import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Holds the game's main activity and the callbacks that run each time it resumes.
 */
public final class Platform
{
	private static Activity mainActivity;
	private static final ArrayList<IResumeCallback> resumeCallbacks = new ArrayList<IResumeCallback>();
	
	public static Activity getMainActivity() {
		return mainActivity;
	}
	
	/**
	 * Called by the main activity when it is created.
	 */
	public static void setMainActivity(@NonNull Activity activity) {
		mainActivity = activity;
	}
	
	public static void registerOnResumeCallback(@NonNull IResumeCallback callback) {
		resumeCallbacks.add(callback);
	}
	
	/**
	 * Called by the main activity on each onResume.
	 */
	public static void onResume() {
		for (IResumeCallback callback : resumeCallbacks) {
			callback.handle();
		}
	}
	
	private Platform() {
		// Don't allow to create an instance of this class. Use the static methods instead.
	}
}
