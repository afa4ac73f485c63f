/*
 * Returns the app's one private SharedPreferences file, where the picker saves its external-sounds
 * toggle.
 */
package de.welverio.ringtones;

import android.content.Context;
import android.content.SharedPreferences;

public class DefaultPrefs {
    private static final String SHARED_PREFERENCES_NAME = "prefs";

    public static SharedPreferences get(Context ctx) {
        return ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
