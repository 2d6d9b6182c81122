/*
 * Relays a Play Games request through a short-lived activity: onCreate reads the callback id and
 * request code from the launching intent, onStart asks PlayGamesManager to start the activity for
 * that code, and onActivityResult passes the outcome to PlayGamesManager.handleActivityResult with
 * the stored callback id. The activityStarted flag keeps that start to one per bridge, including
 * after recreation.
 */
package com.hg.coreframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

public final class PlayGamesBridgeActivity extends Activity
{	
	/**
	 * Both fields stay -1 unless the intent carries the extras, and onStart rejects any negative
	 * value.
	 */
	private int callbackIdentifier = -1;
	private int requestCode = -1;
	/**
	 * Set once the activity for requestCode was started, so onStart starts it only once.
	 */
	private boolean activityStarted = false;
	
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(PlayGamesManager.LOG_TAG, "PlayGamesBridgeActivity::onCreate");
		
		final Intent intent = getIntent();
		if (intent != null) {
			// getIntExtra falls back to -1 when the extra is absent, so a launch without a
			// callback id ends in finish() in onStart.
			callbackIdentifier = intent.getIntExtra(PlayGamesManager.INTENT_EXTRA_CALLBACK_ID, -1);
			requestCode = intent.getIntExtra(PlayGamesManager.INTENT_EXTRA_REQUEST_CODE, -1);
		}
		// A bridge recreated from saved state had already started its activity.
		activityStarted = savedInstanceState != null;
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d(PlayGamesManager.LOG_TAG, "PlayGamesBridgeActivity::onStart");
		
		if (requestCode < 0 || callbackIdentifier < 0) {
			StringBuilder s = new StringBuilder();
			s.append("PlayGamesBridgeActivity::onStart: Invalid parameters\n");
			s.append("    Request Code: ").append(requestCode).append("\n");
			s.append("    Callback Id:  ").append(callbackIdentifier).append("\n");
			Log.e(PlayGamesManager.LOG_TAG, s.toString());
			// The bridge closes without calling PlayGamesManager, so no callback is reported for
			// invalid parameters.
			finish();
			return;
		}
			
		// onStart runs again when the started activity returns, before its result arrives.
		if (activityStarted) {
			return;
		}
		activityStarted = true;
		PlayGamesManager.startActivity(this, requestCode, callbackIdentifier);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(PlayGamesManager.LOG_TAG, "PlayGamesBridgeActivity::onDestroy");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		StringBuilder s = new StringBuilder();
		s.append("PlayGamesBridgeActivity::onActivityResult\n");
		s.append("    Request Code: ").append(requestCode).append("\n");
		s.append("    Result Code:  ").append(resultCode).append("\n");
		Log.d(PlayGamesManager.LOG_TAG, s.toString());
		
		if (requestCode == requestCode) {
			// The callback id comes from the field read in onCreate, not from the result data.
			PlayGamesManager.handleActivityResult(this, callbackIdentifier, requestCode, resultCode, data);
		}
	}
}
