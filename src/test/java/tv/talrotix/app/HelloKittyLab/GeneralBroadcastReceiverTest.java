/*
 * Sends an install-referrer broadcast to the launched app and checks that the first TuneTracker
 * log line carries its referrer extra.
 */
package tv.talrotix.app.HelloKittyLab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GeneralBroadcastReceiverTest
{
	@Test
	public void installReferrerBroadcastReachesTheTracker()
	{
		UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);

		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(activity.getPackageName()).putExtra("referrer", "utm_source=test"));
		// Broadcasts are delivered on the main looper, so it is idled first. Otherwise the log
		// would still be empty and get(0) would throw.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("referrer: utm_source=test", ShadowLog.getLogsForTag("TuneTracker").get(0).msg);
	}
}
