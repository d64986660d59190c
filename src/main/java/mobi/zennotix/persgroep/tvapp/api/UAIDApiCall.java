/*
 * Requests an identifier from the UAID path. After the base success handling, it parses the body
 * into the private UAID holder and saves the value through UAIDUtil, passing the context.
 */
package mobi.zennotix.persgroep.tvapp.api;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.stream.JsonReader;

import mobi.zennotix.persgroep.tvapp.constants.Constants;
import mobi.zennotix.persgroep.tvapp.utils.JsonParseUtil;
import mobi.zennotix.persgroep.tvapp.utils.UAIDUtil;

public class UAIDApiCall extends BaseApiCall {

    public UAIDApiCall(Bundle inParams){
        super(inParams);
    }

    @Override
    public String getPath() {
        return Constants.API_PATH_UAID;
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context inContext, Bundle inData, int inStatusCode, Bundle inHeaders, JsonReader inJsonReader) {
        super.onTaskPostExecuteWithSuccess(inContext, inData, inStatusCode, inHeaders, inJsonReader);

        JsonParseUtil<UAID> jsonParseUtil = new JsonParseUtil<>();

        UAID uaid = jsonParseUtil.parseJson(inJsonReader, UAID.class);

        // Stores the parsed value for the app.
        UAIDUtil.setUAID(inContext, uaid.getUaid());
    }

    /**
     * Private holder whose only field, uaid, is filled from the response body by the parser and
     * read back through the getter.
     */
    private class UAID {
        private String uaid;

        public String getUaid() {
            return uaid;
        }
    }
}
