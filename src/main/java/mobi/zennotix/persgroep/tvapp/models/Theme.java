/*
 * Model for a program theme, read from and written to a "theme" table. setValuesFromCursor always
 * qualifies its columns with "theme" and toContentValue writes the same four columns back. The
 * programs list is never filled from the cursor or written to ContentValues, so it is only
 * populated by Gson or setPrograms. getContentUri returns null.
 */
package mobi.zennotix.persgroep.tvapp.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import mobi.zennotix.android.common.utils.database.DatabaseUtils;

public class Theme implements IModel {

    private String id;
    private String name;
    /**
     * Starts as an empty list, so a Theme built by either shown constructor has a non-null list
     * until setPrograms replaces it.
     */
    private ArrayList<ProgramDetail> programs = new ArrayList<>();
    @SerializedName("image")
    private String imageUrl;
    /**
     * An Integer rather than an int, so the count can be null.
     */
    private Integer count;
    // Constructors
    public Theme() {

    }

    /**
     * Reads a row whose columns are qualified with the "theme" table name.
     */
    public Theme(Cursor themeCursor) {
        this.setValuesFromCursor(themeCursor);
    }

    //Getters and setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public ArrayList<ProgramDetail> getPrograms() {
        return programs;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setPrograms(ArrayList<ProgramDetail> programs) {
        this.programs = programs;
    }

    @Override
    public void setValuesFromCursor(Cursor cursor) {
        this.setId(DatabaseUtils.getString(cursor, "_id","theme"));
        this.setName(DatabaseUtils.getString(cursor, "name","theme"));
        this.setImageUrl(DatabaseUtils.getString(cursor, "image_url","theme"));
        // The column keys match those written by toContentValue, with the id stored under "_id".
        this.setCount(DatabaseUtils.getInt(cursor, "count","theme"));
    }

    @Override
    public ContentValues toContentValue() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", id);
        contentValues.put("name", name);
        contentValues.put("image_url", imageUrl);
        contentValues.put("count", count);
        return contentValues;
    }

    @Override
    public ContentValues[] toContentValues() {
        // A theme always maps to exactly one row.
        return new ContentValues[]{toContentValue()};
    }

    @Override
    public Uri getContentUri() {
        return null;
    }

}
