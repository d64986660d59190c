/*
 * Shows every broadcaster from the broadcaster content provider in a draggable grid, lets the user
 * reorder it, and returns the tapped cell's position to the caller. onCreate styles the window and
 * builds the grid and its adapter. onStart starts a cursor loader, whose rows are turned into
 * Broadcaster objects and handed to the adapter. The sort item puts the grid into edit mode and
 * swaps in a save item. Save, or Back while sorting, leaves edit mode and bulk-inserts the
 * adapter's list in its current order. The sorting flag, kept in step with menu visibility by
 * showSort and showSave, decides what Back does.
 */
package mobi.zennotix.persgroep.tvapp.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.gtm.GoogleTagManager;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.adapters.BroadcastersGridviewBaseAdapter;
import mobi.zennotix.persgroep.tvapp.constants.ActivityRequestResultCodes;
import mobi.zennotix.persgroep.tvapp.constants.LoaderIds;
import mobi.zennotix.persgroep.tvapp.contentproviders.BroadcasterContentProvider;
import mobi.zennotix.persgroep.tvapp.models.Broadcaster;
import mobi.zennotix.persgroep.tvapp.utils.ColorUtil;

import org.askerov.dynamicgrid.DynamicGridView;

public class OverviewBroadcastersActivity extends AbstractActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private static final String LOG_TAG = OverviewBroadcastersActivity.class.getSimpleName();

    public static final int BACKGROUND_COLOR_ID = R.color.broadcasters_grid_background;
    /**
     * Turned into an alpha byte in initActivityStyle: (int) (255 * 0.95) = (int) 242.25 = 242.
     */
    public static final double BACKGROUND_OPACITY = 0.95;

    public static final Uri ALL_BROADCASTERS_CONTENT_URI = BroadcasterContentProvider.CONTENT_URI;

    public static final String BROADCASTER_SELECTED_EXTRA = "broadcasterSelectedExtra";

    /**
     * Set only in onCreateOptionsMenu; showSort and showSave dereference it, so they must not run
     * before the menu exists.
     */
    private Menu menu;
    private DynamicGridView gridView;
    private BroadcastersGridviewBaseAdapter adapter;

    /**
     * True only between showSave and showSort, that is while the grid is in edit mode;
     * onBackPressed reads it.
     */
    private boolean sorting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_broadcasters_grid);

        initActivityStyle();
        configureActionBar();
        configureGui();
    }

    @Override
    public void onStart() {
        Log.v(LOG_TAG, "onStart()");
        super.onStart();
        startLoader();
    }

    @Override
    protected void onResume() {
        Log.v(LOG_TAG, "onResume()");
        super.onResume();
        GoogleTagManager.trackScreen(this, "/tvgids/grid");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_overview_broadcasters_activity, menu);

        // Each time the menu is built it starts in the non-sorting state, with only the sort item
        // visible and the flag reset to false.
        showSort();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts as true so the sort and save items report the event as consumed; any other id
        // takes the superclass's answer.
        boolean handled = true;

        switch(item.getItemId()) {

            case R.id.menu_item_overview_broadcasters_sort:
                startSorting();
                GoogleTagManager.trackScreen(this, "/tvgids/grid", null, "sort");
                break;

            case R.id.menu_item_overview_broadcasters_save:
                stopSortingAndSave();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Builds one ContentValues per broadcaster in the adapter's present order, so index i of the
     * array is grid cell i. All rows go to the provider in a single bulkInsert. An empty adapter
     * still sends an empty array; a null adapter sends nothing.
     */
    private void saveBroadcasterOrder() {
        if(adapter != null) {
            List<Broadcaster> broadcasters = adapter.getBroadcasters();

            ContentValues[] contentValues = new ContentValues[broadcasters.size()];
            for(int i = 0; i < broadcasters.size(); i++) {
                contentValues[i] = broadcasters.get(i).toContentValue();
            }

            getContentResolver().bulkInsert(ALL_BROADCASTERS_CONTENT_URI, contentValues);
        }
    }

    private void startSorting() {
        gridView.startEditMode();
        showSave();
    }

    private void stopSortingAndSave() {
        // Edit mode ends before the adapter is read, so the saved order is the one left after the
        // last drag.
        gridView.stopEditMode();
        saveBroadcasterOrder();
        showSort();
    }

    private void showSort() {
        sorting = false;
        menu.findItem(R.id.menu_item_overview_broadcasters_sort).setVisible(true);
        menu.findItem(R.id.menu_item_overview_broadcasters_save).setVisible(false);
    }

    private void showSave() {
        sorting = true;
        menu.findItem(R.id.menu_item_overview_broadcasters_sort).setVisible(false);
        menu.findItem(R.id.menu_item_overview_broadcasters_save).setVisible(true);
    }

    private void configureActionBar() {
        getSupportActionBar().setTitle(R.string.overview_broadcasters_all);
    }

    private void configureGui() {
        this.gridView = (DynamicGridView) findViewById(R.id.broadcasters_gridview);
        this.gridView.setOnItemClickListener(this);

        // The column count comes from an integer resource, so it can differ per device
        // configuration without code changes.
        adapter = new BroadcastersGridviewBaseAdapter(this, getResources().getInteger(R.integer.broadcasters_column_count));

        gridView.setAdapter(adapter);
    }

    private void initActivityStyle() {
        Drawable backgroundDrawable = new ColorDrawable(ColorUtil.colorIdFromResourceColor(this, BACKGROUND_COLOR_ID));
        backgroundDrawable.setAlpha((int) (255 * BACKGROUND_OPACITY));
        getWindow().setBackgroundDrawable(backgroundDrawable);
        // The window animation style is set on the window attributes right after the translucent
        // background.
        getWindow().getAttributes().windowAnimations = R.style.OverviewBroadcastersActivityAnimation;
    }

    private void startLoader() {
        Log.v(LOG_TAG, "startLoader()");
        // ALL_BROADCASTERS_ID must match the id that onCreateLoader accepts. Because initLoader is
        // called on every onStart, an existing loader is reused rather than restarted.
        getSupportLoaderManager().initLoader(LoaderIds.ALL_BROADCASTERS_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only ALL_BROADCASTERS_ID is handled. Any other id gets null.
        if(id == LoaderIds.ALL_BROADCASTERS_ID) {
            return new CursorLoader(this, ALL_BROADCASTERS_CONTENT_URI, null, null, null, null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.v(LOG_TAG, "onLoadFinished() - setItems");
        // getDataFromCursor never returns null, so adapter.set always receives a list, empty when
        // the cursor is null or has no rows.
        List<Broadcaster> items = getDataFromCursor(data);
        adapter.set(items);
    }

    private List<Broadcaster> getDataFromCursor(Cursor data) {
        List<Broadcaster> items = new ArrayList<>();
        // moveToFirst fails on an empty cursor, skipping the loop. Otherwise the do-while reads
        // the first row before advancing, so a one-row cursor gives one item.
        if (data != null && data.moveToFirst()) {
            do {
                // A new Broadcaster per row, since the cursor reuses its position and each item
                // must hold its own values.
                Broadcaster broadcaster = new Broadcaster();
                broadcaster.setValuesFromCursor(data);
                items.add(broadcaster);

            } while (data.moveToNext());
        }

        return items;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Empties the adapter so the grid keeps no data from a cursor the loader is releasing.
        adapter.set(new ArrayList<Broadcaster>());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent resultIntent = new Intent();
        // The extra holds the grid position, not a broadcaster id, so it reflects the order
        // currently shown. The caller must check for BROADCAST_OVERVIEW_RESULT_CODE_SUCCESS.
        resultIntent.putExtra(BROADCASTER_SELECTED_EXTRA, position);
        setResult(ActivityRequestResultCodes.BROADCAST_OVERVIEW_RESULT_CODE_SUCCESS, resultIntent);

        // Closing right after setResult hands the position back to the caller at once.
        finish();
    }

    @Override
    public void onBackPressed() {
        // While sorting, Back saves the order and keeps the screen open. Otherwise it closes
        // without setting a result here, so the caller sees the default cancelled result.
        if(sorting) {
            stopSortingAndSave();
        } else {
            finish();
        }
    }
}
