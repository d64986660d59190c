/*
 * POSTs the device's push token and device type to the register-push path as plain bundle
 * parameters rather than a JSON body.
 */
package mobi.zennotix.persgroep.tvapp.api;

import android.os.Bundle;

import mobi.zennotix.android.common.http.http.AbstractHttpClient;
import mobi.zennotix.persgroep.tvapp.constants.Constants;

public class RegisterPushTokenApiCall extends BaseApiCall {

    public static final String PUSH_TOKEN = "push_token";
    private String pushToken;

    public RegisterPushTokenApiCall(Bundle inParams){
        super(inParams);

        this.pushToken = inParams.getString(PUSH_TOKEN);
    }

    @Override
    public String getPath() {
        return Constants.API_PATH_REGISTER_PUSH;
    }

    @Override
    public void getRequestParams(Bundle inBundle) {
        // Both values are put before the base call, so they are already in the bundle when the
        // base class runs.
        inBundle.putString(PUSH_TOKEN, pushToken);
        inBundle.putString(Constants.DeviceType.KEY.get(), Constants.DeviceType.VALUE.get());
        super.getRequestParams(inBundle);
    }

    @Override
    public AbstractHttpClient.Method getMethod() {
        return AbstractHttpClient.Method.POST;
    }
}
