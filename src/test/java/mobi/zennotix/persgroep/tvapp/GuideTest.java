package mobi.zennotix.persgroep.tvapp;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import mobi.zennotix.persgroep.tvapp.activities.DrawerActivity;
import mobi.zennotix.persgroep.tvapp.activities.OverviewBroadcastersActivity;
import mobi.zennotix.persgroep.tvapp.activities.ProgramActivity;
import mobi.zennotix.persgroep.tvapp.adapters.EPGFragmentPagerAdapter;
import mobi.zennotix.persgroep.tvapp.adapters.ProgramListCursorAdapter;
import mobi.zennotix.persgroep.tvapp.contentproviders.BroadcasterContentProvider;
import mobi.zennotix.persgroep.tvapp.contentproviders.NowOnTvContentProvider;
import mobi.zennotix.persgroep.tvapp.contentproviders.ProgramDetailContentProvider;
import mobi.zennotix.persgroep.tvapp.fragments.BroadcasterScheduleListFragment;
import mobi.zennotix.persgroep.tvapp.fragments.EPGFragment;
import mobi.zennotix.persgroep.tvapp.gcm.GCMUtil;
import mobi.zennotix.persgroep.tvapp.utils.DateUtil;

import androidx.test.platform.app.InstrumentationRegistry;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * TV guide and channel overview: days, channel pages, the grid, sorting, reminders shown in the
 * guide, and the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own host,
     * backend, services and activity list.
     */
    private final AppHost host = new AppHost();

    /**
     * Runs after each test, failing ones included, so a test's activities and backend do not carry
     * over into the next test.
     */
    @After
    public void stop() {
        host.stop();
    }

    /**
     * The date offset days from now in the default time zone, in the app's own date format;
     * Calendar.add rolls over month and year ends, so day(-3) on the 2nd gives a date in the
     * previous month.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        return DateUtil.simpleDateStringFromDate(calendar.getTime());
    }

    /**
     * Reads the raw JSON with a regex and keeps, in order, each title that directly follows an id
     * inside an object, e.g. {"id":"7","title":"News"} gives News; an object whose keys come in
     * another order is not matched.
     */
    private List<String> backendTitles(String broadcaster, String day) throws Exception {
        return host.backendMatches("/broadcasters/" + broadcaster + "/programs?date=" + day, "\\{\"id\":\"[^\"]*\",\"title\":\"([^\"]*)\"");
    }

    /**
     * Drawer item 1 is the guide; the launch returns before the schedule loads, so this waits
     * until the shown page exists, has an adapter and has at least one row.
     */
    private DrawerActivity openGuide() {
        DrawerActivity activity = host.launch(DrawerActivity.class, new Intent().putExtra(DrawerActivity.EXTRA_SELECT_ITEM, 1));
        host.idleUntil(() -> page(activity) != null && page(activity).getListAdapter() != null && page(activity).getListAdapter().getCount() > 0);
        return activity;
    }

    private static EPGFragment guide(DrawerActivity activity) {
        // Throws ClassCastException when another section fills content_frame, so it is only
        // meaningful while the guide is open.
        return (EPGFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static ViewPager pager(DrawerActivity activity) {
        return (ViewPager) activity.findViewById(R.id.epg_pager);
    }

    /**
     * The schedule page that is shown.
     */
    private static BroadcasterScheduleListFragment page(DrawerActivity activity) {
        // Returns null while the current page's fragment has no view yet, which is why callers
        // check for null inside their idleUntil conditions.
        return page(activity, pager(activity).getCurrentItem());
    }

    private static BroadcasterScheduleListFragment page(DrawerActivity activity, int position) {
        // The pager also keeps neighbouring pages, so the child manager holds several schedule
        // fragments, and a null list is treated as having none.
        List<android.support.v4.app.Fragment> fragments = guide(activity).getChildFragmentManager().getFragments();
        for (android.support.v4.app.Fragment fragment : fragments == null ? new ArrayList<android.support.v4.app.Fragment>() : fragments) {
            // Only a fragment with a built view whose channel sits at the asked position counts,
            // so a page that is still being created is skipped rather than returned half-made.
            if (fragment instanceof BroadcasterScheduleListFragment && fragment.getView() != null
                    && ((BroadcasterScheduleListFragment) fragment).getBroadcaster().getId().equals(broadcasterAt(activity, position))) {
                return (BroadcasterScheduleListFragment) fragment;
            }
        }
        return null;
    }

    private static String broadcasterAt(DrawerActivity activity, int position) {
        // Maps a pager position to a channel id by the provider's default row order; null when the
        // position is past the last row.
        try (Cursor cursor = activity.getContentResolver().query(BroadcasterContentProvider.CONTENT_URI, null, null, null, null)) {
            return cursor.moveToPosition(position) ? cursor.getString(cursor.getColumnIndex("_id")) : null;
        }
    }

    /**
     * Titles in adapter order, so a whole day can be compared in one assertion with the backend's
     * order.
     */
    private static List<String> titles(BroadcasterScheduleListFragment page) {
        List<String> titles = new ArrayList<>();
        ProgramListCursorAdapter adapter = page.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getProgram(i).getTitle());
        }
        return titles;
    }

    @Test
    public void guideShowsEachChannelsDayAndFollowsDayAndChannel() throws Exception {
        host.startBackend(null).startServices();
        DrawerActivity activity = openGuide();

        // Seven days are offered in the action bar list, and the guide opens on the one at
        // TODAY_INDEX.
        assertEquals(7, activity.getSupportActionBar().getNavigationItemCount());
        assertEquals(EPGFragment.TODAY_INDEX, activity.getSupportActionBar().getSelectedNavigationIndex());
        // In the default data the first channel is een, so the first page must list exactly what
        // the backend has for een today.
        assertEquals(backendTitles("een", day(0)), titles(page(activity)));
        // the playing program is marked and brought into view
        ListView list = page(activity).getListView();
        // The page's active program index must fall between the first and last visible rows and be
        // the one flagged as playing now.
        int playing = page(activity).getActiveProgramIndex();
        assertTrue(playing >= list.getFirstVisiblePosition() && playing <= list.getLastVisiblePosition());
        assertTrue(page(activity).getListAdapter().getProgram(playing).isNowPlaying());

        // Position 2 in the default channel order is vtm.
        pager(activity).setCurrentItem(2);
        host.idleUntil(() -> page(activity) != null && page(activity).getListAdapter().getCount() > 0);
        assertEquals(backendTitles("vtm", day(0)), titles(page(activity)));

        // Picking the day two ahead must keep the channel; the wait checks the first row's day,
        // because the page can briefly still hold today's rows after the switch.
        activity.getSupportActionBar().setSelectedNavigationItem(EPGFragment.TODAY_INDEX + 2);
        host.idleUntil(() -> page(activity) != null && page(activity).getListAdapter().getCount() > 0
                && day(2).equals(page(activity).getListAdapter().getProgram(0).getAssociatedDay()));
        assertEquals(2, pager(activity).getCurrentItem());
        assertEquals(backendTitles("vtm", day(2)), titles(page(activity)));
    }

    @Test
    public void theGuideShowsItsDayAgainWhenTheSystemRecreatesIt() throws Exception {
        host.startBackend(null).startServices();
        // recreate hands back the new activity, and every later lookup goes through it rather than
        // the destroyed one.
        DrawerActivity activity = host.recreate(openGuide());
        host.idleUntil(() -> page(activity) != null && page(activity).getListAdapter().getCount() > 0);
        assertEquals(backendTitles("een", day(0)), titles(page(activity)));
    }

    @Test
    public void todayInTheGuideIsTheLocalDay() throws Exception {
        // The default zone is JVM-wide, so it is saved here and restored in finally; at 05:00 UTC
        // the chosen GMT-12:00 reads 17:00 the day before, and at 15:00 UTC GMT+14:00 reads 05:00
        // the next day, so local and UTC dates always differ.
        TimeZone zone = TimeZone.getDefault();
        // a zone whose date is not the UTC date at this hour
        TimeZone.setDefault(TimeZone.getTimeZone(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) < 12 ? "GMT-12:00" : "GMT+14:00"));
        try {
            host.startBackend(null).startServices();
            DrawerActivity activity = openGuide();
            // SimpleDateFormat takes the changed default zone, so this is the local date rather
            // than the UTC one.
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            assertEquals(today, page(activity).getListAdapter().getProgram(0).getAssociatedDay());
            // the open guide, asked for today, stays on today
            guide(activity).changeSelection(today, 0);
            // Asking the open guide for today must leave the today entry selected rather than move
            // it by a day.
            assertEquals(EPGFragment.TODAY_INDEX, activity.getSupportActionBar().getSelectedNavigationIndex());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theNextChannelIsLinedUpOnTheProgramAiringAtTheShownTime() throws Exception {
        host.startBackend(null).startServices();
        // a phone that a finger scrolls is in touch mode
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The guide opens on een; the test then drives the canvas page at position 1 while een
        // stays shown.
        DrawerActivity activity = openGuide();
        activity.getSupportActionBar().setSelectedNavigationItem(EPGFragment.TODAY_INDEX + 1);
        // Waits on position 1 directly, because the shown page is position 0 and the one checked
        // is the neighbour kept by the pager.
        host.idleUntil(() -> page(activity, 1) != null && page(activity, 1).getListAdapter().getCount() > 0
                && day(1).equals(page(activity, 1).getListAdapter().getProgram(0).getAssociatedDay()));
        BroadcasterScheduleListFragment canvas = page(activity, 1);
        // Row height in pixels at the test's density, the unit the expected scroll positions are
        // built from.
        int cell = activity.getResources().getDimensionPixelSize(R.dimen.list_item_program_cell_height);
        List<Integer> expected = new ArrayList<>(), lined = new ArrayList<>();
        Date airing = null;
        // the shown channel's first row started a minute before the time handed on
        for (int row = 1; row <= 4; row++) {
            // One minute after row's start, so the program airing at the handed-on time is the one
            // at index row.
            airing = new Date(canvas.getListAdapter().getProgram(row).getStartTime().getTime() + 60000);
            canvas.synchronizeScrolling(EPGFragment.ScrollMode.SCROLL, row, 0, -1, airing);
            host.idle();
            // Expected scroll is that program's top, row × cell height, plus the offset handed on,
            // which here equals row; with a 100 px cell, row 3 gives 303.
            expected.add(row * cell + row);
            lined.add(canvas.getScrollPositionInPixels());
        }
        // the shown channel moves on within the same first row
        canvas.synchronizeScrolling(EPGFragment.ScrollMode.SCROLL, 30, 0, -1, airing);
        host.idle();
        // The airing time is still the one from row 4, so only the offset changes: 4 × cell height
        // + 30.
        expected.add(4 * cell + 30);
        lined.add(canvas.getScrollPositionInPixels());
        assertEquals(expected, lined);
    }

    @Test
    public void aDayWithoutProgramsShowsTheEmptyMessage() throws Exception {
        // Adds a channel line stil ahead of een, so stil becomes the first page, with no program
        // lines of its own.
        host.startBackend(AppHost.dataWith("channel|een|", "channel|stil|Stil|logo_stil\nchannel|een|")).startServices();
        // openGuide is not used here, since it waits for rows that this channel never gets.
        DrawerActivity activity = host.launch(DrawerActivity.class, new Intent().putExtra(DrawerActivity.EXTRA_SELECT_ITEM, 1));
        // The error message view is shown once the empty answer has been handled; its text must be
        // the empty message, not another error.
        host.idleUntil(() -> page(activity) != null && page(activity).getView().findViewById(R.id.loading_view_error_message).isShown());

        assertEquals("stil", page(activity).getBroadcaster().getId());
        assertEquals(activity.getString(R.string.general_error_empty_message),
                ((TextView) page(activity).getView().findViewById(R.id.loading_view_error_message)).getText().toString());
    }

    @Test
    public void gridJumpsToAChannelAndSortingOrdersGuideAndNowOnTv() throws Exception {
        host.startBackend(null).startServices();
        DrawerActivity activity = openGuide();

        // Robolectric records the started activity rather than running it, so the overview is
        // built by hand from the recorded intent.
        shadowOf(activity).clickMenuItem(R.id.menu_item_broadcasters_grid);
        ShadowActivity.IntentForResult grid = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OverviewBroadcastersActivity.class.getName(), grid.intent.getComponent().getClassName());
        OverviewBroadcastersActivity overview = Robolectric.buildActivity(OverviewBroadcastersActivity.class, grid.intent).setup().get();
        host.idle();
        DynamicGridView gridView = (DynamicGridView) overview.findViewById(R.id.broadcasters_gridview);
        // The default data holds five channels, so five tiles mean the grid has loaded.
        host.idleUntil(() -> gridView.getChildCount() == 5);

        // Tapping a tile finishes the overview with a result; handing that result back to the
        // guide, as the system would, moves the pager to the tapped channel's position, here 3.
        gridView.performItemClick(gridView.getChildAt(3), 3, 3);
        assertTrue(overview.isFinishing());
        shadowOf(activity).receiveResult(grid.intent, shadowOf(overview).getResultCode(), shadowOf(overview).getResultIntent());
        host.idleUntil(() -> pager(activity).getCurrentItem() == 3);

        // sort: drag the last channel to the front, then save
        sort(grid.intent, 4, 0);

        // After the drag, ketnet, formerly last, is first in the provider order and een moves to
        // second.
        assertEquals("ketnet", broadcasterAt(activity, 0));
        assertEquals("een", broadcasterAt(activity, 1));
        host.idleUntil(() -> pager(activity).getAdapter().getCount() == 5 && page(activity) != null);
        pager(activity).setCurrentItem(0);
        host.idleUntil(() -> page(activity) != null && "ketnet".equals(page(activity).getBroadcaster().getId()));

        // Drawer item 0 opens the now-on-TV list, whose order must follow the sort as well.
        ListView menu = (ListView) activity.findViewById(R.id.left_drawer);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        host.idleUntil(() -> nowChannels(activity).size() == 5);
        assertEquals("ketnet", nowChannels(activity).get(0));
    }

    /**
     * Opens the channel overview, taps Sort, drags the channel at one place to another and taps Save.
     */
    private void sort(Intent gridIntent, int from, int to) {
        // Each call builds a fresh overview from the same intent, as when the user opens the grid
        // again.
        OverviewBroadcastersActivity sorting = Robolectric.buildActivity(OverviewBroadcastersActivity.class, gridIntent).setup().get();
        host.idle();
        DynamicGridView sortGrid = (DynamicGridView) sorting.findViewById(R.id.broadcasters_gridview);
        host.idleUntil(() -> sortGrid.getChildCount() == 5);
        shadowOf(sorting).clickMenuItem(R.id.menu_item_overview_broadcasters_sort);
        assertTrue(sortGrid.isEditMode());
        // With all five tiles on screen, child indices equal grid positions, so from and to are
        // positions.
        drag(sortGrid, sortGrid.getChildAt(from), sortGrid.getChildAt(to));
        shadowOf(sorting).clickMenuItem(R.id.menu_item_overview_broadcasters_save);
        assertFalse(sortGrid.isEditMode());
        host.idle();
    }

    /**
     * Reads every item of the pager adapter, not just the shown page, so the whole channel order
     * is checked without paging through.
     */
    private static List<String> guideChannels(DrawerActivity activity) {
        List<String> ids = new ArrayList<>();
        EPGFragmentPagerAdapter adapter = (EPGFragmentPagerAdapter) pager(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((BroadcasterScheduleListFragment) adapter.getItem(i)).getBroadcaster().getId());
        }
        return ids;
    }

    private static List<String> nowChannels(DrawerActivity activity) {
        List<String> ids = new ArrayList<>();
        // The list is absent until the now-on-TV section is shown; null then yields an empty list,
        // so idleUntil keeps polling.
        ListView now = (ListView) activity.findViewById(R.id.noworlater_list_view);
        for (int i = 0; now != null && i < now.getCount(); i++) {
            // The adapter hands out its cursor moved to row i, so the column is read from that
            // row.
            Cursor row = (Cursor) now.getItemAtPosition(i);
            ids.add(row.getString(row.getColumnIndex("broadcaster_id")));
        }
        return ids;
    }

    @Test
    public void aSecondSortIsStoredAsArranged() throws Exception {
        host.startBackend(null).startServices();
        DrawerActivity activity = openGuide();
        shadowOf(activity).clickMenuItem(R.id.menu_item_broadcasters_grid);
        Intent grid = shadowOf(activity).getNextStartedActivityForResult().intent;

        // the last channel to the front, then back to its own place at the end
        sort(grid, 4, 0);
        // Moving ketnet back to the end must store the order shown on screen, giving the default
        // order again.
        sort(grid, 0, 4);

        List<String> arranged = List.of("een", "canvas", "vtm", "vier", "ketnet");
        // Checks the stored order straight in the provider, then that the guide and the now-on-TV
        // list follow it.
        assertEquals(arranged, host.ids(BroadcasterContentProvider.CONTENT_URI, null));
        host.idleUntil(() -> arranged.equals(guideChannels(activity)));
        ListView menu = (ListView) activity.findViewById(R.id.left_drawer);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        host.idleUntil(() -> arranged.equals(nowChannels(activity)));
    }

    private static View alertIcon(ListView list, int position) {
        // Child views exist only for visible rows, so the list position is turned into a child
        // index; null when the row is off screen.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row == null ? null : row.findViewById(R.id.program_imageview_alert);
    }

    @Test
    public void aReminderSetOrRemovedInTheDetailsShowsInTheOpenGuide() throws Exception {
        host.startBackend(null).startServices();
        DrawerActivity activity = openGuide();
        activity.getSupportActionBar().setSelectedNavigationItem(EPGFragment.TODAY_INDEX + 1);
        // Besides tomorrow's rows, the wait also needs a GCM registration id stored before the
        // details screen is opened.
        host.idleUntil(() -> page(activity) != null && page(activity).getListAdapter().getCount() > 0
                && day(1).equals(page(activity).getListAdapter().getProgram(0).getAssociatedDay())
                && !GCMUtil.getRegistrationId(activity).isEmpty());
        ListView list = page(activity).getListView();
        int position = list.getFirstVisiblePosition();
        // Clicks the first visible row with its own position and id; the details intent it starts
        // is recorded and then launched by the host.
        list.performItemClick(list.getChildAt(0), position, list.getItemIdAtPosition(position));
        ProgramActivity details = host.launch(ProgramActivity.class, shadowOf(activity).getNextStartedActivity());
        host.idleUntil(() -> ProgramTest.bellShown(details));

        // Answering the dialog the first time makes the row's alert icon appear in the still open
        // guide; answering again makes it disappear.
        ProgramTest.answerReminderDialog(host, details);
        host.idleUntil(() -> alertIcon(list, position) != null && alertIcon(list, position).isShown());
        ProgramTest.answerReminderDialog(host, details);
        host.idleUntil(() -> alertIcon(list, position) != null && !alertIcon(list, position).isShown());
    }

    private static void drag(View grid, View from, View to) {
        // All events share one down time; the move comes 300 ms and the up 400 ms after it.
        long time = SystemClock.uptimeMillis();
        // getLeft and getTop are relative to the grid, the view that receives the events, so the
        // centre of from is in grid coordinates.
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_MOVE, to.getLeft() + 5, to.getTop() + 5, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_UP, to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f, 0));
    }

    /**
     * A minimal broadcaster row; the id doubles as the name.
     */
    static ContentValues broadcaster(String id, int defaultPosition, int customPosition) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", id);
        values.put("defaultPosition", defaultPosition);
        values.put("customPosition", customPosition);
        return values;
    }

    @Test
    public void customPositionsOutliveABroadcastersRefresh() {
        // First store: b is custom position 0 and a is 1, while c has Integer.MAX_VALUE as its
        // custom position.
        host.app.getContentResolver().bulkInsert(BroadcasterContentProvider.CONTENT_URI, new ContentValues[] {
                broadcaster("a", 0, 1), broadcaster("b", 1, 0), broadcaster("c", 2, Integer.MAX_VALUE)});
        // A refresh writes the same channels again, all with Integer.MAX_VALUE as custom position.
        host.app.getContentResolver().bulkInsert(BroadcasterContentProvider.CONTENT_URI, new ContentValues[] {
                broadcaster("a", 0, Integer.MAX_VALUE), broadcaster("b", 1, Integer.MAX_VALUE), broadcaster("c", 2, Integer.MAX_VALUE)});

        // The custom positions from the first store survive the refresh: b, a, then c.
        assertEquals(List.of("b", "a", "c"), host.ids(BroadcasterContentProvider.CONTENT_URI, null));
    }

    private static ContentValues program(String id, String broadcaster, String day, String start) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("broadcaster_id", broadcaster);
        values.put("associated_day", day);
        values.put("start_time", start);
        return values;
    }

    @Test
    public void scheduleQueryKeepsTheChannelAndAddsTheCallersSelection() {
        // p2 is inserted before p1 but starts later, p3 is on the next day and q1 belongs to
        // another channel.
        host.app.getContentResolver().bulkInsert(ProgramDetailContentProvider.BROADCASTER_CONTENT_URI, new ContentValues[] {
                program("p2", "x", "2026-01-02", "2026-01-02T10:00:00.000Z"), program("p1", "x", "2026-01-02", "2026-01-02T08:00:00.000Z"),
                program("p3", "x", "2026-01-03", "2026-01-03T08:00:00.000Z"), program("q1", "y", "2026-01-02", "2026-01-02T09:00:00.000Z")});

        // The OR 1 = 1 makes the caller's condition match every day, yet q1 stays out: the channel
        // from the path still applies alongside the caller's selection, and rows come sorted by
        // start time, giving p1, p2, p3.
        assertEquals(List.of("p1", "p2", "p3"), host.ids(ProgramDetailContentProvider.BROADCASTER_CONTENT_URI.buildUpon().appendPath("x").build(),
                "associated_day = ? OR 1 = 1", "2026-01-02"));
    }

    @Test
    public void startOfDataServiceDropsOldDaysAndNowOnTv() {
        // Relative to today, old is three days back, kept two days back.
        host.app.getContentResolver().bulkInsert(ProgramDetailContentProvider.BROADCASTER_CONTENT_URI, new ContentValues[] {
                program("old", "x", day(-3), null), program("kept", "x", day(-2), null), program("today", "x", day(0), null)});
        ContentValues now = program("now", "x", null, null);
        // Day and start time are dropped from the now-on-TV row, which is marked current instead.
        now.remove("associated_day");
        now.remove("start_time");
        now.put("is_current", true);
        host.app.getContentResolver().bulkInsert(NowOnTvContentProvider.CONTENT_URI, new ContentValues[] {now});

        // No backend is started; delivering DataService's start command is what runs the cleanup
        // checked below.
        host.startServices();

        // The three-days-old row is gone, while the row two days back and today's row stay.
        assertEquals(List.of("kept", "today"), host.ids(ProgramDetailContentProvider.BROADCASTER_CONTENT_URI.buildUpon().appendPath("x").build(), null));
        // The now-on-TV program is not found any more by its id.
        try (Cursor cursor = host.app.getContentResolver().query(ProgramDetailContentProvider.DETAIL_CONTENT_URI.buildUpon().appendPath("now").build(), null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
