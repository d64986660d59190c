package mobi.zennotix.persgroep.tvapp.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Contract for models that are stored in and read back from a content provider, as ContentValues
 * rows plus the uri of their row.
 */
public interface IModel {
	/**
	 * Each array entry is one row to write.
	 */
	public ContentValues[] toContentValues();
	/**
	 * Get the uri of this model in the database
	 * @return the uri of this model
	 */
	public Uri getContentUri();
	/**
	 * Set the values for this object using the cursor
	 * @param c the cursor containing values
	 */
	public void setValuesFromCursor(Cursor c);
	/**
	 * Transform to contentvalues
	 * @return contentvalues containing the same values as this object
	 */
	public ContentValues toContentValue();
}
