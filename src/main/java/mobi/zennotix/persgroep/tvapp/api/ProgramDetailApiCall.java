package mobi.zennotix.persgroep.tvapp.api;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.stream.JsonReader;

import mobi.zennotix.persgroep.tvapp.constants.Constants;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;
import mobi.zennotix.persgroep.tvapp.utils.DateUtil;
import mobi.zennotix.persgroep.tvapp.utils.JsonParseUtil;

/**
 * Fetches one program's details ("programId") and stores them, with the day the program starts on,
 * under the program's detail URI.
 */
public class ProgramDetailApiCall extends BaseApiCall {

    private final String programId;

    public ProgramDetailApiCall(Bundle inParams) {
        super(inParams);

        this.programId = inParams.getString("programId");
    }

    @Override
    public String getPath() {
        return Constants.API_PATH_PROGRAM + "/" + programId;
    }

    @Override
    public long getMaxCacheTimeInSeconds() {
        return Constants.CACHE_PROGRAM / 1000;
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context inContext, Bundle inData, int inStatusCode, Bundle inHeaders, JsonReader inJsonReader) {
        super.onTaskPostExecuteWithSuccess(inContext, inData, inStatusCode, inHeaders, inJsonReader);

        ProgramDetail programDetail = new JsonParseUtil<ProgramDetail>().parseJson(inJsonReader, ProgramDetail.class);
        // the day it starts on, as a channel's day stores it, so the program also opens in its day's pager
        programDetail.setAssociatedDay(DateUtil.simpleDateStringFromDate(programDetail.getStartTime()));

        inContext.getContentResolver().bulkInsert(programDetail.getContentUri(), programDetail.toContentValues());
    }
}
