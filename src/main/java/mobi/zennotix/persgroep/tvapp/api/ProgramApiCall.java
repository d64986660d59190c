/*
 * Fetches the programs of one broadcaster on one day. The day arrives as a Date under "programDay"
 * and is turned once into a day string used in both the path and the stored rows. Each parsed
 * program is tagged with the broadcaster and the day and then bulk-inserted through that
 * broadcaster's schedule URI. The answer is reused for Constants.CACHE_EPG before it is fetched
 * again.
 */
package mobi.zennotix.persgroep.tvapp.api;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.util.Date;
import java.util.List;

import mobi.zennotix.persgroep.tvapp.constants.Constants;
import mobi.zennotix.persgroep.tvapp.models.Broadcaster;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;
import mobi.zennotix.persgroep.tvapp.utils.DateUtil;
import mobi.zennotix.persgroep.tvapp.utils.JsonParseUtil;

/**
 * Fetches one broadcaster's programs of one day ("broadcasterId", "programDay") and stores them
 * with that broadcaster and day, through the broadcaster's schedule URI so its lists refresh.
 */
public class ProgramApiCall extends BaseApiCall {

    private final String broadcasterId;
    private final String programDay;

    public ProgramApiCall(Bundle inParams) {
        super(inParams);

        this.broadcasterId = inParams.getString("broadcasterId");
        // Converted once here, so the path and every stored row use the same day string.
        this.programDay = DateUtil.simpleDateStringFromDate((Date) inParams.getSerializable("programDay"));
    }

    /**
     * The day is part of the path, so each broadcaster and day is fetched and cached on its own.
     */
    @Override
    public String getPath() {
        // For example, broadcaster id B and day string D give API_PATH_BROADCASTERS +
        // "/B/programs?date=D".
        return Constants.API_PATH_BROADCASTERS + "/" + broadcasterId + "/programs?date=" + programDay;
    }

    @Override
    public long getMaxCacheTimeInSeconds() {
        return Constants.CACHE_EPG / 1000;
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context inContext, Bundle inData, int inStatusCode, Bundle inHeaders, JsonReader inJsonReader) {
        super.onTaskPostExecuteWithSuccess(inContext, inData, inStatusCode, inHeaders, inJsonReader);

        List<ProgramDetail> programs = new JsonParseUtil<ProgramDetail>().parseJsonList(inJsonReader,
                new TypeToken<List<ProgramDetail>>(){});

        // One slot per program; an empty day gives an empty insert.
        ContentValues[] contentValues = new ContentValues[programs.size()];
        for (int index = 0; index < programs.size(); index++) {
            ProgramDetail program = programs.get(index);
            // Broadcaster and day are written into every row, so that day's programs for that
            // broadcaster can be read back from storage.
            program.setBroadcasterId(broadcasterId);
            program.setAssociatedDay(programDay);
            contentValues[index] = program.toContentValue();
        }

        // A bare Broadcaster holding only the id is built just to obtain its schedule URI for the
        // insert.
        Broadcaster broadcaster = new Broadcaster();
        broadcaster.setId(broadcasterId);
        inContext.getContentResolver().bulkInsert(broadcaster.getScheduleUri(), contentValues);
    }
}
