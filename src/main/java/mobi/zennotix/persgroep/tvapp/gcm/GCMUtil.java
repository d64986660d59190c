package mobi.zennotix.persgroep.tvapp.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.persgroep.tvapp.api.RegisterPushTokenApiCall;
import mobi.zennotix.persgroep.tvapp.constants.ApiRequestCode;
import mobi.zennotix.persgroep.tvapp.constants.Constants;
import mobi.zennotix.persgroep.tvapp.utils.ParallelApiServiceMessenger;

/**
 * Util for GCM
 *
 */
public class GCMUtil
{
    /**
     * Request code reserved for a Play Services error dialog; nothing shown here passes it to one.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final String TAG = GCMUtil.class.getSimpleName();

    public static final String PROPERTY_REG_ID = "gcmRegistrationId";
    public static final String PROPERTY_APP_VERSION = "gcmSavedAppVersion";
    public static final String PREF_GCM = "prefGCM";


    /**
     * Registers in the background, then sends the token to the backend on the main thread. This
     * runs on every call, even when a stored id is reused, so the token is sent again each time.
     */
    public static void setupGCMAsync(final Activity activity)
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                // Any exception from registration, checked or not, is logged and turns into null,
                // so the backend call is skipped.
                String registrationId = null;

                try
                {
                    registrationId = registerForGCM(activity);
                }
                catch(IOException ex)
                {
                    Log.e(TAG, ex.toString(), ex);
                    registrationId = null;
                }
                catch(Exception ex)
                {
                    Log.e(TAG, ex.toString(), ex);
                    registrationId = null;
                }
                return registrationId;
            }

            @Override
            protected void onPostExecute(final String result)
            {
                Log.i(TAG, "(Re-)register with push token : " + result);
                // Null or empty means an unsupported device or a failed registration, and nothing
                // is sent.
                if(!TextUtils.isEmpty(result))
                {
                    ParallelApiServiceMessenger parallelApiServiceMessenger = new ParallelApiServiceMessenger(activity);
                    parallelApiServiceMessenger.create();

                    Bundle params = new Bundle();
                    params.putString(RegisterPushTokenApiCall.PUSH_TOKEN, result);
                    parallelApiServiceMessenger.startApiCallForResult(ApiRequestCode.REGISTER_PUSH_TOKEN, RegisterPushTokenApiCall.class, null, params);
                }
            }

        }.execute();
    }

    /**
     * Returns the stored id while it is valid for this app version. Otherwise it registers again
     * and stores the new id. Returns null only when Play Services are missing in a way the user
     * cannot fix.
     */
    private static String registerForGCM(Activity activity) throws IOException
    {
        // Google Play Service is a Prerequisite for GCM, so it is required.
        boolean isDeviceSupported = checkPlayServices(activity);
        String regid = null;

        if(isDeviceSupported)
        {
            regid = getRegistrationId(activity);
            Log.i(TAG, "[GCM] : Registration id " + regid);

            // Empty covers both "never stored" and "stored under another app version".
            if(TextUtils.isEmpty(regid))
            {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
                // sender id of the Google Cloud project
                regid = gcm.register(Constants.GCM_SENDER_ID);
                Log.i(TAG, "[GCM] : Created Registration id " + regid);
                // The id is saved only after register() returns. If register() throws, nothing is
                // written and the next call retries.
                setRegistrationId(activity, regid);
            }
        }

        return regid;
    }

    /**
     * Check the device for the Google Play Services APK. The device only counts as
     * unsupported when the error cannot be recovered by the user.
     */
    public static boolean checkPlayServices(Activity activity)
    {
        boolean deviceCanBeSupported = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if(resultCode != ConnectionResult.SUCCESS)
        {
            // User-recoverable errors still return true and no dialog is shown here. Registration
            // then goes ahead, and any failure is caught in setupGCMAsync.
            if(GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                // user-recoverable errors still count as supported
            }
            else
            {
                Log.i(TAG, "[GCMUtil] - This device is not supported.");
                deviceCanBeSupported = false;
            }
        }

        return deviceCanBeSupported;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there
     * is one.
     * <p/>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    public static String getRegistrationId(Activity activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(
                PREF_GCM, Context.MODE_PRIVATE);
        // The default of "" means a missing key reads as empty, never null.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if(registrationId.isEmpty())
        {
            Log.i(TAG, "[GCMUtil] - Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(activity);
        // Any change of version code counts, upgrade or downgrade. If no version was stored, the
        // Integer.MIN_VALUE default makes the check fail against the real version code. The stale
        // id stays in prefs until setRegistrationId overwrites it.
        if(registeredVersion != currentVersion)
        {
            Log.i(TAG, "[GCMUtil] - App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Sets the registration Id into a shared preferences
     *
     * @param registrationId the new registration Id
     */
    public static void setRegistrationId(Activity activity, String registrationId)
    {
        final SharedPreferences prefs = activity.getSharedPreferences(
                PREF_GCM, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        // The id and the version code it was obtained under are written together, so
        // getRegistrationId can tell when the id is stale.
        editor.putInt(PROPERTY_APP_VERSION, getAppVersion(activity));
        // apply() writes to disk asynchronously, but later reads in this process see the new
        // values at once.
        editor.apply();
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context)
    {
        try
        {
            // If this lookup fails, a RuntimeException reaches the caller. Under setupGCMAsync it
            // is caught and logged.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


}
