/*
 * Robolectric tests for the tips section. The themes list, a theme's upcoming programs and the
 * deep link are checked against the data of a backend started through AppHost, and the rules
 * beneath them against the content providers directly. Expected texts and counts are taken from
 * the backend's answers with host.backendMatches rather than written out, so the tests follow the
 * data the backend serves. One test fills the providers by hand, and another drives
 * ThemeProgramApiCall through a ParallelApiServiceMessenger to check what a repeated fetch stores.
 */
package mobi.zennotix.persgroep.tvapp;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.persgroep.tvapp.activities.DrawerActivity;
import mobi.zennotix.persgroep.tvapp.activities.ProgramActivity;
import mobi.zennotix.persgroep.tvapp.activities.ThemeActivity;
import mobi.zennotix.persgroep.tvapp.api.ThemeProgramApiCall;
import mobi.zennotix.persgroep.tvapp.contentproviders.BroadcasterContentProvider;
import mobi.zennotix.persgroep.tvapp.contentproviders.ProgramDetailContentProvider;
import mobi.zennotix.persgroep.tvapp.contentproviders.ThemeContentProvider;
import mobi.zennotix.persgroep.tvapp.fragments.ThemeFragment;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;
import mobi.zennotix.persgroep.tvapp.utils.DateUtil;
import mobi.zennotix.persgroep.tvapp.utils.ParallelApiServiceMessenger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tips: the themes list, a theme's upcoming programs, the deep link, and the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void tipsListThemesAndAThemeShowsItsUpcomingPrograms() throws Exception {
        host.startBackend(null).startServices();
        // Extra 2 selects the tips row of the drawer.
        DrawerActivity activity = host.launch(DrawerActivity.class, new Intent().putExtra(DrawerActivity.EXTRA_SELECT_ITEM, 2));
        ListView themes = (ListView) activity.findViewById(R.id.themes_listview);
        // Waits until four rows, one per theme, are laid out.
        host.idleUntil(() -> themes.getChildCount() == 4);

        // Builds the expected screen text row by row as "- name | count programma's", pairing the
        // i-th name with the i-th count: a theme Sport with 12 programs gives "- Sport | 12
        // programma's".
        StringBuilder expected = new StringBuilder();
        List<String> names = host.backendMatches("/themes", "\"name\":\"([^\"]*)\"");
        List<String> counts = host.backendMatches("/themes", "\"count\":(\\d+)");
        for (int i = 0; i < names.size(); i++) {
            expected.append("- ").append(names.get(i)).append(" | ").append(counts.get(i)).append(" programma's\n");
        }
        assertEquals(expected.toString(), AppHost.screenText(themes));

        // Row 1 must hold the Sport theme; the click only records the start of ThemeActivity, so
        // the test launches that intent itself.
        themes.performItemClick(themes.getChildAt(1), 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("Sport", opened.getStringExtra(ThemeFragment.PARAM_THEME_ID));
        ThemeActivity theme = host.launch(ThemeActivity.class, opened);
        ListView programs = (ListView) theme.findViewById(R.id.listViewThemeDetails);
        // The list is complete once it holds as many programs as row 1's count.
        host.idleUntil(() -> programs.getAdapter().getCount() == Integer.parseInt(counts.get(1)));

        assertEquals("Sport", theme.getTitle());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < programs.getAdapter().getCount(); i++) {
            titles.add(((ProgramDetail) programs.getAdapter().getItem(i)).getTitle());
        }
        // Program titles appear in the same order as in the backend's /themes/Sport answer.
        assertEquals(host.backendMatches("/themes/Sport", "\\{\"id\":\"[^\"]*\",\"title\":\"([^\"]*)\""), titles);
        String firstRow = AppHost.screenText(programs);
        ProgramDetail first = (ProgramDetail) programs.getAdapter().getItem(0);
        // A row starts with the title, then the channel and a comma; what follows isn't checked.
        assertTrue(firstRow, firstRow.startsWith("- " + first.getTitle() + " | " + first.getChannel() + ", "));

        programs.performItemClick(programs.getChildAt(0), 0, 0);
        Intent program = shadowOf(theme).getNextStartedActivity();
        // Opening a program marks it as coming from the tips and passes its id.
        assertEquals(ProgramActivity.DetailType.TIPS.ordinal(), program.getIntExtra(ProgramActivity.EXTRA_DETAIL_TYPE, -1));
        assertEquals(first.getId(), program.getStringExtra(ProgramActivity.EXTRA_PROGRAM_ID));
    }

    @Test
    public void leavingAThemeOrTheTipsLetsGoOfBindingAndObserver() throws Exception {
        host.startBackend(null).startServices();
        // Counts bindings first, so only those made by the theme screen are compared.
        int bindings = shadowOf(host.app).getBoundServiceConnections().size();
        // Runs ThemeActivity through its whole life at once; afterwards the number of bound
        // connections must be back where it was.
        Robolectric.buildActivity(ThemeActivity.class, new Intent().putExtra(ThemeFragment.PARAM_THEME_ID, "Sport")).setup().pause().stop().destroy();
        host.idle();
        assertEquals(bindings, shadowOf(host.app).getBoundServiceConnections().size());

        DrawerActivity activity = host.launch(DrawerActivity.class, new Intent().putExtra(DrawerActivity.EXTRA_SELECT_ITEM, 2));
        ListView menu = (ListView) activity.findViewById(R.id.left_drawer);
        // Switching from tips to row 0 must leave no observer on the themes URI.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        host.idle();
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(ThemeContentProvider.CONTENT_URI).isEmpty());
    }

    @Test
    public void deepLinkOpensAThemeByName() throws Exception {
        host.startBackend(null).startServices();
        // A first start: the channels, which the theme's list is joined to, answer after the theme.
        host.startProxy().delays.put("/broadcasters", 1500L);
        // The themeId in the URI is percent-decoded, so Film%20en%20Serie becomes the title "Film
        // en Serie".
        ThemeActivity theme = host.launch(ThemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tvgids://theme?themeId=Film%20en%20Serie")));
        ListView programs = (ListView) theme.findViewById(R.id.listViewThemeDetails);
        // The wait also covers the 1500 ms hold on the channels before rows can appear.
        host.idleUntil(() -> programs.getAdapter().getCount() > 0);
        assertEquals("Film en Serie", theme.getTitle());
    }

    @Test
    public void aThemeWithoutProgramsShowsTheErrorView() throws Exception {
        host.startBackend(AppHost.dataWith("theme|sport|", "theme|leeg|Leeg|theme_leeg|Niets\ntheme|sport|")).startServices();
        ThemeActivity theme = host.launch(ThemeActivity.class, new Intent().putExtra(ThemeFragment.PARAM_THEME_ID, "Leeg"));
        // Waits for the error container; its message must be the general error text.
        host.idleUntil(() -> theme.findViewById(R.id.loading_view_error_message_container).isShown());
        assertTrue(theme.findViewById(R.id.loading_view_error_message_container).isShown());
        assertEquals(theme.getString(R.string.general_error_message),
                ((TextView) theme.findViewById(R.id.loading_view_error_message)).getText().toString());
    }

    private int themePrograms(String theme) {
        // Counts the programs the provider returns for this theme; the cursor is closed on return.
        try (Cursor cursor = host.app.getContentResolver().query(Uri.withAppendedPath(ThemeContentProvider.DETAIL_CONTENT_URI, theme), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void fetchingAThemeAgainReplacesItsLinksOnly() throws Exception {
        host.startBackend(null).startServices();
        host.launch(DrawerActivity.class, null);
        // Waits for the five channels, since the theme programs are joined to them.
        host.idleUntil(() -> host.ids(BroadcasterContentProvider.CONTENT_URI, null).size() == 5);
        List<int[]> results = new ArrayList<>();
        // Each finished call appends its code and result, so the list's size tells how many calls
        // have ended.
        ParallelApiServiceMessenger messenger = new ParallelApiServiceMessenger(host.app, (code, result, data) -> results.add(new int[] {code, result}));
        messenger.create();
        String programPattern = "\\{\"id\":\"([^\"]*)\",\"title\"";
        int sport = host.backendMatches("/themes/Sport", programPattern).size();
        int docu = host.backendMatches("/themes/Documentaires", programPattern).size();
        // Sport is fetched twice around Documentaires: the repeat must neither double Sport's
        // links nor remove the other theme's.
        for (String theme : new String[] {"Sport", "Documentaires", "Sport"}) {
            android.os.Bundle params = new android.os.Bundle();
            params.putString(ThemeProgramApiCall.THEME_ID, theme);
            // done is fixed before the call, so the wait ends exactly when this call's result
            // arrives.
            int done = results.size() + 1;
            messenger.startApiCallForResult(31, ThemeProgramApiCall.class, null, params);
            host.idleUntil(() -> results.size() == done);
        }
        // Each theme holds exactly as many programs as its backend answer lists.
        assertEquals(sport, themePrograms("Sport"));
        assertEquals(docu, themePrograms("Documentaires"));
    }

    @Test
    public void themeProgramsAreOnlyThoseStillToStart() {
        long now = System.currentTimeMillis();
        host.app.getContentResolver().bulkInsert(BroadcasterContentProvider.CONTENT_URI,
                new ContentValues[] {GuideTest.broadcaster("b", 0, Integer.MAX_VALUE)});
        // Start times 2 hours (7,200,000 ms) ahead, 10 minutes (600,000 ms) ago and 10 minutes
        // ahead.
        String[][] programs = {{"later", String.valueOf(now + 7200000)}, {"past", String.valueOf(now - 600000)}, {"soon", String.valueOf(now + 600000)}};
        List<ContentValues> details = new ArrayList<>();
        List<ContentValues> links = new ArrayList<>();
        for (String[] program : programs) {
            // Each program gets a detail row on channel b and a link row tying it to theme T.
            ContentValues detail = new ContentValues();
            detail.put("_id", program[0]);
            detail.put("broadcaster_id", "b");
            detail.put("start_time", DateUtil.iso8601StringFromDate(new java.util.Date(Long.parseLong(program[1]))));
            details.add(detail);
            ContentValues link = new ContentValues();
            link.put("theme", "T");
            link.put("programId", program[0]);
            links.add(link);
        }
        host.app.getContentResolver().bulkInsert(ProgramDetailContentProvider.CONTENT_URI, details.toArray(new ContentValues[0]));
        // Links go to the programs path under the themes URI.
        host.app.getContentResolver().bulkInsert(Uri.withAppendedPath(ThemeContentProvider.CONTENT_URI, "programs"), links.toArray(new ContentValues[0]));

        // past has already started and is left out; the rest come by start time, soon before
        // later, even though later was inserted first.
        assertEquals(List.of("soon", "later"), host.ids(Uri.withAppendedPath(ThemeContentProvider.DETAIL_CONTENT_URI, "T"), null));
    }
}
