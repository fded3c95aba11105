/*
 * Checks what the static Manager reports: Build values, available storage, package and version,
 * launch-intent extras, and URL opening with a fallback. Every test launches UnityPlayerActivity
 * first, as each expected value is that running app's.
 */
package tv.talrotix.lib.unity.deviceutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import tv.talrotix.app.HelloKittyLab.UnityPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest
{
	private UnityPlayerActivity launch(Intent intent)
	{
		return Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();
	}

	@Test
	public void deviceFacts()
	{
		UnityPlayerActivity activity = launch(null);
		// This registers 1000 total, 300 free and 200 available blocks for the files folder. The
		// expected 200 × 4096 = 819200 is the available count, not the free one, times the
		// shadow's 4096-byte block size.
		ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 300, 200);

		assertEquals(Build.SERIAL, Manager.getUniqueInstallationIdentifier());
		assertEquals(Build.MODEL, Manager.getDeviceName());
		assertEquals(200L * 4096L, Manager.getAvailableStorageSize());
	}

	@Test
	public void appFacts()
	{
		launch(null);

		assertEquals("tv.talrotix.app.HelloKittyLab", Manager.getApplicationIdentifier());
		assertEquals("1.1.5", Manager.getApplicationVersionLogical());
		assertEquals("101010105", Manager.getApplicationVersionPhysical());
	}

	@Test
	public void launchIntentExtrasAreReadAndConsumedWithRemove()
	{
		launch(new Intent().putExtra("s", "text").putExtra("b", true).putExtra("i", 7));

		// A plain read leaves the extra in place, while passing true also removes it. The next
		// read then finds the default: null for strings, false for booleans, -1 for integers.
		assertEquals("text", Manager.getIntentExtraString("s"));
		assertEquals("text", Manager.getIntentExtraString("s", true));
		assertNull(Manager.getIntentExtraString("s"));
		assertTrue(Manager.getIntentExtraBoolean("b", true));
		assertFalse(Manager.getIntentExtraBoolean("b"));
		assertEquals(7, Manager.getIntentExtraInteger("i", true));
		assertEquals(-1, Manager.getIntentExtraInteger("i"));
	}

	@Test
	public void openURLFallsBackToTheSecondAndFailsWhenNeitherOpens()
	{
		UnityPlayerActivity activity = launch(null);
		// With activity checks on, starting an intent that no activity resolves throws. Only the
		// https URL gets a resolving browser here.
		shadowOf(activity.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);

		assertTrue(Manager.openURL("https://example.com/", "market://details?id=x"));
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
		// The market URL has no handler, so the fallback https URL is the one started. With two
		// market URLs both fail and openURL gives false.
		assertTrue(Manager.openURL("market://details?id=x", "https://example.com/"));
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
		assertFalse(Manager.openURL("market://details?id=x", "market://details?id=y"));
	}
}
