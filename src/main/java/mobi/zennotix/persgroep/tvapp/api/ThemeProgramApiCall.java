/*
 * Loads the programs of one theme, addressed by the URL-encoded theme id. On success it parses a
 * single Theme and builds two rows for each program: a program-detail row tagged with the theme
 * id, and a theme-program link row. It then deletes the theme's links to programs already in
 * program_detail, inserts the new links, and bulk-inserts the program details under a
 * theme-specific URI. Responses may be cached for an hour.
 */
package mobi.zennotix.persgroep.tvapp.api;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.stream.JsonReader;

import mobi.zennotix.persgroep.tvapp.constants.Constants;
import mobi.zennotix.persgroep.tvapp.contentproviders.ProgramDetailContentProvider;
import mobi.zennotix.persgroep.tvapp.contentproviders.ThemeContentProvider;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;
import mobi.zennotix.persgroep.tvapp.models.Theme;
import mobi.zennotix.persgroep.tvapp.utils.JsonParseUtil;

public class ThemeProgramApiCall extends BaseApiCall {

    public static final String THEME_ID = "themeId";

    private String themeId;

    public ThemeProgramApiCall(Bundle inParams){
        super(inParams);

        this.themeId = inParams.getString(THEME_ID);
    }

    @Override
    public String getPath() {
        // Encoding keeps the id a single path segment; an id of "a b" becomes "a%20b" and a slash
        // cannot split the path.
        return Constants.API_PATH_THEMES + "/" + Uri.encode(themeId);
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context inContext, Bundle inData, int inStatusCode, Bundle inHeaders, JsonReader inJsonReader) {
        super.onTaskPostExecuteWithSuccess(inContext, inData, inStatusCode, inHeaders, inJsonReader);

        JsonParseUtil<Theme> jsonParseUtil = new JsonParseUtil<>();

        Theme themeDetail = jsonParseUtil.parseJson(inJsonReader, Theme.class);

        // Store programdetails
        ContentValues[] programDetails = new ContentValues[themeDetail.getPrograms().size()];
        ContentValues[] themeProgramValues = new ContentValues[themeDetail.getPrograms().size()];
        for(int index = 0; index < themeDetail.getPrograms().size(); index++){
            ProgramDetail programDetail = themeDetail.getPrograms().get(index);
            // Set before conversion so the stored program-detail row carries the theme.
            programDetail.setThemeId(themeId);
            programDetails[index] = programDetail.toContentValue();

            ContentValues relation = new ContentValues();
            // These column names match the theme and programId columns used in the delete clause
            // below.
            relation.put("theme", themeId);
            relation.put("programId", programDetail.getId());
            themeProgramValues[index] = relation;
        }

        final Uri programsContentUriForTheme = Uri.withAppendedPath(ThemeContentProvider.CONTENT_URI, ThemeContentProvider.PROGRAM_PATH);
        // Remove the theme's existing links to programs that are stored
        inContext.getContentResolver().delete(programsContentUriForTheme,
                "EXISTS ( SELECT * FROM program_detail WHERE _id = themeProgram.programId ) AND theme = ?",
                new String[] { themeId });

        // The insert comes after the delete, so links removed for this theme are replaced by the
        // ones in this response. Links to programs absent from program_detail were not deleted and
        // remain.
        inContext.getContentResolver().bulkInsert(programsContentUriForTheme, themeProgramValues);

        // The theme id is appended to the provider's theme path, so these details are inserted in
        // the context of this theme.
        Uri contentUri = Uri.withAppendedPath(ProgramDetailContentProvider.CONTENT_URI, ProgramDetailContentProvider.THEME_PATH + "/" + themeId);
        inContext.getContentResolver().bulkInsert(contentUri, programDetails);
    }

    @Override
    public long getMaxCacheTimeInSeconds() {
        // 60 * 60 = 3600 seconds, one hour.
        return 60 * 60;
    }
}
