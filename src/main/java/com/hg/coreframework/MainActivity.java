package com.hg.coreframework;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's launcher activity. It hands itself to Platform and reports each resume.
 */
public final class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Platform.setMainActivity(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Platform.onResume();
	}
}
