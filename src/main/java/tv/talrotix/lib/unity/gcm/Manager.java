/*
 * Registers and unregisters the app with Google Cloud Messaging on AsyncTask worker threads and
 * reports each result to the Unity GameObject named GCM. The registration ID is kept through
 * GCMToken together with the app's version code, and a stored ID counts as absent once that
 * version code no longer matches, so register runs again after an app update. Every path reads
 * UnityPlayer.currentActivity.
 */
package tv.talrotix.lib.unity.gcm;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import tv.talrotix.lib.unity.gcm.dao.pref.GCMToken;

public class Manager
{
	private static final String TAG = Manager.class.getSimpleName();
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static final String UNITY_GAME_OBJECT_NAME    = "GCM";
	public static final String METHOD_NAME_ON_MESSAGE    = "OnMessage";
	public static final String METHOD_NAME_ON_REGISTERED = "OnRegistered";
	public static final String METHOD_NAME_ON_UNREGISTERED = "OnUnregistered";


	public static void register(final String senderID)
	{
		// If Play Services is unavailable or a valid ID is already stored, nothing runs and Unity
		// gets no OnRegistered call.
		if(checkGooglePlayServices() == true && isRegistered() == false)
		{
			new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... params)
				{
					String registrationID = "";
					try
					{
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
						registrationID = gcm.register(senderID);

						// Saved only when register returns without an IOException; otherwise the
						// empty ID goes to Unity and nothing is stored.
						saveRegistrationId(registrationID);
					}
					catch(IOException ioe)
					{
						Log.e(TAG, "Failure to register GCM Registration ID: " + ioe);
					}

					return registrationID;
				}

				@Override
				protected void onPostExecute(String result)
				{
					// onPostExecute runs on the main thread, so the Unity call is made there.
					sendMessageToUnity(METHOD_NAME_ON_REGISTERED, result);
				}

			}.execute(null, null, null);
		}
	}

	public static void unregister()
	{
		if(checkGooglePlayServices() == true)
		{
			new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... params)
				{
					String registrationID = loadRegistrationId();
					try
					{
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
						gcm.unregister();

						// The stored ID is cleared on success only, so that a later register gets a new one.
						saveRegistrationId("");
					}
					catch(IOException ioe)
					{
						Log.e(TAG, "Failure to unregister GCM Registration ID: " + ioe);
					}

					// Unity receives the ID that was stored before unregistering.
					return registrationID;
				}

				@Override
				protected void onPostExecute(String result)
				{
					sendMessageToUnity(METHOD_NAME_ON_UNREGISTERED, result);
				}

			}.execute(null, null, null);
		}
	}

	public static String getRegistrationId()
	{
		return loadRegistrationId();
	}

	public static boolean isRegistered()
	{
		return !TextUtils.isEmpty(loadRegistrationId()); 
	}

	public static void sendMessageToUnity(String method, String message)
	{
		try
		{
			// A null or empty message is sent as the empty string; an UnsatisfiedLinkError, raised
			// when the native Unity method cannot be linked, is printed and not rethrown.
			if(TextUtils.isEmpty(message))
				UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, method, "");
			else
				UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, method, message);
		}
		catch(UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			Log.e(TAG, "Any Exception Occurred: " + e.getMessage());
		}
	}

	/** Registration ID 읽기 */
	private static String loadRegistrationId()
	{
		GCMToken dao       = new GCMToken(UnityPlayer.currentActivity);
		String registerId  = dao.getRegistrationId();

		// A stored ID is returned only if the version code saved with it matches the current one;
		// stored 101010104 against current 101010105 logs the change and yields the empty string.
		if(TextUtils.isEmpty(registerId))
		{
			registerId = ""; // EMPTY
		}
		else
		{
			int storedAppVersionCode = dao.getAppVersionCode();
			int currentAppVersionCode = getAppVersionCode();

			if(storedAppVersionCode != currentAppVersionCode)
			{
				Log.e(TAG, "App versionCode has changed. [Stored: " + storedAppVersionCode + ", Current: " + currentAppVersionCode + "]");
				registerId = ""; // EMPTY
			}
		}

		return registerId;
	}

	/** Registration ID 저장 */
	private static void saveRegistrationId(String registerId)
	{
		int appVersionCode = getAppVersionCode();
		GCMToken dao       = new GCMToken(UnityPlayer.currentActivity);

		// The current version code is saved with every ID, including the empty one written by
		// unregister.
		dao.putAppVersionCode(appVersionCode);
		dao.putRegistrationId(registerId);

		Log.e(TAG, "Save registrationID to SharedPreferences: [AppVersionCode: " + appVersionCode + "]");
	}

	/** App 버전 정보 가져오기 */
	private static int getAppVersionCode()
	{
		int appCode = -1;

		try
		{
			appCode = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionCode;
		}
		catch(PackageManager.NameNotFoundException nnfe)
		{
			// A missing package becomes an unchecked exception, so the -1 start value is never
			// returned and callers such as the background tasks see the exception.
			throw new RuntimeException("Could not detect package name: " + nnfe);
		}

		return appCode;
	}

	/** Google Play Services 사용 가능확인 */
	private static boolean checkGooglePlayServices()
	{
		boolean retVal = true;
		int     result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);

		switch(result)
		{
			// An outdated Play Services version still counts as usable; every other result code is
			// logged and makes register and unregister do nothing.
			case ConnectionResult.SUCCESS:
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				retVal = true;
				break;

			default:
				Log.e(TAG, "Device does not support 'Google Play Services'. [ ErrorCode: " + result + " ]");
				retVal = false;
				break;
		}

		return retVal;
	}
}
