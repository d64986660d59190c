/*
 * Describes a broadcast program in full: cast, review, synopsis, label, rating, alert type and
 * list position on top of the base Program fields. Objects are filled either by Gson from JSON
 * (using the SerializedName keys) or from a database Cursor via setValuesFromCursor. They are
 * written back through toContentValue, with the actor list stored as a JSON string in the "actors"
 * column. Display helpers combine channel and start time into one line, and filter the cast by
 * role into comma-separated names.
 */
package mobi.zennotix.persgroep.tvapp.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.List;

import mobi.zennotix.android.common.utils.StringUtils;
import mobi.zennotix.android.common.utils.database.DatabaseUtils;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.utils.DateUtil;
import mobi.zennotix.persgroep.tvapp.utils.JsonParseUtil;

public class ProgramDetail extends Program implements IModel {

    /**
     * Built lazily on the first call to getSharedSimpleDateFormat and then kept for the whole
     * process, so the resources of the first Context passed decide its weekday names.
     */
    private static SimpleDateFormat sharedSimpleDateFormat;
    /**
     * Transient, so Gson neither reads nor writes it; it is only set from the cursor or by
     * callers.
     */
    private transient int position;

    /**
     * Each constant's getIntRepresentation is the value getTypeByInt maps back to it, so an alert
     * type can be stored as an int column and restored.
     */
    public enum AlertType {
        NONE {
            @Override
            public int getIntRepresentation() {
                return 0;
            }
        },
        SINGLE {
            @Override
            public int getIntRepresentation() {
                return 1;
            }
        },
        RECURRING {
            @Override
            public int getIntRepresentation() {
                return 2;
            }
        };

        abstract public int getIntRepresentation();

        /**
         * Any value outside 0 to 2 falls back to NONE; for example 2 gives RECURRING and 7 gives
         * NONE.
         */
        public static AlertType getTypeByInt(int alertTypeInt) {
            switch (alertTypeInt) {
                case 0: {
                    return NONE;
                }
                case 1: {
                    return SINGLE;
                }
                case 2: {
                    return RECURRING;
                }
                default: {
                    return NONE;
                }
            }
        }
    }

    @SerializedName("cast")
    private List<Actor> actorList;
    @SerializedName("broadcaster_id")
    private String broadcasterId;
    @SerializedName("season_id")
    private String seasonId;
    /**
     * These fields carry no SerializedName, so Gson matches them to JSON keys with the same names;
     * channel is filled only by setValuesFromCursorWithBroadcaster or setChannel.
     */
    private String review, synopsis, tagline, channel, label, genre, themeId, associatedDay;
    private int rating;
    private AlertType alertType = AlertType.NONE;

    @SerializedName("themes")
    private List<String> themes;

    /**
     * The Cursor constructor reads the row with the inherited tableName as the column qualifier.
     */
    public ProgramDetail(Cursor c) {
        super(c);
        setValuesFromCursor(c);
    }

    /**
     * The table name given here qualifies every column lookup in setValuesFromCursor, so the same
     * model can be read from different tables.
     */
    public ProgramDetail(String table) {
        this.tableName = table;
    }

