/*
 * Request and result codes for activities started for a result; each value differs, so a returned
 * code maps to one meaning.
 */
package mobi.zennotix.persgroep.tvapp.constants;

public class ActivityRequestResultCodes {
    public static final int BROADCAST_OVERVIEW_REQUEST_CODE = 77;
    public static final int BROADCAST_OVERVIEW_RESULT_CODE_SUCCESS = 78;

    public static final int SOFT_UPDATE_REQUEST_CODE = 88;
    public static final int FORCE_UPDATE_REQUEST_CODE = 89;
}
