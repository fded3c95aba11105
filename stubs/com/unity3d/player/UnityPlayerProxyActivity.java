/*
 * Stand-in for the Unity engine's proxy activity, which is not part of this project: it brings up
 * the app's launch activity with its own intent's extras, then finishes.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UnityPlayerProxyActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if(getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
		startActivity(intent);
		finish();
	}
}
