package mobi.zennotix.android.common.framework.app;

import android.support.v4.app.Fragment;

/**
 * Base of the apps' fragments.
 */
public abstract class ITPBaseFragment extends Fragment {
}
