/*
 * Drives the Now on TV screen: most tests start the backend and services, launch the drawer
 * activity, let the main looper run until a condition holds, then check views, started intents or
 * provider rows. The now and later lists are told apart inside the view pager by their Boolean
 * tags. The provider test needs no backend and writes rows straight through the content resolver.
 */
package mobi.zennotix.persgroep.tvapp;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.persgroep.tvapp.activities.DrawerActivity;
import mobi.zennotix.persgroep.tvapp.activities.ProgramActivity;
import mobi.zennotix.persgroep.tvapp.api.BaseApiCall;
import mobi.zennotix.persgroep.tvapp.contentproviders.BroadcasterContentProvider;
import mobi.zennotix.persgroep.tvapp.contentproviders.NowOnTvContentProvider;
import mobi.zennotix.persgroep.tvapp.fragments.EPGFragment;
import mobi.zennotix.persgroep.tvapp.fragments.NowOnTvFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Now on TV: the now and later lists from the start, taps on a row and on a logo, the lists
 * scrolling together, the retry view, and the now/later split of the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class NowOnTvTest {

    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The titles the stand-in gives as "current" (or "next") program, in channel order.
     */
    private List<String> backendTitles(String which) throws Exception {
        // Captures the title right after the id in each "current" or "next" object of the /now
        // response, in response order, so "next":{"id":"…","title":"X" yields X.
        return host.backendMatches("/now", "\"" + which + "\":\\{\"id\":\"[^\"]*\",\"title\":\"([^\"]*)\"");
    }

    /**
     * Reads only the rows laid out now, not the adapter's full count, so it equals the backend
     * titles only while every row fits on screen, as with five channels.
     */
    private static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.program_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The now list's tag is Boolean true and the later list's false, so page 0 asks for true.
     * Returns null while the pager has not yet built that page, so callers that may run early
     * check for null.
     */
    static ListView list(DrawerActivity activity, int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.now_on_tv_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.noworlater_list_view);
            if (list != null && list.getTag().equals(page == 0)) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void startShowsWhatIsOnNowAndNextOnEveryChannel() throws Exception {
        host.startBackend(null).startServices();
        DrawerActivity activity = host.launch(DrawerActivity.class, null);
        host.idleUntil(() -> list(activity, 0).getChildCount() == 5 && list(activity, 1).getChildCount() == 5);

        assertEquals("Nu op tv", activity.getSupportActionBar().getTitle());
        assertEquals(backendTitles("current"), rowTitles(list(activity, 0)));
        assertEquals(backendTitles("next"), rowTitles(list(activity, 1)));

        // a tap on a row opens that program
        View row = list(activity, 0).getChildAt(1);
        // Row 1 is the second channel: the started intent must ask for now-on-TV details, marked
        // as now, of a program whose id begins with canvas.
        row.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgramActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ProgramActivity.DetailType.NOWONTV.ordinal(), opened.getIntExtra(ProgramActivity.EXTRA_DETAIL_TYPE, -1));
        assertTrue(opened.getBooleanExtra(ProgramActivity.EXTRA_ISNOW, false));
        assertTrue(opened.getStringExtra(ProgramActivity.EXTRA_PROGRAM_ID).startsWith("canvas"));

        // a tap on the logo opens the guide on that channel
        list(activity, 0).getChildAt(3).findViewById(R.id.program_left_block).performClick();
        // After the logo tap on row 3 swaps in the guide, its pager must settle on page 3, the
        // same index as the row.
        host.idle();
        EPGFragment guide = (EPGFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ViewPager guidePager = (ViewPager) guide.getView().findViewById(R.id.epg_pager);
        host.idleUntil(() -> guidePager.getCurrentItem() == 3);
    }

    @Test
    public void backendDownShowsRetryThatLoadsTheLists() throws Exception {
        host.startBackend(null).startServices();
        String backend = host.backend.baseUrl();
        // Points the API at a loopback port the test does not serve, so the first load fails and
        // shows retry; the working base URL is kept to put back before the retry.
        System.setProperty(BaseApiCall.BASE_URL_PROPERTY, "http://127.0.0.1:9/rest");
        DrawerActivity activity = host.launch(DrawerActivity.class, null);
        View retry = activity.findViewById(R.id.loading_view_error_retry_button);
        host.idleUntil(retry::isShown);
        assertTrue(activity.findViewById(R.id.now_on_tv_view_pager).getVisibility() != View.VISIBLE);

        System.setProperty(BaseApiCall.BASE_URL_PROPERTY, backend);
        retry.performClick();
        host.idleUntil(() -> list(activity, 0).getChildCount() == 5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.now_on_tv_view_pager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.general_loading_view).getVisibility());
    }

    @Test
    public void draggingTheNowListScrollsTheLaterListAlong() throws Exception {
        // Ketnet's line is followed by five extra channels with one slot each, ten channels in
        // all, more rows than fit, so the lists can scroll; hence getCount below rather than
        // laid-out children.
        StringBuilder more = new StringBuilder("channel|ketnet|Ketnet|logo_ketnet");
        for (int i = 1; i <= 5; i++) {
            more.append("\nchannel|extra").append(i).append("|Extra ").append(i).append("|logo_extra").append(i)
                    .append("\nslot|extra").append(i).append("|00:00|1440|Extra ").append(i);
        }
        host.startBackend(AppHost.dataWith("channel|ketnet|Ketnet|logo_ketnet", more.toString())).startServices();
        // a phone that a finger uses is in touch mode
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        DrawerActivity activity = host.launch(DrawerActivity.class, null);
        host.idleUntil(() -> list(activity, 0).getCount() == 10 && list(activity, 1).getCount() == 10);

        // a finger down on a row, up by four rows, held still, then lifted; frames run in between
        ListView now = list(activity, 0);
        long down = SystemClock.uptimeMillis();
        float x = now.getWidth() / 2f, y = now.getHeight() - 10;
        // Step 0 presses at y, steps 1 to 10 move 30 pixels up each, 300 in all, step 11 stays
        // there and step 12 lifts there. The 500 ms after step 10 lets the finger rest, so the
        // lift carries no fling speed; other steps let 20 ms of frames run.
        for (int step = 0; step <= 12; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            now.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y - 30 * Math.min(step, 10), 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step == 10 ? 500 : 20));
        }
        host.idle();

        // The drag must move the now list by at least three rows, and the later list must follow
        // to the same first row.
        assertTrue(now.getFirstVisiblePosition() >= 3);
        assertEquals(now.getFirstVisiblePosition(), list(activity, 1).getFirstVisiblePosition());
    }

    private static ContentValues program(String id, String broadcaster, boolean current) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("broadcaster_id", broadcaster);
        values.put("title", id);
        values.put("is_current", current);
        return values;
    }

    @Test
    public void providerSplitsNowFromLaterAndReplacesTheTable() {
        host.app.getContentResolver().bulkInsert(BroadcasterContentProvider.CONTENT_URI, new ContentValues[] {
                GuideTest.broadcaster("b0", 1, Integer.MAX_VALUE), GuideTest.broadcaster("b1", 0, Integer.MAX_VALUE)});
        host.app.getContentResolver().bulkInsert(NowOnTvContentProvider.CONTENT_URI, new ContentValues[] {
                program("old", "b0", true)});
        // Replaces the first insert: "old" must be gone afterwards, so a bulk insert swaps the
        // table's content rather than adding to it.
        host.app.getContentResolver().bulkInsert(NowOnTvContentProvider.CONTENT_URI, new ContentValues[] {
                program("n0", "b0", true), program("l0", "b0", false), program("n1", "b1", true), program("x", "unknown", true)});

        // Now list: only current rows whose broadcaster is known, so x drops out, and n1 comes
        // before n0 though inserted later, so the order comes from the broadcasters. Later list:
        // l0, the one row not current.
        assertEquals(List.of("n1", "n0"), host.ids(NowOnTvContentProvider.NOW_ON_TV_URI, null));
        assertEquals(List.of("l0"), host.ids(NowOnTvContentProvider.LATER_ON_TV_URI, null));
    }

}
