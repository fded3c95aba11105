/*
 * Hands every broadcast this receiver gets, with its context and intent unchanged, to a newly
 * created TuneTracker's onReceive.
 */
package tv.talrotix.app.HelloKittyLab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tune.TuneTracker;

public class GeneralBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        new TuneTracker().onReceive(context, intent);
    }
}
