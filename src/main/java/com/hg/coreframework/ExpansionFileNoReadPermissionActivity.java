/*
 * Shown when the read permission for the expansion files has been denied. Retry runs
 * ExpansionFileManager.checkReadPermissions again and closes this screen; if the permission is
 * denied again, the manager opens this screen again. Settings opens the app-details page, and the
 * back key is ignored.
 */
package com.hg.coreframework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public final class ExpansionFileNoReadPermissionActivity extends Activity
{
	private Button retryButton;
	private Button settingsButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d(ExpansionFileManager.LOG_TAG, "ExpansionFileNoReadPermissionActivity::onCreate");
		
		setContentView(R.layout.activity_expansion_file_no_read_permission);
		
		retryButton = findViewById(R.id.expansion_file_permission_retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check runs before finish, so a new request or a new copy of this screen is
				// started before this one closes.
				ExpansionFileManager.checkReadPermissions();
				finish();
			}
		});
		
		settingsButton = findViewById(R.id.expansion_file_permission_settings_button);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		// super is not called, so back does not close the screen. Retry is the only way out.
		Log.d(ExpansionFileManager.LOG_TAG, "ExpansionFileNoReadPermissionActivity::onBackPressed");
	}

}
