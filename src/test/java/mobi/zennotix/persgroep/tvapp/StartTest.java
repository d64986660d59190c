/*
 * Robolectric tests that launch the app's drawer activity against a backend started through
 * AppHost and check what the user meets at start: the four drawer sections, opening the guide from
 * intent extras, the one-time UAID fetch, the update dialogs of the version check and the rate
 * prompt driven by shared preferences. Each test gets a fresh AppHost, stopped after it. Most
 * tests call startBackend and startServices before launching; versionComparison and the
 * weekly-counting test call the helpers directly.
 */
package mobi.zennotix.persgroep.tvapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ListView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import mobi.zennotix.android.common.views.TextView;
import mobi.zennotix.persgroep.tvapp.activities.DrawerActivity;
import mobi.zennotix.persgroep.tvapp.constants.ActivityRequestResultCodes;
import mobi.zennotix.persgroep.tvapp.fragments.AlertsFragment;
import mobi.zennotix.persgroep.tvapp.fragments.EPGFragment;
import mobi.zennotix.persgroep.tvapp.fragments.NowOnTvFragment;
import mobi.zennotix.persgroep.tvapp.fragments.ThemesOverviewFragment;
import mobi.zennotix.persgroep.tvapp.helper.RateHelper;
import mobi.zennotix.persgroep.tvapp.utils.DateUtil;
import mobi.zennotix.persgroep.tvapp.utils.UAIDUtil;
import mobi.zennotix.persgroep.tvapp.utils.VersionUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up and navigation: the drawer and its sections, the first run, the extras that open the
 * guide, the UAID, the version check and the rate prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppHost host = new AppHost();

    /**
     * Runs after each test, failed ones included, so the host is stopped before the next test's
     * host starts.
     */
    @After
    public void stop() {
        host.stop();
    }

    private static DrawerLayout drawer(DrawerActivity activity) {
        return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    }

    @Test
    public void drawerListsTheSectionsAndOpensEach() throws Exception {
        host.startBackend(null).startServices();
        DrawerActivity activity = host.launch(DrawerActivity.class, null);

        ListView menu = (ListView) activity.findViewById(R.id.left_drawer);
        // Four rows; titles and sections below are listed in row order.
        assertEquals(4, menu.getAdapter().getCount());
        String[] titles = {"Nu op tv", "Tv-gids", "Tips", "Herinneringen"};
        Class<?>[] sections = {NowOnTvFragment.class, EPGFragment.class, ThemesOverviewFragment.class, AlertsFragment.class};
        assertTrue(shownFragment(activity) instanceof NowOnTvFragment);
        // Walks from the last row to the first because row 0 is already shown at start: each click
        // then switches section, and the last click brings back the first.
        for (int i = 3; i >= 0; i--) {
            assertEquals(titles[i], ((TextView) menu.getChildAt(i).findViewById(R.id.menu_item_title)).getText().toString());
            menu.performItemClick(menu.getChildAt(i), i, i);
            host.idle();
            assertTrue(sections[i].isInstance(shownFragment(activity)));
            // The clicked row stays checked, so the list marks the section on screen.
            assertEquals(i, menu.getCheckedItemPosition());
        }
    }

    private static Object shownFragment(DrawerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void drawerOpensByItselfOnTheFirstRunOnly() throws Exception {
        host.startBackend(null).startServices();
        assertTrue(drawer(host.launch(DrawerActivity.class, null)).isDrawerOpen(GravityCompat.START));
        // A second launch in the same test, after the first run has happened: the drawer now stays
        // closed.
        assertFalse(drawer(host.launch(DrawerActivity.class, null)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void extrasOpenTheGuideOnThatBroadcasterAndDay() throws Exception {
        host.startBackend(null).startServices();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Row 1 is the guide (Tv-gids), with pager page 2 and tomorrow's date.
        Intent intent = new Intent(host.app, DrawerActivity.class)
                .putExtra(DrawerActivity.EXTRA_SELECT_ITEM, 1)
                .putExtra(DrawerActivity.EXTRA_EPG_INDEX, 2)
                .putExtra(DrawerActivity.EXTRA_DATE, DateUtil.simpleDateStringFromDate(tomorrow.getTime()));
        DrawerActivity activity = host.launch(DrawerActivity.class, intent);

        EPGFragment guide = (EPGFragment) shownFragment(activity);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) guide.getView().findViewById(R.id.epg_pager);
        // The pager may reach page 2 only after queued work has run, hence the wait instead of a
        // single check.
        host.idleUntil(() -> pager.getCurrentItem() == 2);
        // Tomorrow's date selects the navigation entry one after today's.
        assertEquals(EPGFragment.TODAY_INDEX + 1, activity.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void uaidIsFetchedOnTheFirstStartOnly() throws Exception {
        host.startBackend(null).startServices();
        host.launch(DrawerActivity.class, null);
        // The UAID arrives in the background, so the test waits until it has been stored.
        host.idleUntil(() -> UAIDUtil.hasUAID(host.app));
        String uaid = UAIDUtil.getPreferencesUAID(host.app);

        host.launch(DrawerActivity.class, null);
        // the stand-in hands out a new UAID on every call
        assertEquals(uaid, UAIDUtil.getPreferencesUAID(host.app));
        // Both the stored UAID and the one cached in memory stay unchanged after the second
        // launch.
        assertEquals(uaid, UAIDUtil.getCachedUAID());
    }

    @Test
    public void requiredVersionForcesAnUpdateAndClosesTheAppWithoutIt() throws Exception {
        host.startBackend(AppHost.dataWith("version|1.0.0|1.0.0", "version|1.1.0|1.1.0")).startServices();
        DrawerActivity activity = host.launch(DrawerActivity.class, null);
        host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A required update can't be dismissed: the dialog isn't cancelable and has no negative
        // button.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();

        // The positive button opens the store page for a result, with the forced-update request
        // code.
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivityRequestResultCodes.FORCE_UPDATE_REQUEST_CODE, store.requestCode);
        assertEquals("market://details?id=mobi.zennotix.persgroep.tvapp", store.intent.getDataString());
        // Coming back from the store with RESULT_CANCELED closes the activity.
        shadowOf(activity).receiveResult(store.intent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recommendedVersionOffersAnUpdateThatCanWait() throws Exception {
        host.startBackend(AppHost.dataWith("version|1.0.0|1.0.0", "version|1.0.0|1.0.1")).startServices();
        DrawerActivity activity = host.launch(DrawerActivity.class, null);
        host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Unlike the required case, this dialog can be cancelled and shows a negative button.
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(ActivityRequestResultCodes.SOFT_UPDATE_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void theInstalledVersionShowsNoUpdateDialog() throws Exception {
        host.startBackend(null).startServices();
        DrawerActivity activity = host.launch(DrawerActivity.class, null);
        // Waits for the title as a sign that the activity is set up, then idles once more so that
        // work still queued has run before checking that no dialog came up.
        host.idleUntil(() -> activity.getSupportActionBar().getTitle() != null);
        host.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void versionComparison() {
        // 1.0.1, 1.1 and "2.0.0 beta" each count as newer, 1.0.0 and 0.9.9 don't, and null offers
        // no update; a two-part version and a text suffix are both handled.
        assertTrue(VersionUtil.isUpdateAvailable(host.app, "1.0.1"));
        assertTrue(VersionUtil.isUpdateAvailable(host.app, "2.0.0 beta"));
        assertTrue(VersionUtil.isUpdateAvailable(host.app, "1.1"));
        assertFalse(VersionUtil.isUpdateAvailable(host.app, "1.0.0"));
        assertFalse(VersionUtil.isUpdateAvailable(host.app, "0.9.9"));
        assertFalse(VersionUtil.isUpdateAvailable(host.app, null));
    }

    private SharedPreferences ratePreferences() {
        // Mode 0 is private to the app; RateHelper's PREF_ keys are written here directly to set
        // up a state.
        return host.app.getSharedPreferences("dmTvGidsPrefs", 0);
    }

    private static int thisWeek() {
        return new GregorianCalendar().get(Calendar.WEEK_OF_YEAR);
    }

    private static Dialog rateDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is showing and holds the rate button counts, so an update dialog or a
        // dismissed prompt gives null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.button_rate) != null ? dialog : null;
    }

    @Test
    public void ratePromptShowsOnTheSecondOpeningOfTheThirdWeek() throws Exception {
        // Already opened once this week with two good weeks behind it: the launch below is the
        // second opening, which makes this the third such week.
        ratePreferences().edit().putInt(RateHelper.PREF_LAST_WEEK_CHECKED, thisWeek())
                .putInt(RateHelper.PREF_TIMES_OPENED_THIS_WEEK, 1).putInt(RateHelper.PREF_WEEKS_CORRECTLY_USED, 2).commit();
        host.startBackend(null).startServices();
        host.launch(DrawerActivity.class, null);

        Dialog dialog = rateDialog();
        assertTrue(dialog != null);
        // Later records the choice and dismisses the prompt.
        dialog.findViewById(R.id.button_later).performClick();
        assertTrue(RateHelper.hasCheckedLater(host.app));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void weeklyCountingStartsOverAfterAWeekWithFewerThanTwoOpenings() {
        // The last check was in the previous week, with only one opening.
        ratePreferences().edit().putInt(RateHelper.PREF_LAST_WEEK_CHECKED, thisWeek() - 1)
                .putInt(RateHelper.PREF_TIMES_OPENED_THIS_WEEK, 1).putInt(RateHelper.PREF_WEEKS_CORRECTLY_USED, 2).commit();
        RateHelper.checkForRating(host.app);

        // The good-weeks count goes back to 0, this opening counts as the first of the new week,
        // the week is updated, and no prompt shows.
        assertEquals(0, RateHelper.getNumberOfWeeksOpenedTwice(host.app));
        assertEquals(1, RateHelper.getTimesOpenedThisWeek(host.app));
        assertEquals(thisWeek(), RateHelper.getLastWeekChecked(host.app));
        assertNull(rateDialog());

        // a second opening within the hour is not counted
        RateHelper.checkForRating(host.app);
        assertEquals(1, RateHelper.getTimesOpenedThisWeek(host.app));
    }

    @Test
    public void laterAsksAgainOnlyAfterAWeek() throws Exception {
        host.startBackend(null).startServices();
        DrawerActivity activity = host.launch(DrawerActivity.class, null);
        // With later chosen, whether the prompt shows depends on when the last rating was saved.
        RateHelper.saveCheckedLater(activity, true);

        // Six days back is 6 × 86,400,000 = 518,400,000 ms: under a week, so no prompt.
        RateHelper.saveLastRated(activity, System.currentTimeMillis() - 6L * 24 * 3600 * 1000);
        RateHelper.checkForRating(activity);
        assertNull(rateDialog());

        // Eight days back is past a week, so the prompt shows again.
        RateHelper.saveLastRated(activity, System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        RateHelper.checkForRating(activity);
        assertTrue(rateDialog() != null);
        // Never marks the app as rated.
        rateDialog().findViewById(R.id.button_never).performClick();
        assertTrue(RateHelper.hasRated(activity));
    }
}
