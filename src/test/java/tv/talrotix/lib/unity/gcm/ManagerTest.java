/*
 * Checks GCM registration through Manager with the GoogleCloudMessaging client. register stores
 * the issued ID with the app's version code and tells the game, and unregister tells the game the
 * stored ID and clears it. Without Play services nothing reaches the game.
 */
package tv.talrotix.lib.unity.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import tv.talrotix.app.HelloKittyLab.UnityPlayerActivity;
import tv.talrotix.lib.unity.gcm.dao.pref.GCMToken;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest
{
	private UnityPlayerActivity activity;

	@Before
	public void launch()
	{
		activity = Robolectric.setupActivity(UnityPlayerActivity.class);
		// AsyncTasks run on the calling thread, so their background work is done when register or
		// unregister returns. Their results still post to the main looper, which gameMessages
		// idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private void installPlayServices()
	{
		PackageInfo info = new PackageInfo();
		// Play services count as available once this package is installed.
		info.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/** What the game received, as "GCM.method(message)", after the tasks' results are delivered. */
	private List<String> gameMessages()
	{
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<String>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
		return messages;
	}

	@Test
	public void registerStoresTheIdWithTheVersionCodeAndTellsTheGame()
	{
		installPlayServices();
		Manager.register("1234");

		String id = Manager.getRegistrationId();
		assertTrue(id.contains("1234"));
		assertTrue(Manager.isRegistered());
		assertEquals(101010105, new GCMToken(activity).getAppVersionCode());
		assertEquals(List.of("GCM.OnRegistered(" + id + ")"), gameMessages());
	}

	@Test
	public void unregisterSendsTheStoredId()
	{
		installPlayServices();
		Manager.register("1234");
		String id = Manager.getRegistrationId();
		Manager.unregister();

		// Index 1, as the OnRegistered from the first register is message 0.
		assertEquals("GCM.OnUnregistered(" + id + ")", gameMessages().get(1));
		assertFalse(Manager.isRegistered());

		Manager.register("1234");
		String newId = Manager.getRegistrationId();
		// GoogleCloudMessaging.register adds a random UUID each time, so registering again after
		// unregister yields a new ID.
		assertNotEquals(id, newId);
		assertEquals("GCM.OnRegistered(" + newId + ")", gameMessages().get(2));
	}

	@Test
	public void registrationIdIsEmptyWhenNoneOrStoredUnderAnotherVersionCode()
	{
		installPlayServices();
		assertEquals("", Manager.getRegistrationId());
		GCMToken token = new GCMToken(activity);
		token.putRegistrationId("old");
		// An ID stored under 101010104, one below the app's code 101010105, counts as none: the
		// getter returns empty and register fetches a fresh ID.
		token.putAppVersionCode(101010104);

		assertEquals("", Manager.getRegistrationId());
		assertFalse(Manager.isRegistered());
		Manager.register("1234");
		String id = Manager.getRegistrationId();
		assertNotEquals("old", id);
		assertEquals(List.of("GCM.OnRegistered(" + id + ")"), gameMessages());
	}

	@Test
	public void secondRegisterForTheSameVersionCodeSendsNothing()
	{
		installPlayServices();
		Manager.register("1234");
		Manager.register("1234");

		// Only one message: with a current ID already stored for this version code, the second
		// register sends nothing.
		assertEquals(1, gameMessages().size());
	}

	@Test
	public void emptySenderIdSendsAnEmptyIdAndStoresNothing()
	{
		installPlayServices();
		// GoogleCloudMessaging.register throws on an empty sender ID. The game still gets
		// OnRegistered with an empty ID, and nothing is stored.
		Manager.register("");

		assertEquals(List.of("GCM.OnRegistered()"), gameMessages());
		assertFalse(Manager.isRegistered());
	}

	@Test
	public void withoutPlayServicesNothingIsSent()
	{
		// Without the Play services package installed, neither call reaches the game.
		Manager.register("1234");
		Manager.unregister();

		assertTrue(gameMessages().isEmpty());
		assertFalse(Manager.isRegistered());
	}
}
