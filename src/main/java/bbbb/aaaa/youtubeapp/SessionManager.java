/*
 * Keeps the reminder time as one "hour,minute" string in a private SharedPreferences file named by
 * the session_pref resource.
 */
package bbbb.aaaa.youtubeapp;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
	// Editor for Shared preferences
	SharedPreferences.Editor editor;

	// Context
	Context _context;

	// Shared pref mode
	int PRIVATE_MODE = 0;

	// Shared preferences
	SharedPreferences pref;

    private static final String ALARM_TIME = "alarm_time";

	// Constructor
	public SessionManager(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(_context.getResources().getString(R.string.session_pref), PRIVATE_MODE);
	}

    public void setAlarmAt(String alarmAt){
        editor = pref.edit();
        editor.putString(ALARM_TIME, alarmAt);
        // commit writes the value synchronously before returning.
        editor.commit();
    }

    /**
     * Returns null until setAlarmAt has run once; MainActivity treats null as "no time chosen" and
     * opens the picker.
     */
    public String getAlarmAt(){
        return pref.getString(ALARM_TIME, null);
    }
}
