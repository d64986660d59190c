/*
 * Fetches the full theme list and stores it locally. After the base success handling, the JSON
 * array is parsed into Theme objects. Each theme is converted to ContentValues, and the whole
 * batch is written through the theme content provider in one bulk insert.
 */
package mobi.zennotix.persgroep.tvapp.api;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.util.List;

import mobi.zennotix.persgroep.tvapp.constants.Constants;
import mobi.zennotix.persgroep.tvapp.contentproviders.ThemeContentProvider;
import mobi.zennotix.persgroep.tvapp.models.Theme;
import mobi.zennotix.persgroep.tvapp.utils.JsonParseUtil;

public class ThemeApiCall extends BaseApiCall {

    public ThemeApiCall(Bundle inParams){
        super(inParams);
    }

    @Override
    public String getPath() {
        return Constants.API_PATH_THEMES;
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context inContext, Bundle inData, int inStatusCode, Bundle inHeaders, JsonReader inJsonReader) {
        // The base handling runs before the reader is parsed here.
        super.onTaskPostExecuteWithSuccess(inContext, inData, inStatusCode, inHeaders, inJsonReader);

        JsonParseUtil<Theme> jsonParseUtil = new JsonParseUtil<>();

        List<Theme> themeList = jsonParseUtil.parseJsonList(inJsonReader,
                new TypeToken<List<Theme>>(){});

        // The array matches the parsed list one-to-one. An empty response list gives an empty bulk
        // insert.
        ContentValues[] contentValues = new ContentValues[themeList.size()];
        for(int index = 0; index < themeList.size(); index++){
            contentValues[index] = themeList.get(index).toContentValue();
        }

        inContext.getContentResolver().bulkInsert(ThemeContentProvider.CONTENT_URI, contentValues);
    }
}
