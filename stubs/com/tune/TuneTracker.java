/*
 * Stand-in for the attribution SDK's install-referrer tracker, which no registry here serves: it
 * only logs the referrer that the SDK would report.
 */
package com.tune;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TuneTracker
{
	public void onReceive(Context context, Intent intent)
	{
		Log.i("TuneTracker", "referrer: " + intent.getStringExtra("referrer"));
	}
}
