/*
 * Handles GCM intents passed on by the wakeful receiver, on a worker thread. A data message whose
 * extras carry a title is turned into a JSON object, shown as a notification that opens the Unity
 * activity, and then passed to Unity as OnMessage; deleted and send-error messages are only
 * logged. The wake lock is released after the checks, whatever the message type.
 */
package tv.talrotix.lib.unity.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayerProxyActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentService extends android.app.IntentService
{
	private final static String TAG = IntentService.class.getSimpleName();
    private static final String KEY_CONTENT_TITLE = "content_title";
	private static final String KEY_CONTENT_TEXT = "content_text";
	private static final String KEY_TICKER = "ticker";
    private static final int NOTIFICATION_ID = 1;
	private static final int REQUEST_CODE = 1001;


	public IntentService()
	{
        super(IntentService.class.getName());
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents with no extras skip all handling and go straight to releasing the wake lock.
		if(false == intent.getExtras().isEmpty())
		{
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);

			if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				JSONObject jsonObj = parseExtras(intent);
				if(null != jsonObj) sendNotification(jsonObj);
			}

			if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
				Log.e(TAG, "Deleted messages on server: " + intent.getExtras().toString());

			if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
				Log.e(TAG, "Send error: " + intent.getExtras().toString());
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		BroadcastReceiver.completeWakefulIntent(intent);
	}

	/** 전달받은 Extras에서 사용자 정의 데이터를 추출한다. */
	private JSONObject parseExtras(Intent intent)
	{
		Bundle bundle = intent.getExtras();
		JSONObject jsonObj = new JSONObject();

		try
		{
			// A missing title makes the result null, so no notification is shown; a JSONException
			// instead returns the object as filled so far.
			if(false == bundle.containsKey(KEY_CONTENT_TITLE))
			{
				Log.e(TAG, "Extra does not contained '" + KEY_CONTENT_TITLE + "' key.");
				jsonObj = null;
			}
			else
			{
				String title   = bundle.getString(KEY_CONTENT_TITLE);
				// Text defaults to empty and ticker to the title: extras holding only
				// content_title Hi give {content_title: Hi, content_text: "", ticker: Hi}.
				String message = (bundle.containsKey(KEY_CONTENT_TEXT)) ? bundle.getString(KEY_CONTENT_TEXT) : "";
				String ticker  = (bundle.containsKey(KEY_TICKER)) ? bundle.getString(KEY_TICKER) : title;

				jsonObj.put(KEY_CONTENT_TITLE, title);
				jsonObj.put(KEY_CONTENT_TEXT,  message);
				jsonObj.put(KEY_TICKER, ticker);
			}
		}
		catch(JSONException je)
		{
			Log.e(TAG, "Failure to parse Extras.");
		}

		return jsonObj;
	}

	/** 사용자 정의 데이터를 이용해 단말에 메시지를 화면에 표시한다. */
	private void sendNotification(JSONObject jsonObj)
	{
		// The fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent for every
		// notification.
		PendingIntent          pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE, new Intent(this, UnityPlayerProxyActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder   = new NotificationCompat.Builder(this);

		try
		{
			// getIdentifier returns 0 when no drawable has that name, so app_icon is the fallback.
			if(getResources().getIdentifier("notification_icon", "drawable", getPackageName()) != 0)
			{
				builder.setSmallIcon(getResources().getIdentifier("notification_icon", "drawable", getPackageName()));
			}
			else
			{
				builder.setSmallIcon(getResources().getIdentifier("app_icon", "drawable", getPackageName()));
			}

			builder.setContentIntent(pendingIntent);
			builder.setTicker(jsonObj.getString(KEY_TICKER));
			builder.setContentText(jsonObj.getString(KEY_CONTENT_TEXT));
			builder.setContentTitle(jsonObj.getString(KEY_CONTENT_TITLE));
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);
		}
		catch(JSONException je)
		{
			Log.e(TAG, je.getMessage());
			// A missing key stops here, before anything is shown or sent to Unity.
			return;
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed ID means each new notification replaces the one shown before it.
        notificationManager.notify(NOTIFICATION_ID, builder.build());

		Manager.sendMessageToUnity(Manager.METHOD_NAME_ON_MESSAGE, jsonObj.toString());
	}
}
