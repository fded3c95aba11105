package tv.talrotix.lib.unity.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BroadcastReceiver extends WakefulBroadcastReceiver
{
	/**
	 * Every intent is redirected to IntentService in this package. The wake lock taken here is
	 * released in IntentService by completeWakefulIntent.
	 */
	@Override
    public void onReceive(Context context, Intent intent)
	{
        // Explicitly specify that IntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), IntentService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
