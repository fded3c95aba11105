/*
 * Stand-in for Google Play services' GCM client, which no registry here serves: it issues
 * registration IDs on the device itself instead of asking GCM's servers.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;
	private final String packageName;

	private GoogleCloudMessaging(Context context)
	{
		packageName = context.getPackageName();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		if(instance == null)
			instance = new GoogleCloudMessaging(context);
		return instance;
	}

	public String register(String... senderIds) throws IOException
	{
		if(senderIds.length == 0) throw new IOException("MISSING_SENDER");
		for(String senderId : senderIds)
			if(TextUtils.isEmpty(senderId)) throw new IOException("INVALID_SENDER");

		// Unlike GCM, whose IDs come from its servers, this ID is the package, the sender IDs and
		// a fresh random UUID.
		return packageName + ":" + TextUtils.join(",", senderIds) + ":" + UUID.randomUUID();
	}

	/** GCM's servers would forget the app's ID; here no ID is kept on this side to forget. */
	public void unregister() throws IOException
	{
	}

	public String getMessageType(Intent intent)
	{
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
