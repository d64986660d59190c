/*
 * Sends the same alert request and callbacks as its parent, but with the DELETE action.
 */
package mobi.zennotix.persgroep.tvapp.api;

import android.os.Bundle;

public class UnregisterPushApiCall extends RegisterPushApiCall {

    public UnregisterPushApiCall(Bundle inParams) {
        super(inParams);
    }

    @Override
    protected String getAction(){
        return ACTION_DELETE;
    }
}
