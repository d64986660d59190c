/*
 * Checks the program details screen: opening a later-list program shows a pager placed on it,
 * swiping walks the same list, a deep link opens one program and Up leads to its guide day, and
 * the bell sets or removes a reminder both in the provider and at the backend. The static helpers
 * start the app until the later list and push registration are ready, read provider rows, collect
 * the shown page's texts and answer the reminder dialog; PushTest reuses several of them.
 */
package mobi.zennotix.persgroep.tvapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import mobi.zennotix.persgroep.tvapp.activities.DrawerActivity;
import mobi.zennotix.persgroep.tvapp.activities.ProgramActivity;
import mobi.zennotix.persgroep.tvapp.adapters.ProgramDetailsCursorAdapter;
import mobi.zennotix.persgroep.tvapp.contentproviders.NowOnTvContentProvider;
import mobi.zennotix.persgroep.tvapp.contentproviders.ProgramDetailContentProvider;
import mobi.zennotix.persgroep.tvapp.fragments.ProgramDetailFragment;
import mobi.zennotix.persgroep.tvapp.fragments.ProgramDetailPagerFragment;
import mobi.zennotix.persgroep.tvapp.gcm.GCMUtil;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Program details: the pager over the list the user came from, the details rows, deep links, Up,
 * and setting and removing a reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {

    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Waits for five later rows and a non-empty registration id, so tests that read later rows or
     * need a push token do not race the startup loads.
     */
    static DrawerActivity startApp(AppHost host) throws Exception {
        host.startBackend(null).startServices();
        DrawerActivity activity = host.launch(DrawerActivity.class, null);
        host.idleUntil(() -> count(host, NowOnTvContentProvider.LATER_ON_TV_URI) == 5 && !GCMUtil.getRegistrationId(activity).isEmpty());
        return activity;
    }

    static int count(AppHost host, Uri uri) {
        try (Cursor cursor = host.app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Positions follow the later list's order, so row 1 is the second channel's next program;
     * moveToPosition's result is not checked, so the row must exist.
     */
    static String laterProgramId(AppHost host, int row) {
        try (Cursor cursor = host.app.getContentResolver().query(NowOnTvContentProvider.LATER_ON_TV_URI, null, null, null, null)) {
            cursor.moveToPosition(row);
            return cursor.getString(cursor.getColumnIndex("_id"));
        }
    }

    private static ViewPager pager(ProgramActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /**
     * The texts of the details page that is shown.
     */
    private static String shownDetails(ProgramActivity activity) {
        // ViewPager keeps the pages next to the current one alive, so several child fragments
        // exist; only the one whose position argument equals the current item and that has a view
        // counts. A null fragment list is walked as empty, and an empty string comes back until
        // that page is built, which keeps idleUntil waiting.
        ProgramDetailPagerFragment pagerFragment = (ProgramDetailPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        List<android.support.v4.app.Fragment> pages = pagerFragment.getChildFragmentManager().getFragments();
        for (android.support.v4.app.Fragment page : pages == null ? new ArrayList<android.support.v4.app.Fragment>() : pages) {
            if (page != null && page.getArguments().getInt(ProgramDetailFragment.PARAM_POSITION) == pager(activity).getCurrentItem() && page.getView() != null) {
                return texts(page.getView());
            }
        }
        return "";
    }

    /**
     * Depth-first walk joining the text of every shown TextView, each followed by a newline, in
     * view-tree order; since isShown also checks ancestors, text inside hidden groups adds
     * nothing.
     */
    private static String texts(android.view.View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void detailsOfTheTappedProgramAndSwipingToTheNext() throws Exception {
        DrawerActivity start = startApp(host);
        String canvasNext = laterProgramId(host, 1);
        // Opening row 1's program with isNow false must put the pager on page 1, the same index,
        // showing the Canvas program.
        ProgramActivity activity = host.launch(ProgramActivity.class, ProgramActivity.getIntent(host.app, canvasNext, false));
        host.idleUntil(() -> pager(activity).getCurrentItem() == 1 && shownDetails(activity).contains("Canvas, "));

        ProgramDetail detail = new ProgramDetail();
        // Reads the same program from the provider's detail/<id> path to know what the page should
        // show.
        try (Cursor cursor = activity.getContentResolver().query(ProgramDetailContentProvider.CONTENT_URI.buildUpon().appendPath("detail").appendPath(canvasNext).build(), null, null, null, null)) {
            cursor.moveToFirst();
            detail.setValuesFromCursorWithBroadcaster(cursor);
        }
        String shown = shownDetails(activity);
        // Title and the channel, start-time line must sit next to each other in view order, since
        // texts joins them with a single newline.
        assertTrue(shown.contains(detail.getTitle() + "\nCanvas, " + detail.getStartTimeHourString()));
        assertTrue(shown.contains(detail.getDescription()));

        // Page 2 follows in the later list's order and belongs to VTM.
        pager(activity).setCurrentItem(2);
        host.idleUntil(() -> shownDetails(activity).contains("VTM, "));
    }

    @Test
    public void detailRowsFollowTheImage() {
        // With no detail the adapter has no rows; title and description give two.
        ProgramDetailsCursorAdapter adapter = new ProgramDetailsCursorAdapter(host.app);
        assertEquals(0, adapter.getCount());
        ProgramDetail detail = new ProgramDetail();
        detail.setTitle("T");
        detail.setDescription("D");
        adapter.setProgramDetail(detail);
        assertEquals(2, adapter.getCount());
        assertEquals(ProgramDetailsCursorAdapter.VIEWTYPE_TITLE, adapter.getItemViewType(0));
        assertEquals(ProgramDetailsCursorAdapter.VIEWTYPE_DESCRIPTION, adapter.getItemViewType(1));
        // The image URL is set on the same object after setProgramDetail, and the test expects the
        // adapter to see it: three rows, image first, title moved to row 1.
        detail.setImageUrl("http://127.0.0.1/rest/images/x");
        assertEquals(3, adapter.getCount());
        assertEquals(ProgramDetailsCursorAdapter.VIEWTYPE_IMAGE, adapter.getItemViewType(0));
        assertEquals(ProgramDetailsCursorAdapter.VIEWTYPE_TITLE, adapter.getItemViewType(1));
    }

    /**
     * Calendar months count from 0, hence the +1; the day is taken in UTC, moved by whole days,
     * and written as yyyy-MM-dd.
     */
    private static String utcDay(int offset) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        return String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void deepLinkOpensThatProgramAndUpOpensItsGuide() throws Exception {
        startApp(host);
        String day = utcDay(1);
        // The id joins the broadcaster, the date without dashes and the start as hhmm, so VTM at
        // 19:00 tomorrow is vtm, then YYYYMMDD, then 1900, matching "VTM, 19.00u" below.
        String id = "vtm" + day.replace("-", "") + "1900";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tvgids://program?programId=" + id + "&date=" + day + "&broadcasterId=vtm"));
        ProgramActivity activity = host.launch(ProgramActivity.class, link);
        host.idleUntil(() -> shownDetails(activity).contains("VTM, 19.00u"));

        // Up must start the drawer activity on item 1 with guide index 2 and the link's date.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(1, up.getIntExtra(DrawerActivity.EXTRA_SELECT_ITEM, -1));
        assertEquals(2, up.getIntExtra(DrawerActivity.EXTRA_EPG_INDEX, -1));
        assertEquals(day, up.getStringExtra(DrawerActivity.EXTRA_DATE));

        // Without broadcasterId the same link must open a single details fragment instead of the
        // pager.
        Intent partial = new Intent(Intent.ACTION_VIEW, Uri.parse("tvgids://program?programId=" + id + "&date=" + day));
        ProgramActivity single = host.launch(ProgramActivity.class, partial);
        assertTrue(single.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProgramDetailFragment);
    }

    /**
     * Every details page adds the bell; the shown page's bell is the visible one.
     */
    static boolean bellShown(ProgramActivity activity) {
        // The menu is null until it is made; the loop condition then stops at once and false is
        // returned.
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.menu_item_programdetail_reminder && item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The detail/<id> row must exist, since moveToFirst's result is not checked.
     */
    static int alertType(AppHost host, String programId) {
        try (Cursor cursor = host.app.getContentResolver().query(ProgramDetailContentProvider.CONTENT_URI.buildUpon().appendPath("detail").appendPath(programId).build(), null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex("alert_type"));
        }
    }

    /**
     * Clicks the bell, waits for a showing dialog, accepts it, then clears the tracked dialog so
     * the next call waits for a fresh one.
     */
    static void answerReminderDialog(AppHost host, ProgramActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_item_programdetail_reminder);
        host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
    }

    /**
     * The later list is the one tagged false; returns its first row's alert icon, or null while
     * that page or row is missing.
     */
    private static android.view.View laterAlertIcon(DrawerActivity start) {
        ViewPager pager = (ViewPager) start.findViewById(R.id.now_on_tv_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.noworlater_list_view);
            if (list != null && Boolean.FALSE.equals(list.getTag()) && list.getChildCount() > 0) {
                return list.getChildAt(0).findViewById(R.id.program_imageview_alert);
            }
        }
        return null;
    }

    @Test
    public void reminderIsSetAndRemovedAtTheBackendAndShownInTheLists() throws Exception {
        DrawerActivity start = startApp(host);
        String token = GCMUtil.getRegistrationId(start);
        String id = laterProgramId(host, 0);
        ProgramActivity activity = host.launch(ProgramActivity.class, ProgramActivity.getIntent(host.app, id, false));
        host.idleUntil(() -> bellShown(activity));

        answerReminderDialog(host, activity);
        // Accepting on a program without a reminder must set SINGLE locally, store the program
        // under this device's token at the backend, and show the alert icon on the later list's
        // first row, which is this program.
        host.idleUntil(() -> alertType(host, id) == ProgramDetail.AlertType.SINGLE.getIntRepresentation());
        assertEquals(List.of(id), host.backend.alertProgramIds(token));
        host.idleUntil(() -> laterAlertIcon(start) != null && laterAlertIcon(start).isShown());

        // The same dialog accepted again removes the reminder: NONE locally, nothing at the
        // backend, icon hidden.
        answerReminderDialog(host, activity);
        host.idleUntil(() -> alertType(host, id) == ProgramDetail.AlertType.NONE.getIntRepresentation());
        assertTrue(host.backend.alertProgramIds(token).isEmpty());
        host.idleUntil(() -> laterAlertIcon(start) != null && !laterAlertIcon(start).isShown());
    }

    @Test
    public void aRefusedReminderLeavesTheProgramAsItWas() throws Exception {
        DrawerActivity start = startApp(host);
        // From here every notifications call is answered with status 500.
        host.startProxy().failures.put("/account/notifications", 500);
        String id = laterProgramId(host, 0);
        ProgramActivity activity = host.launch(ProgramActivity.class, ProgramActivity.getIntent(host.app, id, false));
        host.idleUntil(() -> bellShown(activity));

        answerReminderDialog(host, activity);
        // Once exactly one attempt was made, the alert must still be NONE and the backend must
        // hold nothing.
        host.idleUntil(() -> host.proxy.count("/account/notifications") == 1);
        assertEquals(ProgramDetail.AlertType.NONE.getIntRepresentation(), alertType(host, id));
        assertTrue(host.backend.alertProgramIds(GCMUtil.getRegistrationId(start)).isEmpty());
    }

    @Test
    public void aProgramThatHasStartedHasNoBell() throws Exception {
        startApp(host);
        String playing;
        // The first now row is a running program on Eén; opened with isNow true, its page must
        // show no bell.
        try (Cursor cursor = host.app.getContentResolver().query(NowOnTvContentProvider.NOW_ON_TV_URI, null, null, null, null)) {
            cursor.moveToFirst();
            playing = cursor.getString(cursor.getColumnIndex("_id"));
        }
        ProgramActivity activity = host.launch(ProgramActivity.class, ProgramActivity.getIntent(host.app, playing, true));
        host.idleUntil(() -> shownDetails(activity).contains("Eén, "));
        assertFalse(bellShown(activity));
    }
}
