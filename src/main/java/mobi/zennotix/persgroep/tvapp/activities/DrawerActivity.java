/*
 * Section switching goes through selectItem, which replaces the content fragment, tagging it with
 * the fragment class's simple name. It records the index in selectedItem, which is saved and
 * restored across recreation. The intent is read only on first creation and in onNewIntent; with a
 * saved state only the index is restored, and the fragment manager brings the fragment back
 * itself. The version check's answer drives an update dialog. Returning from the store after a
 * forced update finishes the activity.
 */
package mobi.zennotix.persgroep.tvapp.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.android.common.http.api.services.ApiService;
import mobi.zennotix.android.common.http.api.utils.ApiMessenger;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.adapters.MenuSimpleAdapter;
import mobi.zennotix.persgroep.tvapp.api.VersionCheckApiCall;
import mobi.zennotix.persgroep.tvapp.constants.ActivityRequestResultCodes;
import mobi.zennotix.persgroep.tvapp.constants.ApiRequestCode;
import mobi.zennotix.persgroep.tvapp.fragments.AlertsFragment;
import mobi.zennotix.persgroep.tvapp.fragments.EPGFragment;
import mobi.zennotix.persgroep.tvapp.fragments.NowOnTvFragment;
import mobi.zennotix.persgroep.tvapp.fragments.ThemesOverviewFragment;
import mobi.zennotix.persgroep.tvapp.gcm.GCMUtil;
import mobi.zennotix.persgroep.tvapp.helper.PreferencesHelper;
import mobi.zennotix.persgroep.tvapp.helper.RateHelper;
import mobi.zennotix.persgroep.tvapp.models.MenuWrapper;
import mobi.zennotix.persgroep.tvapp.utils.ParallelApiServiceMessenger;
import mobi.zennotix.persgroep.tvapp.utils.UAIDUtil;
import mobi.zennotix.persgroep.tvapp.utils.VersionUtil;

/**
 * The launcher: a navigation drawer with the app's sections (0 now on TV, 1 TV guide, 2 tips,
 * 3 alerts) and the chosen section as content. The extras extra_select_item, extra_epg_index and
 * extra_date choose the section and the guide's broadcaster and day. At start it sets up the
 * UAID and push, checks the app version and asks for a rating when due.
 */
public class DrawerActivity extends AbstractActivity implements AdapterView.OnItemClickListener, ApiMessenger.ApiMessengerListener {

    /**
     * Also the key under which selectedItem is kept in the saved instance state.
     */
    public static final String EXTRA_SELECT_ITEM = "extra_select_item";
    public static final String EXTRA_EPG_INDEX = "extra_epg_index";
    public static final String EXTRA_DATE = "extra_date";

    /**
     * Indices into SECTIONS and into the drawer list, which must stay in the same order.
     */
    public static final int ITEM_NOW_ON_TV = 0;
    public static final int ITEM_EPG = 1;

    /**
     * Drawer row i opens SECTIONS.get(i), and onCreate adds the menu rows in this same order, so
     * both lists change together.
     */
    private static final List<Class<? extends Fragment>> SECTIONS = new ArrayList<>();

