/*
 * Shows a theme fragment, taking the theme id from a deep-link URL when one matches and otherwise
 * passing the intent extras through; Up returns to DrawerActivity.
 */
package mobi.zennotix.persgroep.tvapp.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.fragments.ThemeFragment;
import mobi.zennotix.persgroep.tvapp.utils.IntentUtils;

public class ThemeActivity extends AbstractActivity {

    private static final String LOG_TAG = ThemeActivity.class.getSimpleName();

    // === ACTIVITY LIFECYCLE ==========================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_themedetails);

        String url = getIntent().getDataString();
        if(!TextUtils.isEmpty(url)){
            // Only %20 is decoded, to a space, so the pattern's space class can capture multi-word
            // ids; other escapes stay encoded.
            url = url.replaceAll("%20", " ");
            Pattern tipsPattern = Pattern.compile("themeId=([ a-zA-Z0-9]+)");

            Matcher matcher = tipsPattern.matcher(url);
            // On this path the fragment gets only the theme id and the Up arrow is never enabled.
            if(matcher.find()){
                Bundle b = new Bundle();
                b.putString(ThemeFragment.PARAM_THEME_ID, matcher.group(1));
                switchFragment(ThemeFragment.class, ThemeFragment.class.getSimpleName(), b);
                return;
            }
        }

        // Reached when there is no URL or no themeId in it; the extras go to the fragment
        // unchanged.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        switchFragment(ThemeFragment.class, ThemeFragment.class.getSimpleName(), getIntent().getExtras());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:

                Bundle b = new Bundle();
                // The select-item value is passed as the literal 2 rather than a named
                // DrawerActivity constant.
                b.putInt(DrawerActivity.EXTRA_SELECT_ITEM, 2);
                IntentUtils.navigateUpToHome(this, b, DrawerActivity.class);

                // After navigating up, this screen also finishes so it does not stay on the back
                // stack.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
