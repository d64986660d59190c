/*
 * Fetches all broadcasters, parses the JSON array, and bulk-inserts one row per broadcaster
 * through BroadcasterContentProvider. Each broadcaster's index in the answer becomes its default
 * position before conversion. The answer is reused for Constants.CACHE_BROADCASTERS before being
 * fetched again.
 */
package mobi.zennotix.persgroep.tvapp.api;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.util.List;

import mobi.zennotix.persgroep.tvapp.constants.Constants;
import mobi.zennotix.persgroep.tvapp.contentproviders.BroadcasterContentProvider;
import mobi.zennotix.persgroep.tvapp.models.Broadcaster;
import mobi.zennotix.persgroep.tvapp.utils.JsonParseUtil;

/**
 * Fetches the broadcasters and stores them, each with its place in the answer as default
 * position. The provider keeps the positions the user set.
 */
public class BroadcastersApiCall extends BaseApiCall {

    public BroadcastersApiCall(Bundle inParams) {
        super(inParams);
    }

    @Override
    public String getPath() {
        return Constants.API_PATH_BROADCASTERS;
    }

    @Override
    public long getMaxCacheTimeInSeconds() {
        // The constant is in milliseconds; integer division turns, for example, 90,500 ms into 90
        // seconds, dropping the rest.
        return Constants.CACHE_BROADCASTERS / 1000;
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context inContext, Bundle inData, int inStatusCode, Bundle inHeaders, JsonReader inJsonReader) {
        super.onTaskPostExecuteWithSuccess(inContext, inData, inStatusCode, inHeaders, inJsonReader);

        List<Broadcaster> broadcasters = new JsonParseUtil<Broadcaster>().parseJsonList(inJsonReader,
                new TypeToken<List<Broadcaster>>(){});

        // One slot per parsed broadcaster, so an empty answer gives an empty array and a bulk
        // insert of nothing.
        ContentValues[] contentValues = new ContentValues[broadcasters.size()];
        for (int index = 0; index < broadcasters.size(); index++) {
            // The index in the answer becomes the default position: the first broadcaster gets 0,
            // the third gets 2. It must be set before toContentValue so the row carries it.
            broadcasters.get(index).setDefaultPosition(index);
            contentValues[index] = broadcasters.get(index).toContentValue();
        }

        inContext.getContentResolver().bulkInsert(BroadcasterContentProvider.CONTENT_URI, contentValues);
    }
}
