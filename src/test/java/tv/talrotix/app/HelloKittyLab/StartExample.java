/*
 * Launches the activity and prints it, the first child of its content frame and
 * UnityPlayer.currentActivity. It asserts nothing, so it never fails on what it shows.
 */
package tv.talrotix.app.HelloKittyLab;

import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, as the README runs it (mvn test -Dtest=StartExample): the host
 * launches UnityPlayerActivity and prints what the app shows; the log (where the game's messages
 * go) is printed too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start()
	{
		// Set before launch so that lines logged while the activity starts are echoed to standard
		// output.
		ShadowLog.stream = System.out;
		UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
		System.out.println("Activity: " + activity);
		System.out.println("Content view: " + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		System.out.println("UnityPlayer.currentActivity: " + UnityPlayer.currentActivity);
	}
}
