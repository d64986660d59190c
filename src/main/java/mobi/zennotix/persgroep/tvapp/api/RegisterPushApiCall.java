/*
 * Builds a POST to the alerts path whose JSON body asks the backend to act on an alert for one
 * program and push token. The constructor copies the program id, recurring flag and token out of
 * the input bundle. getRequestParams turns them, together with the action and device type, into a
 * raw JSON body. Both the success and error callbacks add the program id to the result bundle
 * before handing off to the base class, so a listener can tell which program the response
 * concerns. getAction supplies the action, which UnregisterPushApiCall overrides.
 */
package mobi.zennotix.persgroep.tvapp.api;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.stream.JsonReader;

import mobi.zennotix.android.common.http.http.AbstractHttpClient;
import mobi.zennotix.android.common.http.http.utils.RawBody;
import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.persgroep.tvapp.constants.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPushApiCall extends BaseApiCall {

    private static final String LOG_TAG = RegisterPushApiCall.class.getSimpleName();

    public static final String REGISTRATION_ID = "push_token";
    public static final String PROGRAM_ID = "program_id";
    public static final String RECURRING = "recurring";
    public static final String ACTION = "action";

    public static final String ACTION_CREATE = "CREATE";
    public static final String ACTION_DELETE = "DELETE";

    @Override
    public String getPath() {
        return Constants.API_PATH_ALERTS;
    }

    @Override
    public AbstractHttpClient.Method getMethod() {
        return AbstractHttpClient.Method.POST;
    }

    private String programId;
    private boolean recurring;
    private String registrationId;

    public RegisterPushApiCall(Bundle inParams) {
        super(inParams);

        this.programId = inParams.getString(PROGRAM_ID);
        // A bundle without this key gives a one-off alert, because the flag defaults to false.
        this.recurring = inParams.getBoolean(RECURRING, false);
        this.registrationId = inParams.getString(REGISTRATION_ID);
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context inContext, Bundle inData, int inStatusCode, Bundle inHeaders, JsonReader inJsonReader) {
        // Put before calling the base class so the bundle it receives already carries the program
        // id; the error path does the same.
        inData.putString(PROGRAM_ID, programId);
        super.onTaskPostExecuteWithSuccess(inContext, inData, inStatusCode, inHeaders, inJsonReader);
    }

    @Override
    public void onTaskPostExecuteWithError(Context inContext, Bundle inData, int inStatusCode, Bundle inHeaders, Exception inException) {
        inData.putString(PROGRAM_ID, programId);
        super.onTaskPostExecuteWithError(inContext, inData, inStatusCode, inHeaders, inException);
    }

    @Override
    public void getRequestParams(Bundle inBundle) {
        // The base parameters go in first, then the JSON body is added under the raw-body key.
        super.getRequestParams(inBundle);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PROGRAM_ID, programId);
            jsonObject.put(REGISTRATION_ID, registrationId);
            jsonObject.put(RECURRING, recurring);
            // Taken from the overridable hook, so the unregister call sends this same body with
            // only the action changed.
            jsonObject.put(ACTION, getAction());
            jsonObject.put(Constants.DeviceType.KEY.get(), Constants.DeviceType.VALUE.get());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException occurred", e);
        }

        // Sent as a raw application/json body in UTF-8 rather than as form parameters, by parking
        // it in the bundle under the client's raw-body key.
        RawBody rawBody = new RawBody(jsonObject.toString(), "application/json", "UTF-8");
        inBundle.putParcelable(AbstractHttpClient.RAW_BODY, rawBody);
    }

    protected String getAction(){
        return ACTION_CREATE;
    }
}
