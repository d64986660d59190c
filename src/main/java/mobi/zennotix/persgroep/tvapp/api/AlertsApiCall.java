/*
 * Asks the backend for the alerts registered for one push token, taken from the "pushToken"
 * parameter. On success the JSON array is parsed into Alert objects and put into the result
 * bundle, so the caller receives them with the call's result. Nothing is stored locally.
 */
package mobi.zennotix.persgroep.tvapp.api;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.persgroep.tvapp.constants.Constants;
import mobi.zennotix.persgroep.tvapp.models.Alert;
import mobi.zennotix.persgroep.tvapp.utils.JsonParseUtil;

/**
 * Fetches the alerts of a push token ("pushToken") and hands them over under "alertsResult".
 */
public class AlertsApiCall extends BaseApiCall {

    public static final String ALERTS_RESULT = "alertsResult";

    private final String pushToken;

    public AlertsApiCall(Bundle inParams) {
        super(inParams);

        // Read once at construction; a missing key leaves the token null, and the request is sent
        // with it as is.
        this.pushToken = inParams.getString("pushToken");
    }

    @Override
    public String getPath() {
        return Constants.API_PATH_ALERTS;
    }

    @Override
    public void getRequestParams(Bundle inBundle) {
        super.getRequestParams(inBundle);
        // The token goes under the same parameter name that RegisterPushApiCall uses for its
        // registration id.
        inBundle.putString(RegisterPushApiCall.REGISTRATION_ID, pushToken);
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context inContext, Bundle inData, int inStatusCode, Bundle inHeaders, JsonReader inJsonReader) {
        super.onTaskPostExecuteWithSuccess(inContext, inData, inStatusCode, inHeaders, inJsonReader);

        List<Alert> alerts = new JsonParseUtil<Alert>().parseJsonList(inJsonReader, new TypeToken<List<Alert>>(){});

        // The parsed list is copied into an ArrayList because putSerializable needs a
        // Serializable, and the List interface does not promise one.
        inData.putSerializable(ALERTS_RESULT, new ArrayList<>(alerts));
    }
}