    public ProgramDetail() {
        this("program_detail");
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public String getTagline() {
        return tagline;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSeasonId() {
        return seasonId;
    }

    public void setSeasonId(String seasonId) {
        this.seasonId = seasonId;
    }

    /**
     * Falls back to the first theme when no label is set. For example, an empty label with themes
     * ["Sport"] returns "Sport". Returns null when neither source has a value.
     */
    public String getLabel() {
        if (!StringUtils.isEmpty(label)) {
            return label;
        } else if (themes != null && themes.size() > 0 && !StringUtils.isEmpty(themes.get(0))) {
            return themes.get(0);
        }
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getBroadcasterId() {
        return broadcasterId;
    }

    public void setBroadcasterId(String broadcasterId) {
        this.broadcasterId = broadcasterId;
    }

    public String getAssociatedDay() {
        return associatedDay;
    }

    public void setAssociatedDay(String associatedDay) {
        this.associatedDay = associatedDay;
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public List<Actor> getActorList() {
        return actorList;
    }

    public void setActorList(List<Actor> actorList) {
        this.actorList = actorList;
    }

    public AlertType getAlertType() {
        return alertType;
    }

    public void setAlertType(int alertTypeInt) {
        alertType = AlertType.getTypeByInt(alertTypeInt);
    }

    public void setAlertType(AlertType alertType) {
        this.alertType = alertType;
    }

    /**
     * Returns the channel followed by the start hour, e.g. "Channel, 20:00"
     */
    public String getChannelDateString() {
        // Without a channel, only the hour string is returned, or null if that is empty too.
        if (StringUtils.isEmpty(channel)) {
            return !StringUtils.isEmpty(getStartTimeHourString()) ? getStartTimeHourString() : null;

        } else {
            // With a channel "X" and hour "20:00" this yields "X, 20:00"; with no hour, just "X".
            return !StringUtils.isEmpty(getStartTimeHourString()) ? (getChannel() + ", " + getStartTimeHourString()) : getChannel();
        }
    }

    /**
     * Both the full and short month names come from the same months array. The pattern prints only
     * the full weekday plus hour and minute separated by a dot.
     */
    private static SimpleDateFormat getSharedSimpleDateFormat(Context context) {
        if (sharedSimpleDateFormat == null) {
            DateFormatSymbols dfs = new DateFormatSymbols();
            dfs.setMonths(context.getResources().getStringArray(R.array.months));
            dfs.setShortMonths(context.getResources().getStringArray(R.array.months));
            dfs.setWeekdays(context.getResources().getStringArray(R.array.week_days_lowercase));
            sharedSimpleDateFormat = new SimpleDateFormat("EEEE HH.mm", dfs);
        }
        return sharedSimpleDateFormat;
    }

    /**
     * Returns the channel followed by the weekday and time, or by the "today" label and hour if it's today
     *
     * @return channel and date as a string
     */
    public String getChannelDateThemeString(Context context) {
        //Get the date
        boolean isToday = DateUtil.dateIsToday(getStartTime());
        String dayTimeString;
        if (isToday) {
            // For today, the localized "today" label and the start hour are joined with a space.
            // Other days use the shared format plus a trailing "u", giving a weekday name followed
            // by something like "20.30u".
            dayTimeString = context.getString(R.string.today) + " " + getStartTimeHourString();
        } else {
            dayTimeString = getSharedSimpleDateFormat(context).format(getStartTime()) + "u";
        }

        if (StringUtils.isEmpty(channel)) {
            return StringUtils.isEmpty(dayTimeString) ? null : dayTimeString;
        } else {
            // The channel is joined with ", " in front of the day/time text, as in
            // getChannelDateString.
            return !StringUtils.isEmpty(dayTimeString) ? (getChannel() + ", " + dayTimeString) : getChannel();
        }
    }

    @Override
    public void setValuesFromCursor(Cursor cursor) {
        // The base class fills the Program fields first; the lines below then read the detail
        // columns from the same row.
        super.setValuesFromCursor(cursor);
        setReview(DatabaseUtils.getString(cursor, "review", tableName));
        setSeasonId(DatabaseUtils.getString(cursor, "season_id", tableName));
        setLabel(DatabaseUtils.getString(cursor, "label", tableName));
        setRating(DatabaseUtils.getInt(cursor, "rating", tableName));
        setGenre(DatabaseUtils.getString(cursor, "genre", tableName));
        setBroadcasterId(DatabaseUtils.getString(cursor, "broadcaster_id", tableName));
        setAssociatedDay(DatabaseUtils.getString(cursor, "associated_day", tableName));
        setThemeId(DatabaseUtils.getString(cursor, "theme_id", tableName));
        setTagline(DatabaseUtils.getString(cursor, "tagline", tableName));
        setSynopsis(DatabaseUtils.getString(cursor, "synopsis", tableName));
        String actorListJson = DatabaseUtils.getString(cursor, "actors", tableName);
        // The actors column holds the JSON written by toContentValue, so it is parsed back into a
        // list of Actor objects here.
        setActorList(new JsonParseUtil<Actor>().parseJsonList(actorListJson, new TypeToken<List<Actor>>() {
        }));
        // The stored int goes through getTypeByInt, so unknown values become NONE.
        setAlertType(DatabaseUtils.getInt(cursor, "alert_type", this.tableName));


        // These two lookups pass no table name. A customPosition of Integer.MAX_VALUE is treated
        // as "no custom position", and the defaultPosition column is used instead.
        setPosition(DatabaseUtils.getInt(cursor, "customPosition"));
        if (getPosition() == Integer.MAX_VALUE) {
            setPosition(DatabaseUtils.getInt(cursor, "defaultPosition"));
        }
    }

    @Override
    public ContentValues toContentValue() {
        // Starts from the base class values, so the base and detail columns end up in one
        // ContentValues.
        ContentValues contentValues = super.toContentValue();
        contentValues.put("review", getReview());
        contentValues.put("channel", getChannel());
        contentValues.put("season_id", getSeasonId());
        // getLabel is written, not the raw label field, so a label that fell back to the first
        // theme is persisted as the label.
        contentValues.put("label", getLabel());
        contentValues.put("rating", getRating());
        contentValues.put("genre", getGenre());
        // The cast is serialized with Gson into a single text column; setValuesFromCursor parses
        // it back.
        contentValues.put("actors", new Gson().toJson(getActorList()));
        contentValues.put("broadcaster_id", getBroadcasterId());
        // The key is left out entirely when the day is null or empty, instead of storing an empty
        // value.
        if (!TextUtils.isEmpty(getAssociatedDay())) {
            contentValues.put("associated_day", getAssociatedDay());
        }
        contentValues.put("theme_id", getThemeId());
        contentValues.put("tagline", getTagline());
        contentValues.put("synopsis", getSynopsis());

        return contentValues;
    }

    @Override
    public ContentValues[] toContentValues() {
        // A detail always maps to exactly one row.
        return new ContentValues[]{toContentValue()};
    }

    /**
     * Collects the full names of entries where isActor() is true. The separator starts empty and
     * becomes ", " after the first match, so there is no leading comma. A null or empty list, or
     * one with no actors, gives "".
     */
    public String getActorListAsString() {
        String actorString = "";
        if (actorList != null && !actorList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            String joinString = "";
            for (Actor actor : actorList) {
                if (actor.isActor()) {
                    builder.append(joinString).append(actor.getFullName());
                    joinString = ", ";
                }
            }
            actorString = builder.toString();
        }
        return actorString;
    }

    /**
     * Same joining scheme as getActorListAsString, but keeps only entries where isDirector() is
     * true.
     */
    public String getDirectorListAsString() {
        String directorString = "";
        if (actorList != null && !actorList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            String joinString = "";
            for (Actor actor : actorList) {
                if (actor.isDirector()) {
                    builder.append(joinString).append(actor.getFullName());
                    joinString = ", ";
                }
            }
            directorString = builder.toString();
        }
        return directorString;
    }

    /**
     * Same joining scheme, but keeps only entries where isPresentor() is true.
     */
    public String getPresentorListAsString() {
        String presentorString = "";
        if (actorList != null && !actorList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            String joinString = "";
            for (Actor actor : actorList) {
                if (actor.isPresentor()) {
                    builder.append(joinString).append(actor.getFullName());
                    joinString = ", ";
                }
            }
            presentorString = builder.toString();
        }
        return presentorString;
    }

    /**
     * Use this for rows joined with the broadcaster table. Its "name" column, qualified by this
     * object's tableName, becomes the channel that the display strings start with.
     */
    public void setValuesFromCursorWithBroadcaster(Cursor cursor) {
        setValuesFromCursor(cursor);
        setChannel(DatabaseUtils.getString(cursor, "name", tableName));
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
