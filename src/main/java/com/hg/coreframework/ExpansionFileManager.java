package com.hg.coreframework;

import android.Manifest;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;

/**
 * Class to register the game expansion file paths and check them when the app starts.
 * If necessary, the downloader is started by launching {@link ExpansionFileBrigeActivity}
 * and showing its progress. The download can be paused, resumed and retried there.
 */

public final class ExpansionFileManager {
	
	public static final String LOG_TAG = "ExpansionFileManager";
	
	/**
	 * The downloader screen is only launched when this is true. Otherwise missing files are never
	 * downloaded.
	 */
	private static boolean usePlayServices = false;
	private static String publicKey;
	
	/**
	 * -1 means the file is not used, as tested by isMainObbFileUsed and isPatchObbFileUsed.
	 */
	private static int mainObbVersion = -1;
	private static int patchObbVersion = -1;
	
	private static String mainObbFileName;
	private static String patchObbFileName;
	
	/**
	 * Must run before the other methods here, which read the file names set in this method. A name
	 * is only built for a version other than -1.
	 */
	public static void init(boolean usePlayServices, String publicKey, int mainObbVersion, int patchObbVersion) {
		ExpansionFileManager.usePlayServices = usePlayServices;
		ExpansionFileManager.publicKey = publicKey;
		ExpansionFileManager.mainObbVersion = mainObbVersion;
		ExpansionFileManager.patchObbVersion = patchObbVersion;
		
		if (isMainObbFileUsed()) {
			// true selects the main file name and false the patch one.
			mainObbFileName = Helpers.getExpansionAPKFileName(Platform.getMainActivity(), true, mainObbVersion);
		}
		if (isPatchObbFileUsed()) {
			patchObbFileName = Helpers.getExpansionAPKFileName(Platform.getMainActivity(), false, patchObbVersion);
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("ExpansionFileManager initialized\n");
		builder.append("    Use Play Services: ").append(usePlayServices).append("\n");
		builder.append("    Main OBB Version:  ").append(mainObbVersion).append("\n");
		builder.append("    Patch OBB Version: ").append(patchObbVersion).append("\n");
		if (isMainObbFileUsed()) {
			builder.append("    Main OBB Path:  ").append(mainObbFileName).append("\n");
		}
		if (isPatchObbFileUsed()) {
			builder.append("    Patch OBB Path: ").append(patchObbFileName).append("\n");
		}
		Log.d(LOG_TAG, builder.toString());
	}
	
	/**
	 * App-specific public key
	 * @return  The public key passed to init().
	 */
	public static String getPublicKey()
	{
		return publicKey;
	}
	
	
	/**
	 * Does this app require a main OBB file?
	 * Will return false, if no main OBB version is set.
	 */
	public static boolean isMainObbFileUsed() {
		return mainObbVersion != -1;
	}
	
	/**
	 * Absolute file system path of the main OBB file
	 */
	public static String getMainObbFilePath() {
		// mainObbFileName is only set by init when the main file is used.
		return Helpers.generateSaveFileName(Platform.getMainActivity(), mainObbFileName);
	}
	
	public static boolean doesMainObbFileExist() {
		File file = new File(getMainObbFilePath());
		return file.exists();
	}
	
	/**
	 * Does this app require a patch OBB file?
	 * Will return false, if no patch OBB version is set.
	 */
	public static boolean isPatchObbFileUsed() {
		return patchObbVersion != -1;
	}
	
	/**
	 * Absolute file system path of the patch OBB file
	 */
	public static String getPathObbFilePath() {
		// patchObbFileName is only set by init when the patch file is used.
		return Helpers.generateSaveFileName(Platform.getMainActivity(), patchObbFileName);
	}
	
	public static boolean doesPatchObbFileExist() {
		File file = new File(getPathObbFilePath());
		return file.exists();
	}
	
	/**
	 * Delete all existing expansion files from the external storage.
	 */
	public static void deleteExistingFiles() {
		if (isMainObbFileUsed() && doesMainObbFileExist()) {
			File file = new File(Helpers.generateSaveFileName(Platform.getMainActivity(), mainObbFileName));
			file.delete();
		}
		if (isPatchObbFileUsed() && doesPatchObbFileExist()) {
			File file = new File(Helpers.generateSaveFileName(Platform.getMainActivity(), patchObbFileName));
			file.delete();
		}
	}
	
	/**
	 * Check if all required expansion files are available with the right version
	 */
	public static boolean areAllFilesValid() {
		// True when neither file is used. Only existence is checked, not size or content.
		boolean result = true;
		if (isMainObbFileUsed() && !doesMainObbFileExist()) {
			result = false;
		}
		if (isPatchObbFileUsed() && !doesPatchObbFileExist()) {
			result = false;
		}
		return result;
	}
	
	
	
	/**
	 * Check if expansion files are available.
	 * If not, start the downloader. Will only happen if the checks are enabled through the init() function.
	 */
	public static void checkExpansionFiles() {
		Log.i(LOG_TAG, "Checking for expansion files");
		
		// Without Play Services, missing files go straight on to the permission check.
		if (!areAllFilesValid() && usePlayServices) {
			Intent intent = new Intent(Platform.getMainActivity(), ExpansionFileBrigeActivity.class);
			Platform.getMainActivity().startActivity(intent);
		}
		else {
			checkExpansionFileFinished();
		}
	}
	
	
	/**
	 * After OBB files have been checked, validate the existence of the read permission
	 */
	public static void checkExpansionFileFinished() {
		checkReadPermissions();
	}
	
	/**
	 * Check if read permissions are given. If not, show an activity to force the user to provide it.
	 */
	public static void checkReadPermissions() {
		if (PermissionManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			fireOnCheckExpansionFilesFinished();
		}
		else {
			// Without the permission, the check still passes if the expansion file can be read
			// anyway.
			if (!isReadPermissionRequired()) {
				fireOnCheckExpansionFilesFinished();
			}
			else {
				PermissionManager.requestPermissions(-1, new IPermissionCallback() {
					@Override
					public void handle(int callbackId, @NonNull String[] permissions, @NonNull boolean[] grantResults) {
						if (grantResults.length != 0 && grantResults[0]) {
							fireOnCheckExpansionFilesFinished();
						}
						else {
							// A denial opens a blocking screen that offers retry and the settings
							// page.
							Intent intent = new Intent(Platform.getMainActivity(), ExpansionFileNoReadPermissionActivity.class);
							Platform.getMainActivity().startActivity(intent);
						}
					}
				}, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
			}
		}
	}
	
	/**
	 * The read permission is only required if the used OBB file can't be read without it.
	 */
	private static boolean isReadPermissionRequired() {
		// Only one file is probed: the main file when used, otherwise the patch file. When no
		// files are used, no permission is needed.
		boolean required = false;
		
		if (isMainObbFileUsed() || isPatchObbFileUsed()) {
			String filePath = getMainObbFilePath();
			if (!isMainObbFileUsed()) {
				filePath = getPathObbFilePath();
			}
			File file = new File(filePath);
			if (!file.canRead()) {
				required = true;
			}
		}
		
		return required;
	}
	
	/**
	 * Implemented in native code and called once the files and read access are settled.
	 */
	private static native void fireOnCheckExpansionFilesFinished();
}
