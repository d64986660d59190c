/*
 * Copies chosen columns from a ContentValues into an ITPQueryHelper statement, one named column
 * per call, skipping any column the values lack. Each bind method reads its value with the
 * matching ContentValues getter, so the helper receives a string, an int or a boolean.
 */
package mobi.zennotix.persgroep.tvapp.contentproviders;

import android.content.ContentValues;

import mobi.zennotix.android.common.utils.database.ITPQueryHelper;

public class QueryHelperBinder {

    private ITPQueryHelper itpQueryHelper;
    private final ContentValues contentValues;


    public QueryHelperBinder(final ITPQueryHelper itpQueryHelper, final ContentValues contentValues){
        this.itpQueryHelper = itpQueryHelper;
        this.contentValues = contentValues;
    }

    public void bindString(String columnName){
        if(contentValues.containsKey(columnName)){
            itpQueryHelper.bind(columnName, contentValues.getAsString(columnName));
        }
    }

    public void bindInteger(String columnName){
        if(contentValues.containsKey(columnName)){
            // getAsInteger converts text such as "12" to 12. A value it cannot convert comes back
            // null, and intValue then throws.
            itpQueryHelper.bind(columnName, contentValues.getAsInteger(columnName).intValue());
        }
    }

    public void bindBoolean(String columnName){
        if(contentValues.containsKey(columnName)){
            itpQueryHelper.bind(columnName, contentValues.getAsBoolean(columnName).booleanValue());
        }
    }
}
