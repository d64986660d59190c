/*
 * Fetches one schedule per broadcaster, each with a current and a next program. The two are turned
 * into now_on_tv rows tagged with the schedule's broadcaster id and an is_current flag. All rows
 * go to NowOnTvContentProvider in a single bulk insert. The answer is reused for
 * Constants.CACHE_NOW before it is fetched again.
 */
package mobi.zennotix.persgroep.tvapp.api;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.persgroep.tvapp.constants.Constants;
import mobi.zennotix.persgroep.tvapp.contentproviders.NowOnTvContentProvider;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;
import mobi.zennotix.persgroep.tvapp.models.Schedule;
import mobi.zennotix.persgroep.tvapp.utils.JsonParseUtil;

/**
 * Fetches what is on now and next on every broadcaster. The current program of each schedule is
 * stored as an is_current row, the next one as a later row; the bulk insert replaces the table.
 */
public class NowPlayingApiCall extends BaseApiCall {

    public NowPlayingApiCall(Bundle inParams) {
        super(inParams);
    }

    @Override
    public String getPath() {
        return Constants.API_PATH_NOW;
    }

    @Override
    public long getMaxCacheTimeInSeconds() {
        // Milliseconds to seconds by integer division, as the other calls do.
        return Constants.CACHE_NOW / 1000;
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context inContext, Bundle inData, int inStatusCode, Bundle inHeaders, JsonReader inJsonReader) {
        super.onTaskPostExecuteWithSuccess(inContext, inData, inStatusCode, inHeaders, inJsonReader);

        List<Schedule> schedules = new JsonParseUtil<Schedule>().parseJsonList(inJsonReader,
                new TypeToken<List<Schedule>>(){});

        List<ContentValues> contentValues = new ArrayList<>();
        for (Schedule schedule : schedules) {
            // Current then next for each schedule. A schedule with both adds two rows, and one
            // without a next program adds only its current row.
            addProgram(contentValues, schedule.getCurrentProgram(), schedule.getBroadcastId(), true);
            addProgram(contentValues, schedule.getNextProgram(), schedule.getBroadcastId(), false);
        }

        // The list is sized to its contents, so the number of rows inserted equals the number of
        // non-null programs.
        inContext.getContentResolver().bulkInsert(NowOnTvContentProvider.CONTENT_URI,
                contentValues.toArray(new ContentValues[contentValues.size()]));
    }

    private static void addProgram(List<ContentValues> contentValues, ProgramDetail program, String broadcasterId, boolean isCurrent) {
        // A missing program is skipped rather than stored as an empty row.
        if (program != null) {
            // The program is tied to its schedule's broadcaster before conversion, so the row
            // carries the broadcaster id.
            program.setBroadcasterId(broadcasterId);
            ContentValues values = program.toContentValue();
            // true marks the program on now and false the one on next, and this flag is what tells
            // the two rows of a broadcaster apart.
            values.put("is_current", isCurrent);
            contentValues.add(values);
        }
    }
}
