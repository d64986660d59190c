package mobi.zennotix.persgroep.tvapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import mobi.zennotix.persgroep.tvapp.R;

/**
 * Base of the app's activities. Their layouts hold a content_frame that shows one fragment.
 */
public abstract class AbstractActivity extends ActionBarActivity {

    /**
     * Shows a new fragment of the given class, with the given arguments, in the content frame.
     */
    protected void switchFragment(Class<? extends Fragment> fragmentClass, String tag, Bundle arguments) {
        Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag).commit();
    }
}
