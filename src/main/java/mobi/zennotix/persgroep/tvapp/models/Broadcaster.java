package mobi.zennotix.persgroep.tvapp.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.common.utils.database.DatabaseUtils;
import mobi.zennotix.persgroep.tvapp.contentproviders.BroadcasterContentProvider;
import mobi.zennotix.persgroep.tvapp.contentproviders.ProgramDetailContentProvider;

/**
 * A broadcaster Object
 */
public class Broadcaster implements IModel, Serializable {
	/** Log tag **/
	private static final String LOG_TAG = Broadcaster.class.getSimpleName();

	/** Id **/
	private String id;
	/** Name **/
	private String name;
	/** Image path **/
	@SerializedName("image")
	private String imageUrl;
	/** Default position **/
	private transient int defaultPosition;
	/** Custom position in favorites **/
	private transient int customPosition;
	
	/**
	 * Constructor
	 */
	public Broadcaster() {
		// Gson skips transient fields, so after deserialization customPosition keeps
		// Integer.MAX_VALUE and defaultPosition stays 0. Both are written to their columns as they
		// are.
		customPosition = Integer.MAX_VALUE;
	}
	
	/**
	 * Get the id of this Broadcaster
	 * @return The id of this Broadcaster
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Set the id of this Broadcaster
	 * @param id the id of this Broadcaster
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Get the name of this Broadcaster
	 * @return The name of this Broadcaster
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Set the name of this Broadcaster
	 * @param name The name of this Broadcaster
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Get the image url of this Broadcaster
	 * @return the image url of this Broadcaster
	 */
	public String getImageUrl() {
		return imageUrl;
	}
	
	/**
	 * Set the image url of this Broadcaster
	 * @param imageUrl The image url of this Broadcaster
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	/**
	 * Get the default position of this Broadcaster
	 * @return The default position of this Broadcaster
	 */
	public int getDefaultPosition() {
		return defaultPosition;
	}
	
	/**
	 * Set the default position of this Broadcaster
	 * @param defaultPosition the default position of this Broadcaster
	 */
	public void setDefaultPosition(int defaultPosition) {
		this.defaultPosition = defaultPosition;
	}
	
	/**
	 * Get the custom position of this Broadcaster
	 * @return the custom position of this Broadcaster
	 */
	public int getCustomPosition() {
		return customPosition;
	}
	
	/**
	 * Set the custom position of this Broadcaster
	 * @param customPosition The custom position of this Broadcaster
	 */
	public void setCustomPosition(int customPosition) {
		this.customPosition = customPosition;
	}

    @Override
	public ContentValues[] toContentValues() {
		// The model maps to a single row, so the array holds one entry.
		return new ContentValues[]{ toContentValue() };
	}

    @Override
	public Uri getContentUri() {
        // This is null when id is null or empty, so callers must handle a null uri.
        return !TextUtils.isEmpty(id) ? BroadcasterContentProvider.CONTENT_URI.buildUpon().appendPath(id).build()
                : null;
    }
    
	public Uri getScheduleUri(){
        Uri u = null;
		if(!TextUtils.isEmpty(id)){
			u = ProgramDetailContentProvider.BROADCASTER_CONTENT_URI.buildUpon().appendPath(id).build();
		}
        // This logs on every call, including when the uri is null.
        Log.v(LOG_TAG, "Schedule URI for broadcaster [" + this.id + "]: " + u);
        return u;
	}

    @Override
	public void setValuesFromCursor(Cursor cursor) {
		// The column names here must match those in toContentValue. The image is stored in
		// broadcaster_logo_url even though the JSON key is image.
		setId(DatabaseUtils.getString(cursor, "_id", "broadcasters"));
		setName(DatabaseUtils.getString(cursor, "name", "broadcasters"));
		setImageUrl(DatabaseUtils.getString(cursor, "broadcaster_logo_url", "broadcasters"));
		setDefaultPosition(DatabaseUtils.getInt(cursor, "defaultPosition", "broadcasters"));
		setCustomPosition(DatabaseUtils.getInt(cursor, "customPosition", "broadcasters"));
	}

    @Override
	public ContentValues toContentValue() {
		ContentValues values = new ContentValues();
		values.put("_id", getId());
		values.put("name", getName());
		values.put("broadcaster_logo_url", getImageUrl());
		values.put("defaultPosition", getDefaultPosition());
		values.put("customPosition", getCustomPosition());
		return values;
	}
	
	@Override
	public String toString() {
		// Displays use the name, and this returns null when the name is unset.
		return getName();
	}
}
