/*
 * Opens one private SharedPreferences file named by the subclass and clears it asynchronously.
 */
package tv.talrotix.lib.unity.gcm.dao.pref;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class Base {
	
	protected SharedPreferences sp;
	
	public Base(Context context){
		sp = context.getApplicationContext().getSharedPreferences(getSharedPreferenceName(), Context.MODE_PRIVATE);
	}
	
	public void clear(){
		sp.edit().clear().apply();
	}
	
	abstract protected String getSharedPreferenceName();
}
