/*
 * Fetches the app versions the backend supports. On success it parses the response into a Version
 * and puts the required and recommended version strings into the result bundle under the public
 * keys declared here.
 */
package mobi.zennotix.persgroep.tvapp.api;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.stream.JsonReader;

import mobi.zennotix.persgroep.tvapp.constants.Constants;
import mobi.zennotix.persgroep.tvapp.models.Version;
import mobi.zennotix.persgroep.tvapp.utils.JsonParseUtil;

public class VersionCheckApiCall extends BaseApiCall {

    public static final String REQUIRED_VERSION = "requiredVersion";
    public static final String RECOMMENDED_VERSION = "recommendedVersion";
    private static final String TAG = VersionCheckApiCall.class.getSimpleName();

    public VersionCheckApiCall(Bundle inParams) {
        super(inParams);
    }

    @Override
    public String getPath() {
        return Constants.API_PATH_VERSION_CHECK;
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context inContext, Bundle inData, int inStatusCode, Bundle inHeaders, JsonReader inJsonReader) {
        // Unlike the other calls, parsing happens before the base handling.
        JsonParseUtil<Version> jsonParseUtil = new JsonParseUtil<>();

        Version supportedAppVersion = jsonParseUtil.parseJson(inJsonReader, Version.class);

        // Both strings are put before the base call, so the bundle it receives already carries
        // them.
        inData.putString(REQUIRED_VERSION, supportedAppVersion.getRequired());
        inData.putString(RECOMMENDED_VERSION, supportedAppVersion.getRecommended());

        super.onTaskPostExecuteWithSuccess(inContext, inData, inStatusCode, inHeaders, inJsonReader);
    }
}
