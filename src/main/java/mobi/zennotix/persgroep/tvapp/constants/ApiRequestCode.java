/*
 * Distinct integer codes, one per kind of API request, so code that receives a request code can
 * tell which call it concerns.
 */
package mobi.zennotix.persgroep.tvapp.constants;

public class ApiRequestCode {
    /**
     * The values are neither in order nor contiguous, so match each one against its named constant
     * rather than by range.
     */
    public static final int BROADCASTERS = 20;
    public static final int NOW_ON_TV = 10;
    public static final int BROADCASTER_SCHEDULE = 21;
    public static final int ALERTS_OVERVIEW = 70;
    public static final int PROGRAM_DETAIL = 40;
    public static final int UAID = 60;
    public static final int REGISTER_ALERT = 50;
    public static final int UNREGISTER_ALERT = 80;
    public static final int THEMES = 30;
    public static final int THEME_DETAIL = 31;
    public static final int REGISTER_PUSH_TOKEN = 90;
    public static final int VERSION_CHECK = 95;
}
