/*
 * App-wide fixed values: the API base URL and paths, cache lifetimes, banner crop size,
 * person-role labels, timing for the alerts option handler, and the device-type key and value.
 * Every field is static and final, so API_PATH_VERSION_CHECK is built once, when the class loads,
 * by calling DeviceType.VALUE.get().
 */
package mobi.zennotix.persgroep.tvapp.constants;

import android.text.format.DateUtils;

import java.util.TimeZone;

public final class Constants {

    public static final int BANNER_CROPPED_HEIGHT = 370;
    public static final int BANNER_CROPPED_WIDTH = 640;

    public static final String GTM_CONTAINER_IRD = "GTM-XXXXXX";

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";


    public static final String API_BASE_URL = "http://tvguide-api.example/rest";

    /**
     * Built from the enum value, so this reads "/meta/android/version".
     */
    public static final String API_PATH_VERSION_CHECK = "/meta/" + DeviceType.VALUE.get() + "/version";
    public static final String API_PATH_REGISTER_PUSH = "/account/notifications/token";
    public static final String API_PATH_BROADCASTERS = "/broadcasters";
    public static final String API_PATH_NOW = "/now";
    public static final String API_PATH_PROGRAM = "/programs";
    public static final String API_PATH_UAID = "/meta/uaid";
    public static final String API_PATH_ALERTS = "/account/notifications";
    public static final String API_PATH_THEMES = "/themes";

    public static final String API_PATH_IMAGES = "/images";

    public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("UTC");

    /**
     * DateUtils.HOUR_IN_MILLIS is 3,600,000, so these lifetimes are one hour in milliseconds.
     */
    public static final long CACHE_BROADCASTERS = DateUtils.HOUR_IN_MILLIS;
    public static final long CACHE_EPG = DateUtils.HOUR_IN_MILLIS;
    /**
     * A bare 60, not scaled by a DateUtils factor like its neighbours.
     */
    public static final long CACHE_NOW = 60L;
    public static final long CACHE_PROGRAM = DateUtils.HOUR_IN_MILLIS;

    public static final String TYPE_ACTOR = "ACTOR";
    public static final String TYPE_DIRECTOR = "DIRECTOR";
    public static final String TYPE_PRESENTOR = "PRESENTOR";

    public static final int ALERTS_OPTION_ITEM_HANDLER_DELAY = 500;
    public static final int ALERTS_OPTION_ITEM_HANDLER_CODE = 100;

    /**
     * Each constant overrides the abstract get() with its own string, so a caller reads it as
     * DeviceType.KEY.get() without a switch.
     */
    public static enum DeviceType {
        KEY { public String get() { return "device_type"; }},
        VALUE { public String get() { return "android"; }}
        ;
        public abstract String get();
    }
}
