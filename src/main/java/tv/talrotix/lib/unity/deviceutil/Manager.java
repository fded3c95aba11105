/*
 * Static helpers that answer device and app queries for the Unity side: the hardware model and
 * serial, free space in the app's files directory, the package name and version, extras of the
 * launching intent, and opening a URL in a viewer app. Every call except the two Build getters
 * reads UnityPlayer.currentActivity, so an activity must be current when they run.
 */
package tv.talrotix.lib.unity.deviceutil;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class Manager
{
	public static String getUniqueInstallationIdentifier()
	{
		return Build.SERIAL;
	}

	public static String getDeviceName()
	{
		return Build.MODEL;
	}

	@SuppressLint("NewApi")
	public static long getAvailableStorageSize()
	{
		File path = UnityPlayer.currentActivity.getFilesDir();
		StatFs stat = new StatFs(path.getAbsolutePath());

		// Below API 18 the long getters are missing, so the int block count is cast to long before
		// multiplying; 1,000,000 blocks of 4096 bytes is 4,096,000,000, which is past the int
		// maximum of 2,147,483,647.
		if(Build.VERSION_CODES.JELLY_BEAN_MR2 > Build.VERSION.SDK_INT)
			return (long) stat.getAvailableBlocks() * stat.getBlockSize();

		return (stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
	}

	public static String getApplicationIdentifier()
	{
		return UnityPlayer.currentActivity.getPackageName();
	}

	public static String getApplicationVersionLogical()
	{
		String versionName = "";
		try
        {
			PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
			// String.valueOf turns a null versionName into the text "null", while a failed package
			// lookup leaves the empty string.
			versionName = String.valueOf(packageInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException e) {}

		return versionName;
	}

	public static String getApplicationVersionPhysical()
	{
		String versionCode = "";
		try
        {
			PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionCode = String.valueOf(packageInfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException e) {}

		return versionCode;
	}

	public static String getIntentExtraString(String key)
	{
		return getIntentExtraString(key, false);
	}

	public static String getIntentExtraString(String key, boolean remove)
	{
		String string = UnityPlayer.currentActivity.getIntent().getStringExtra(key);
		// With remove set, the extra is stripped after it is read, so later calls on the same
		// intent get the default.
		if(true == remove) UnityPlayer.currentActivity.getIntent().removeExtra(key);

		return string;
	}

	public static boolean getIntentExtraBoolean(String key)
	{
		return getIntentExtraBoolean(key, false);
	}

	public static boolean getIntentExtraBoolean(String key, boolean remove)
	{
		boolean bool = UnityPlayer.currentActivity.getIntent().getBooleanExtra(key, false);
		if(true == remove) UnityPlayer.currentActivity.getIntent().removeExtra(key);

		return bool;
	}

	public static int getIntentExtraInteger(String key)
	{
		return getIntentExtraInteger(key, false);
	}

	public static int getIntentExtraInteger(String key, boolean remove)
	{
		// An absent key yields -1, which looks the same as a stored -1.
		int number = UnityPlayer.currentActivity.getIntent().getIntExtra(key, -1);
		if(true == remove) UnityPlayer.currentActivity.getIntent().removeExtra(key);

		return number;
	}

	/**
	 * Opens primaryUrl with ACTION_VIEW and tries secondaryUrl only if no activity handles the
	 * first; it returns false only when both fail, and other exceptions from parsing or starting
	 * are not caught.
	 */
	public static boolean openURL(String primaryUrl, String secondaryUrl)
	{
		boolean result = true;

		try
		{
			final Uri primaryUri = Uri.parse(primaryUrl);
			final Intent intent = new Intent(Intent.ACTION_VIEW, primaryUri);
			UnityPlayer.currentActivity.startActivity(intent);
		}
		catch (ActivityNotFoundException anfe)
		{
			try
			{
				final Uri secondaryUri = Uri.parse(secondaryUrl);
				final Intent intent = new Intent(Intent.ACTION_VIEW, secondaryUri);
				UnityPlayer.currentActivity.startActivity(intent);
			}
			catch (ActivityNotFoundException anfe2)
			{
				result = false;
			}
		}

		return result;
	}
}
