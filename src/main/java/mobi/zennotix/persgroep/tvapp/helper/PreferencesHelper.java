/*
 * Keeps a single menu first-run flag in one shared preferences file, opened in multi-process mode.
 * isFirstRunForMenu reports true until consumeFirstRunForMenu has stored the flag, and false from
 * then on.
 */
package mobi.zennotix.persgroep.tvapp.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives easy access to our preferences file which persists across the whole application
 *
 */
public class PreferencesHelper
{

    protected static final String PREFERENCES_NAME = "dmTvGidsPrefs";
    public static final String PREF_FIRST_RUN_OPEN_MENU = "prefFirstRunOpenMenu";

    protected static SharedPreferences getPreferences(final Context context)
    {
        return context.getSharedPreferences(PreferencesHelper.PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
    }

    public static boolean isFirstRunForMenu(Context context)
    {
        if(context != null)
        {
            SharedPreferences pref = getPreferences(context);
            if(pref != null)
            {
                // The stored flag means the menu run is already consumed, so the default false
                // makes a fresh install report true.
                return !pref.getBoolean(PREF_FIRST_RUN_OPEN_MENU, false);

            }
        }

        // A null context or null preferences counts as not a first run.
        return false;

    }

    public static void consumeFirstRunForMenu(Context context)
    {
        if(context != null)
        {
            SharedPreferences pref = getPreferences(context);
            if(pref != null)
            {
                pref.edit().putBoolean(PREF_FIRST_RUN_OPEN_MENU, true).commit();
            }
        }
    }

}
