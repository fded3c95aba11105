/*
 * Stand-in for the Unity engine's player, which is not part of this project: only the members
 * that the app's code calls. The view shows nothing of a game, and UnitySendMessage logs what the
 * game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	public static Activity currentActivity;

	public UnityPlayer(ContextWrapper context)
	{
		super(context);
		if(context instanceof Activity) currentActivity = (Activity) context;
	}

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
