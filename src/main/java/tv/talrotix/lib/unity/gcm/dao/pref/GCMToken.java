/*
 * Keeps an app version code and a registration id in the preferences file named GCMToken, writing
 * each asynchronously through apply.
 */
package tv.talrotix.lib.unity.gcm.dao.pref;

import android.content.Context;

public class GCMToken extends Base {
	
	private static final String KEY_APP_VERSION_CODE = "app_version_code";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	
	public GCMToken(Context context) {
		super(context);
	}

	public int getAppVersionCode(){
		// Integer.MIN_VALUE means no version code has been stored yet.
		return sp.getInt(KEY_APP_VERSION_CODE, Integer.MIN_VALUE);
	}
	
	public void putAppVersionCode(int versionCode){
		sp.edit().putInt(KEY_APP_VERSION_CODE, versionCode).apply();
	}
	
	public String getRegistrationId(){
		return sp.getString(KEY_REGISTRATION_ID, "");
	}
	
	public void putRegistrationId(String regId){
		sp.edit().putString(KEY_REGISTRATION_ID, regId).apply();
	}

	@Override
	protected String getSharedPreferenceName() {
		return "GCMToken";
	}
	
}
