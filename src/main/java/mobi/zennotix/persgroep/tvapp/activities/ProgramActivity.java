/*
 * Hosts a program detail screen and picks either the paged detail fragment or the single detail
 * fragment. If the intent carries a URL, the URL is scanned for programId, date and broadcasterId.
 * Only when all three are found does the pager open on that bundle. Otherwise the pager is used
 * when the extras carry a detail type, else the single fragment. The three static getIntent
 * builders set the detail type and Up behaviour for each entry point. Up either acts as Back or
 * returns to DrawerActivity's guide with the stored broadcaster position and date.
 */
package mobi.zennotix.persgroep.tvapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.fragments.ProgramDetailFragment;
import mobi.zennotix.persgroep.tvapp.fragments.ProgramDetailPagerFragment;
import mobi.zennotix.persgroep.tvapp.utils.IntentUtils;

public class ProgramActivity extends AbstractActivity {

    private static final String LOG_TAG = ProgramActivity.class.getSimpleName();

    public static final String PARAM_UP_BEHAVES_AS_BACK = "param_up_behaves_as_back";
    public static final String EXTRA_DETAIL_TYPE = "programType";
    public static final String EXTRA_PROGRAM_ID = "param_program_detail_id";
    public static final String EXTRA_BROADCASTER_ID = "broadcasterId";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_ISNOW = "isNow";
    public static final String EXTRA_THEME = "themeId";

    /**
     * Read from the extras in onCreate. It stays false when there are no extras, for example a
     * deep link without extras.
     */
    private boolean upBehavesAsBack = false;
    /**
     * Stays 0 unless setBroadcasterPosition is called; only used when Up builds the DrawerActivity
     * bundle.
     */
    private int broadcasterPosition;
    /**
     * Filled only from a deep-link URL's date parameter.
     */
    private String date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        if (getIntent() != null && getIntent().getExtras() != null) {
            upBehavesAsBack = getIntent().getExtras().getBoolean(PARAM_UP_BEHAVES_AS_BACK, false);
        }

        setContentView(R.layout.activity_program);

        // This no-argument getIntent is the Activity method, not one of the static builders below,
        // which all take arguments.
        String url = getIntent().getDataString();
        if(!TextUtils.isEmpty(url)){
            // The date must be four digits, two digits and two digits joined by hyphens. The ids
            // take letters and digits only, so each match stops at the next '&' or other
            // separator.
            Pattern datePattern = Pattern.compile("date=([0-9]{4}-[0-9]{2}-[0-9]{2})");
            Pattern broadcasterPattern = Pattern.compile("broadcasterId=([a-zA-Z0-9]+)");
            Pattern programPattern = Pattern.compile("programId=([a-zA-Z0-9]+)");

            Bundle bundle = new Bundle();
            // The detail type counts as one bundle entry, so a bundle with all three URL values
            // reaches a size of four.
            bundle.putInt(EXTRA_DETAIL_TYPE, DetailType.PROGRAM_BY_DATE.ordinal());

            Matcher matcher = programPattern.matcher(url);
            if(matcher.find()){
                bundle.putString(EXTRA_PROGRAM_ID, matcher.group(1));
            }

            matcher = datePattern.matcher(url);
            if(matcher.find()){
                bundle.putString(EXTRA_DATE, matcher.group(1));
                date = matcher.group(1);
            }

            matcher = broadcasterPattern.matcher(url);
            if(matcher.find()){
                bundle.putString(EXTRA_BROADCASTER_ID, matcher.group(1));
            }

            // Size four means every pattern matched. A URL missing, say, the date gives three
            // entries and falls through to the extras check below.
            if(bundle.size() == 4){
                switchFragment(ProgramDetailPagerFragment.class, ProgramDetailPagerFragment.class.getSimpleName(), bundle);
                return;
            }
        }

        // On that fall-through path a deep link with no extras reaches the else branch and passes
        // null arguments to ProgramDetailFragment.
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_DETAIL_TYPE)){
            switchFragment(ProgramDetailPagerFragment.class, ProgramDetailPagerFragment.class.getSimpleName(), getIntent().getExtras());
        } else{
            switchFragment(ProgramDetailFragment.class, ProgramDetailFragment.class.getSimpleName(), getIntent().getExtras());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:

                // Without the flag, Up opens DrawerActivity with ITEM_EPG, the broadcaster position
                // and the date. The position stays 0 unless setBroadcasterPosition was called. The
                // date stays null unless a deep link supplied one.
                if (upBehavesAsBack) {
                    onBackPressed();
                } else {
                    Bundle b = new Bundle();
                    b.putInt(DrawerActivity.EXTRA_SELECT_ITEM, DrawerActivity.ITEM_EPG);
                    b.putInt(DrawerActivity.EXTRA_EPG_INDEX, broadcasterPosition);
                    b.putString(DrawerActivity.EXTRA_DATE, date);
                    IntentUtils.navigateUpToHome(this, b, DrawerActivity.class);
                }

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Builds an entry for a program on a given date, with Up behaving as Back.
     */
    public static Intent getIntent(Context context, String programID, String broadcasterId, String date) {
        Intent intent = new Intent(context, ProgramActivity.class);
        Bundle b = new Bundle();
        b.putString(EXTRA_PROGRAM_ID, programID);
        b.putString(EXTRA_BROADCASTER_ID, broadcasterId);
        b.putString(EXTRA_DATE, date);
        b.putBoolean(PARAM_UP_BEHAVES_AS_BACK, true);
        b.putInt(EXTRA_DETAIL_TYPE, DetailType.PROGRAM_BY_DATE.ordinal());
        intent.putExtras(b);
        return intent;
    }

    /**
     * Builds an entry for a tip within a theme; the caller decides whether Up behaves as Back.
     */
    public static Intent getIntent(Context context, String programID, String themeId, boolean upBehavesAsBack) {
        Intent intent = new Intent(context, ProgramActivity.class);
        Bundle b = new Bundle();
        b.putBoolean(PARAM_UP_BEHAVES_AS_BACK, upBehavesAsBack);
        b.putString(EXTRA_PROGRAM_ID, programID);
        b.putString(EXTRA_THEME, themeId);
        b.putInt(EXTRA_DETAIL_TYPE, DetailType.TIPS.ordinal());
        intent.putExtras(b);
        return intent;
    }

    /**
     * Builds an entry for a program that is on now, with Up behaving as Back.
     */
    public static Intent getIntent(Context context, String programID, boolean isNow) {
        Intent intent = new Intent(context, ProgramActivity.class);
        Bundle b = new Bundle();
        b.putString(EXTRA_PROGRAM_ID, programID);
        b.putBoolean(EXTRA_ISNOW, isNow);
        b.putBoolean(PARAM_UP_BEHAVES_AS_BACK, true);
        b.putInt(EXTRA_DETAIL_TYPE, DetailType.NOWONTV.ordinal());
        intent.putExtras(b);
        return intent;
    }

    /**
     * Only affects where Up leads when upBehavesAsBack is false.
     */
    public void setBroadcasterPosition(int broadcasterPosition) {
        this.broadcasterPosition = broadcasterPosition;
    }

    /**
     * The extras store ordinals, not names, so reordering these constants changes how existing int
     * values are read.
     */
    public enum DetailType {
        NOWONTV, PROGRAM_BY_DATE, TIPS
    }
}
