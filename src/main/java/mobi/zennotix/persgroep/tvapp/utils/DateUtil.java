/*
 * Converts between Date values and strings in an ISO 8601 form and a year-month-day form, shifts
 * dates by whole days, and classifies dates against the current moment or day. The two private
 * formatters are shared by every caller and used only inside a lock on syncObject. Both are pinned
 * to Constants.DEFAULT_TIMEZONE, so a string written by one method parses back to the same instant
 * through its counterpart. Comparisons with now go through Joda-Time.
 */
package mobi.zennotix.persgroep.tvapp.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.persgroep.tvapp.constants.Constants;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class DateUtil {

    /**
     * The T and Z are quoted literals, so no offset is read from or written to the text; the
     * instant is interpreted in the zone set on the formatter in the static block.
     */
    public static final String ISO8601_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String SIMPLE_DATE_FORMAT_STRING = "yyyy-MM-dd";
    public static final String SIMPLE_TEXT_DATE_FORMAT_STRING = "EEEE dd MMMM";
    public static final String SIMPLE_HOUR_FORMAT_STRING = "HH.mm";
    private static final String LOG_TAG = DateUtil.class.getSimpleName();
    /**
     * Guards the shared ISO 8601 and simple formatters, because SimpleDateFormat keeps parse and
     * format state in its fields.
     */
    private static final Object syncObject;
    private static final SimpleDateFormat ISO8601_DATE_FORMAT;
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT;

    static {
        syncObject = new Object();
        ISO8601_DATE_FORMAT = new SimpleDateFormat(ISO8601_DATE_FORMAT_STRING);
        ISO8601_DATE_FORMAT.setTimeZone(Constants.DEFAULT_TIMEZONE);
        SIMPLE_DATE_FORMAT = new SimpleDateFormat(SIMPLE_DATE_FORMAT_STRING);
        SIMPLE_DATE_FORMAT.setTimeZone(Constants.DEFAULT_TIMEZONE);
    }

    /**
     * These two public formatters are used outside the lock and get no time zone, so they work in
     * the device's default zone and locale.
     */
    public static final SimpleDateFormat SIMPLE_TEXT_DATE_FORMAT = new SimpleDateFormat(SIMPLE_TEXT_DATE_FORMAT_STRING);
    public static final SimpleDateFormat SIMPLE_HOUR_DATE_FORMAT = new SimpleDateFormat(SIMPLE_HOUR_FORMAT_STRING);

    public static String iso8601StringFromDate(final Date theDate) {
        String iso8601DateStr = null;
        if (theDate != null) {
            synchronized (syncObject) {
                iso8601DateStr = ISO8601_DATE_FORMAT.format(theDate);
            }
        }
        return iso8601DateStr;
    }

    /**
     * Returns null for null or empty input and when parsing fails; the failure is only logged at
     * debug level.
     */
    public static Date dateFromIso8601String(final String theString) {
        Date iso8601Date = null;
        if (!TextUtils.isEmpty(theString)) {
            synchronized (syncObject) {
                try {
                    iso8601Date = ISO8601_DATE_FORMAT.parse(theString);
                } catch (ParseException theException) {
                    Log.d(LOG_TAG, "Failed to parse date", theException);
                }
            }
        }
        return iso8601Date;
    }

    public static String simpleDateStringFromDate(final Date theDate) {
        synchronized (syncObject) {
            return (theDate == null) ? null : SIMPLE_DATE_FORMAT.format(theDate);
        }
    }

    /**
     * Only null is filtered out here; an empty string reaches parse, fails, and also yields null.
     */
    public static Date dateFromSimpleDateString(final String theString) {
        Date simpleDate = null;
        if (theString != null) {
            synchronized (syncObject) {
                try {
                    simpleDate = SIMPLE_DATE_FORMAT.parse(theString);
                } catch (ParseException theException) {
                    simpleDate = null;
                }
            }
        }
        return simpleDate;
    }

    /**
     * Adding to DAY_OF_MONTH carries across months and years, e.g. January 31 plus 1 gives
     * February 1; a negative count moves back.
     */
    public static Date addDays(final Date pInitialDate, int pDaysToAdd) {
        Calendar calendar = Calendar.getInstance(Constants.DEFAULT_TIMEZONE);
        calendar.setTime(pInitialDate);
        calendar.add(Calendar.DAY_OF_MONTH, pDaysToAdd);
        return calendar.getTime();
    }

    /**
     * Parses with a private formatter, so no lock is needed, then formats again through the shared
     * one. Lenient parsing normalizes the input, e.g. 2015-02-30 comes back as 2015-03-02.
     * Unparseable input yields an empty string.
     */
    public static String programDetailDateNotationToString(final String thePreliminaryDateString) {
        String finalString;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(SIMPLE_DATE_FORMAT_STRING);
            sdf.setTimeZone(Constants.DEFAULT_TIMEZONE);
            Date date = sdf.parse(thePreliminaryDateString);
            finalString = simpleDateStringFromDate(date);
            Log.v(LOG_TAG, "Utils: dateString = " + finalString);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Program detail conversion parse exception", e);
            finalString = "";
        }
        return finalString;
    }

    /**
     * A null start counts as not in the past, and a start equal to now is not after it, so it is
     * not past either.
     */
    public static boolean programDetailStartTimeIsInThePast(final Date theProgramStartTime) {
        boolean isInThePast;

        if (theProgramStartTime == null) {
            isInThePast = false;
        } else {
            Date currentDate = new Date();
            isInThePast = currentDate.after(theProgramStartTime);
        }
        return isInThePast;

    }

    public static boolean nowIsBetween(final Date theStartDate, final Date theEndDate) {
        DateTime start = new DateTime(theStartDate);
        DateTime end = new DateTime(theEndDate);
        // Both bounds are exclusive, and now is read separately for each comparison.
        return start.isBefore(DateTime.now()) && end.isAfter(DateTime.now());
    }

    public static String getDayTypeFromDate(final Date theDate) {
        String type;
        LocalDate date = LocalDate.fromDateFields(theDate);
        LocalDate now = LocalDate.fromDateFields(new Date());
        // Days are counted between local dates in the device's default zone and the sign is
        // dropped, so the direction is recovered below with isBefore.
        int dayDiff = Math.abs(Days.daysBetween(date, now).getDays());

        switch (dayDiff) {
            case 0:
                type = null;
                break;
            case 1:
                type = now.isBefore(date) ? "morgen" : "gisteren";
                break;
            case 2:
                type = now.isBefore(date) ? "overmorgen" : "eergisteren";
                break;
            default:
                // From three to six days the label carries only the distance, so four days ahead
                // and four days back give the same string; seven or more days throws.
                if (dayDiff < 7) {
                    type = "vandaag+" + dayDiff;
                    break;
                } else {
                    throw new IllegalStateException();
                }
        }
        return type;
    }

    public static boolean dateIsToday(final Date theDate) {
        LocalDate date = LocalDate.fromDateFields(theDate);
        LocalDate now = LocalDate.fromDateFields(new Date());
        int dayDiff = Math.abs(Days.daysBetween(date, now).getDays());
        return dayDiff == 0;
    }
}
