/*
 * Makes a UnityPlayer on this activity, sets it as the whole content view and gives it focus, so
 * the player fills the screen and takes key input.
 */
package tv.talrotix.app.HelloKittyLab;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player: it shows the player's view, and the player makes this activity
 * UnityPlayer.currentActivity for every plug-in.
 */
public class UnityPlayerNativeActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}
}
