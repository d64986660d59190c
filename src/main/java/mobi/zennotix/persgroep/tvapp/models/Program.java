/*
 * TV program model filled from JSON by Gson, whose SerializedName annotations map the snake_case
 * keys, and from database rows by setValuesFromCursor; toContentValue writes the same columns
 * back. Column lookups go through DatabaseUtils with tableName as qualifier, "program_detail" by
 * default, so the same mapping can read another table. Start and end times are held as Date and
 * stored as ISO 8601 text via DateUtil, and the time checks compare them with now.
 */
package mobi.zennotix.persgroep.tvapp.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import mobi.zennotix.android.common.utils.database.DatabaseUtils;
import mobi.zennotix.persgroep.tvapp.contentproviders.ProgramDetailContentProvider;
import mobi.zennotix.persgroep.tvapp.utils.DateUtil;

public class Program implements IModel {
	private String id;
	private String title;
	@SerializedName("alternative_title")
	private String altTitle;
	private String description;
	@SerializedName("list_description")
	private String shortDescription;
	@SerializedName("start_time")
	private Date startTime;
	@SerializedName("end_time")
	private Date endTime;
	@SerializedName("image")
	private String imageUrl;
	private boolean tip;
	@SerializedName("is_broadcast")
	private boolean broadcast;
	/**
	 * Protected and settable so the cursor mapping can target another table; it is never written
	 * to ContentValues.
	 */
	protected String tableName;

	public Program() {
		this("program_detail");
	}

	public Program(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Uses the default table name, so columns are looked up as "program_detail" columns.
	 */
	public Program(Cursor c) {
		this();
		setValuesFromCursor(c);
	}

	public Program(String tableName, Cursor c) {
		this(tableName);
		setValuesFromCursor(c);
	}

	/**
	 * Database column names differ from the JSON keys, e.g. "alt_title" for "alternative_title",
	 * "short_description" for "list_description" and "image_url" for "image".
	 */
	public void setValuesFromCursor(Cursor c) {
		setId(DatabaseUtils.getString(c, "_id", tableName));
		setTitle(DatabaseUtils.getString(c, "title", tableName));
		setAltTitle(DatabaseUtils.getString(c, "alt_title", tableName));
		setDescription(DatabaseUtils.getString(c, "description", tableName));
		// Times are stored as ISO 8601 text and converted back to Date here.
		setStartTime(DateUtil.dateFromIso8601String(DatabaseUtils.getString(c, "start_time", tableName)));
		setEndTime(DateUtil.dateFromIso8601String(DatabaseUtils.getString(c, "end_time", tableName)));
		setImageUrl(DatabaseUtils.getString(c, "image_url", tableName));
		setTip(DatabaseUtils.getBoolean(c, "tip", tableName));
		setShortDescription(DatabaseUtils.getString(c, "short_description", tableName));
		setBroadcast(DatabaseUtils.getBoolean(c, "is_broadcast", tableName));
	}

	/**
	 * Writes the same ten columns setValuesFromCursor reads, so a round trip through the database
	 * keeps every field except tableName.
	 */
	@Override
	public ContentValues toContentValue() {
		ContentValues cv = new ContentValues();
		cv.put("_id", getId());
		cv.put("description", getDescription());
		cv.put("title", getTitle());
		cv.put("alt_title", getAltTitle());
		cv.put("start_time", DateUtil.iso8601StringFromDate(getStartTime()));
		cv.put("end_time", DateUtil.iso8601StringFromDate(getEndTime()));
		cv.put("tip", isTip());
		cv.put("image_url", getImageUrl());
		cv.put("short_description", getShortDescription());
		cv.put("is_broadcast", isBroadcast());

		return cv;
	}

	/**
	 * Determines if this program is currently playing
	 *
	 * @return true if this program is currently playing, false if not
	 */
	public boolean isNowPlaying() {
		// DateUtil compares the current time with the start and end times.
		return DateUtil.nowIsBetween(getStartTime(), getEndTime());
	}

	/**
	 * Determines if this program has a start time in the past.
	 *
	 * @return true if this program has a start time in the past, false if not
	 */
	public boolean hasStartTimeInThePast() {
		return DateUtil.programDetailStartTimeIsInThePast(getStartTime());
	}


	@Override
	public ContentValues[] toContentValues() {
		return new ContentValues[] { toContentValue() };
	}

	/**
	 * Null when the id is null or empty; otherwise id "42" gives CONTENT_URI/DETAIL_PATH/42.
	 */
	public Uri getContentUri() {
		return !TextUtils.isEmpty(getId()) ? ProgramDetailContentProvider.CONTENT_URI.buildUpon().appendPath(ProgramDetailContentProvider.DETAIL_PATH).appendPath(getId()).build() : null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAltTitle(String inAltTitle) {
		this.altTitle = inAltTitle;
	}

	public String getAltTitle() {
		return altTitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public Date getStartTime() {
		return startTime;
	}

	public String getStartTimeHourString() {
		// Formats with DateUtil.SIMPLE_HOUR_DATE_FORMAT and appends "u"; null when there is no
		// start time.
		return startTime != null ? DateUtil.SIMPLE_HOUR_DATE_FORMAT.format(startTime) + "u" : null;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public String getEndTimeHourString() {
		// Same format as the start time but without the "u" suffix.
		return endTime != null ? DateUtil.SIMPLE_HOUR_DATE_FORMAT.format(endTime) : null;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean isTip() {
		return tip;
	}

	public void setTip(boolean tip) {
		this.tip = tip;
	}

	public boolean isBroadcast() {
		return broadcast;
	}

	public void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}
}
