/*
 * Checks that launching UnityPlayerActivity makes it UnityPlayer.currentActivity and puts a
 * UnityPlayer first in its content frame.
 */
package tv.talrotix.app.HelloKittyLab;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest
{
	@Test
	public void launchShowsThePlayerAndBecomesCurrentActivity()
	{
		UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);

		// assertSame, because the very instance launched must be the one recorded, which the
		// player's constructor does when given an Activity.
		assertSame(activity, UnityPlayer.currentActivity);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
	}
}
