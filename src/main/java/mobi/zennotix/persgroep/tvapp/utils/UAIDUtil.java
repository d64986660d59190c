/*
 * Keeps a device identifier in a private SharedPreferences file and mirrors it in a static field,
 * so getCachedUAID needs no Context. setup loads a stored value into that field or, when none is
 * stored, starts an API call through ParallelApiServiceMessenger; until setup finds a value or
 * setUAID runs, getCachedUAID returns the empty string.
 */
package mobi.zennotix.persgroep.tvapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import mobi.zennotix.persgroep.tvapp.api.UAIDApiCall;
import mobi.zennotix.persgroep.tvapp.constants.ApiRequestCode;

public class UAIDUtil {
    public static final String PREFS_UAID = "prefs_uaid";
    public static final String PROP_UAID = "uaid";

    /**
     * Default from getPreferencesUAID when the key is absent.
     */
    public static final String NO_UAID_FOUND = "UNKNOWN_UAID";

    private static String UAID = "";

    public static String getCachedUAID() {
        return UAID;
    }

    public static void setup(Context pContext) {
        if (!hasUAID(pContext)) {
            ParallelApiServiceMessenger messenger = new ParallelApiServiceMessenger(pContext, null);
            messenger.create();
            messenger.startApiCallForResult(ApiRequestCode.UAID,UAIDApiCall.class);

        } else {
            UAID = getPreferencesUAID(pContext);
        }
    }

    public static boolean hasUAID(Context pContext) {
        return UAIDUtil.getSharedPreferences(pContext).contains(PROP_UAID);
    }

    public static String getPreferencesUAID(Context pContext) {
        return UAIDUtil.getSharedPreferences(pContext).getString(PROP_UAID, NO_UAID_FOUND);
    }

    public static String setUAID(Context pContext, String pUAID) {
        SharedPreferences prefs = getSharedPreferences(pContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROP_UAID, pUAID);
        // apply writes asynchronously, but the static field is set at once, so getCachedUAID sees
        // the new value immediately.
        editor.apply();
        UAID = pUAID;
        return UAID;
    }

    public static SharedPreferences getSharedPreferences(Context pContext) {
        return pContext.getSharedPreferences(PREFS_UAID, Context.MODE_PRIVATE);
    }

}
