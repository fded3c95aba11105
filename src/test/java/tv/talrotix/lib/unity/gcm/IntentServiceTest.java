/*
 * Takes a push message along the app's path: a RECEIVE broadcast to the app's receiver starts
 * IntentService, whose handling is then run by hand. The tests check the posted notification, the
 * JSON sent to the game (read from the Unity log) and the released wake lock. They also check that
 * messages with no title, or of the deleted or send-error types, are dropped.
 */
package tv.talrotix.lib.unity.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import tv.talrotix.app.HelloKittyLab.UnityPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class IntentServiceTest
{
	private UnityPlayerActivity activity;
	private NotificationManager notifications;

	@Before
	public void launch()
	{
		activity = Robolectric.setupActivity(UnityPlayerActivity.class);
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Sends the push broadcast to the app and lets the service handle what the receiver started. */
	private void deliver(Intent extras)
	{
		String app = activity.getPackageName();
		// Package and category both name this app, so only its receiver for the RECEIVE action
		// matches the broadcast.
		activity.sendBroadcast(extras.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app).addCategory(app));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records the service start instead of running it. So the service is built
		// from that recorded intent, and onHandleIntent is called directly.
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		Robolectric.buildService(IntentService.class, started).create().get().onHandleIntent(started);
	}

	@Test
	public void messagePostsANotificationAndTellsTheGame()
	{
		deliver(new Intent().putExtra("content_title", "Title").putExtra("content_text", "Text").putExtra("ticker", "Tick"));

		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Tick", notification.tickerText.toString());
		// Tapping the notification must open the Unity proxy activity.
		assertEquals(UnityPlayerProxyActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("GCM.OnMessage({\"content_title\":\"Title\",\"content_text\":\"Text\",\"ticker\":\"Tick\"})",
				ShadowLog.getLogsForTag("Unity").get(0).msg);
		// The newest wake lock must no longer be held once handling returns.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void tickerDefaultsToTheTitleAndTextToEmpty()
	{
		deliver(new Intent().putExtra("content_title", "Title"));

		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// Without a ticker the title stands in. Missing text reaches the game as an empty string,
		// not null.
		assertEquals("Title", notification.tickerText.toString());
		assertTrue(ShadowLog.getLogsForTag("Unity").get(0).msg.contains("\"content_text\":\"\""));
	}

	@Test
	public void withoutTitleOrOfOtherTypesNothingIsPostedOrSent()
	{
		deliver(new Intent().putExtra("content_text", "Text"));
		deliver(new Intent().putExtra("message_type", "deleted_messages").putExtra("content_title", "Title"));
		deliver(new Intent().putExtra("message_type", "send_error").putExtra("content_title", "Title"));

		assertEquals(0, shadowOf(notifications).size());
		assertEquals(0, ShadowLog.getLogsForTag("Unity").size());
		// Each of the three dropped messages logs one line under IntentService, and none notifies
		// or messages the game.
		assertEquals(3, ShadowLog.getLogsForTag("IntentService").size());
	}
}
