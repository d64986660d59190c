package mobi.zennotix.persgroep.tvapp.api;

import android.os.Bundle;

import mobi.zennotix.android.common.http.api.JsonApiCall;
import mobi.zennotix.persgroep.tvapp.constants.Constants;

/**
 * Base of the app's calls to its backend. The backend's base URL is the system property
 * tvapp.api.base_url when set, else Constants.API_BASE_URL; a call adds its path to it. The path
 * also names the call in DataService's in-flight and cache bookkeeping.
 */
public abstract class BaseApiCall extends JsonApiCall {

    public static final String BASE_URL_PROPERTY = "tvapp.api.base_url";

    public BaseApiCall(Bundle inParams) {
        super(inParams);
    }

    public abstract String getPath();

    @Override
    public String getUri() {
        return System.getProperty(BASE_URL_PROPERTY, Constants.API_BASE_URL) + getPath();
    }

    /**
     * How long a successful answer for this path is used before it is fetched again; 0 means
     * always fetch.
     */
    public long getMaxCacheTimeInSeconds() {
        return 0;
    }
}
