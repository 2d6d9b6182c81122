package com.hg.coreframework;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Target of the download notification's pending intent.
 */
public final class NotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// launch main activity, only if it is a new task
		if (isTaskRoot()) {
			PackageManager packageManager = getPackageManager();
			String packageName = getPackageName();
			Intent startActivityIntent = packageManager.getLaunchIntentForPackage(packageName);
			startActivity(startActivityIntent);
		}
		
		// and then finish
		finish();
		
	}
}