    static {
        SECTIONS.add(NowOnTvFragment.class);
        SECTIONS.add(EPGFragment.class);
        SECTIONS.add(ThemesOverviewFragment.class);
        SECTIONS.add(AlertsFragment.class);
    }

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * -1 until a section is chosen, so the first click on any row switches.
     */
    private int selectedItem = -1;
    private ParallelApiServiceMessenger apiMessenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        List<MenuWrapper> menuItems = new ArrayList<>();
        menuItems.add(new MenuWrapper(getString(R.string.menu_now_on_tv), getResources().getDrawable(R.drawable.menu_ic_nu_select), null));
        menuItems.add(new MenuWrapper(getString(R.string.menu_epg), getResources().getDrawable(R.drawable.menu_ic_tvgids_select), null));
        menuItems.add(new MenuWrapper(getString(R.string.menu_themes), getResources().getDrawable(R.drawable.menu_ic_tips_select), null));
        menuItems.add(new MenuWrapper(getString(R.string.menu_alerts), getResources().getDrawable(R.drawable.menu_ic_reminder_select), null));
        drawerList.setAdapter(new MenuSimpleAdapter(this, menuItems));
        drawerList.setOnItemClickListener(this);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // On recreation the shown fragment comes back with the saved state, so only the index is
        // restored and the intent is not handled a second time.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            selectedItem = savedInstanceState.getInt(EXTRA_SELECT_ITEM);
        }

        // The drawer opens by itself only on the first run. The flag is then consumed, so later
        // launches start with it closed.
        if (PreferencesHelper.isFirstRunForMenu(this)) {
            drawerLayout.openDrawer(drawerList);
            PreferencesHelper.consumeFirstRunForMenu(this);
        }

        UAIDUtil.setup(this);
        GCMUtil.setupGCMAsync(this);

        // This activity is the listener, so the version check's answer arrives in onApiCallResult.
        apiMessenger = new ParallelApiServiceMessenger(this, this);
        apiMessenger.create();
        apiMessenger.startApiCallForResult(ApiRequestCode.VERSION_CHECK, VersionCheckApiCall.class);

        RateHelper.checkForRating(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle's icon in line with whether the drawer is open, once restored state
        // has been applied.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs the new configuration to lay out its icon again.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes a later getIntent return this intent rather than the one the activity
        // was created with.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SELECT_ITEM, selectedItem);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with create in onCreate, so the service binding does not outlive the activity.
        apiMessenger.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button press to open or close the drawer; other items get the
        // default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the section already shown only closes the drawer, so its fragment is not
        // recreated.
        if (position == selectedItem) {
            drawerLayout.closeDrawer(drawerList);
        } else {
            selectItem(position, null);
        }
    }

    /**
     * Opens the TV guide on the broadcaster at the given position.
     */
    public void openSelectedEpg(int position) {
        openEpg(position, null);
    }

    private void handleIntent(Intent intent) {
        // Without the extra the app opens on now on TV. A guide request with a broadcaster index
        // goes to openEpg. Any other index from 0 to 3 selects that section. An out-of-range value
        // such as 7 leaves the content as it is.
        int item = intent.getIntExtra(EXTRA_SELECT_ITEM, ITEM_NOW_ON_TV);
        if (item == ITEM_EPG && intent.hasExtra(EXTRA_EPG_INDEX)) {
            // e.g. extra_select_item 1 with extra_epg_index 2 opens the guide on the broadcaster
            // at position 2. A missing date extra is passed on as null.
            openEpg(intent.getIntExtra(EXTRA_EPG_INDEX, -1), intent.getStringExtra(EXTRA_DATE));
        } else if (item >= 0 && item < SECTIONS.size()) {
            selectItem(item, null);
        }
    }

    /**
     * Moves a guide that is shown already; otherwise opens the guide with the broadcaster and day.
     */
    private void openEpg(int position, String date) {
        Fragment shown = getSupportFragmentManager().findFragmentByTag(EPGFragment.class.getSimpleName());
        // Only when the guide is current and its fragment is found by tag is it moved in place.
        // Otherwise a new guide is created with the position and date as arguments.
        if (selectedItem == ITEM_EPG && shown instanceof EPGFragment) {
            ((EPGFragment) shown).changeSelection(date, position);
        } else {
            Bundle arguments = new Bundle();
            arguments.putInt(EPGFragment.EXTRA_SELECTED_EPG, position);
            arguments.putString(EPGFragment.EXTRA_DATE, date);
            selectItem(ITEM_EPG, arguments);
        }
    }

    private void selectItem(int position, Bundle arguments) {
        // position must lie from 0 to 3, or get throws.
        Class<? extends Fragment> section = SECTIONS.get(position);
        // The tag is the class's simple name, which openEpg uses to find a guide already shown.
        switchFragment(section, section.getSimpleName(), arguments);
        selectedItem = position;
        drawerList.setItemChecked(position, true);
        drawerLayout.closeDrawer(drawerList);
    }

    @Override
    public void onApiCallResult(int requestCode, int resultCode, Bundle data) {
        // Only a successful version check is handled; a failed one shows nothing.
        if (requestCode == ApiRequestCode.VERSION_CHECK && resultCode == ApiService.RESULT_SUCCESS) {
            // The required version is tested first, so when both would apply the forced dialog
            // wins and the recommended one is not shown.
            if (VersionUtil.isUpdateAvailable(this, data.getString(VersionCheckApiCall.REQUIRED_VERSION))) {
                showUpdateDialog(true);
            } else if (VersionUtil.isUpdateAvailable(this, data.getString(VersionCheckApiCall.RECOMMENDED_VERSION))) {
                showUpdateDialog(false);
            }
        }
    }

    /**
     * A forced update cannot be dismissed; a recommended one can be put off.
     */
    private void showUpdateDialog(final boolean force) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(force ? R.string.update_required_title : R.string.update_recommended_title)
                .setMessage(force ? R.string.update_required_message : R.string.update_recommended_message)
                .setCancelable(!force)
                .setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request code tells onActivityResult whether the store was opened for
                        // a forced update.
                        openStorePage(force ? ActivityRequestResultCodes.FORCE_UPDATE_REQUEST_CODE : ActivityRequestResultCodes.SOFT_UPDATE_REQUEST_CODE);
                    }
                });
        if (!force) {
            builder.setNegativeButton(R.string.update_later, null);
        }
        builder.show();
    }

    private void openStorePage(int requestCode) {
        // The market URL needs an app that handles it; without one the web store page is opened
        // instead.
        try {
            startActivityForResult(storeIntent(R.string.url_play_store_market), requestCode);
        } catch (ActivityNotFoundException e) {
            startActivityForResult(storeIntent(R.string.url_play_store), requestCode);
        }
    }

    private Intent storeIntent(int urlResource) {
        // "{package}" in the URL resource is replaced by this app's package name.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getString(urlResource).replace("{package}", getPackageName())));
    }

    /**
     * Back from the store without the required update: the app closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from a forced-update trip to the store closes the activity, whatever
        // resultCode holds; a soft update's return is ignored.
        if (requestCode == ActivityRequestResultCodes.FORCE_UPDATE_REQUEST_CODE) {
            finish();
        }
    }
}
