/*
 * Sets up the process at startup. It starts crash reporting, sets the keystore's release public
 * key and initialises logging. It then points the four content providers at the app's package name
 * as their authority and starts DataService. Last, it configures Google Tag Manager with a
 * container id, a bundled default container, and a refresh.
 */
package mobi.zennotix.persgroep.tvapp.application;

import android.app.Application;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

import mobi.zennotix.android.common.utils.Keystore;
import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.gtm.GoogleTagManager;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.constants.Constants;
import mobi.zennotix.persgroep.tvapp.contentproviders.BroadcasterContentProvider;
import mobi.zennotix.persgroep.tvapp.contentproviders.NowOnTvContentProvider;
import mobi.zennotix.persgroep.tvapp.contentproviders.ProgramDetailContentProvider;
import mobi.zennotix.persgroep.tvapp.contentproviders.ThemeContentProvider;
import mobi.zennotix.persgroep.tvapp.services.DataService;

public class TvApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Crashlytics.start(this);

        // Assigned to a static field on the shared Keystore during onCreate, before the service is
        // started further down.
        Keystore.PUBLIC_KEY_RELEASE = "954745EDEF884034A57B1F6F36331B15800B59DB326834FFD8F99B" +
                "142BBC0015F5F12F986769B1CA405B22CFA1986A7B53AA343D7E609FE3A04760E81A26A71D7" +
                "F37AB2939D0ABCE89EC5B13985C7466D11A8C6E02C7BF0731BB7F2DAE43D9BC870DEF840E" +
                "90649A5A6DBEA0D51332AD377C216BE8850F79B10C136B90BAC6F3";

        Log.initSafeLogging(this);

        // Run before DataService is started, so the providers' authority is set by the time the
        // service starts.
        initContentProviders();

        startService(new Intent(this, DataService.class));

        GoogleTagManager.setContainerId(Constants.GTM_CONTAINER_IRD);
        GoogleTagManager.setDefaultContainerResourceId(R.raw.gtm_default_container);
        // Refreshed with a null second argument after both the container id and the default
        // resource are set.
        GoogleTagManager.refreshContainerHolder(this, null);
    }

    private void initContentProviders(){
        // The package name serves as the authority, so every provider builds its URIs under the
        // app's own package.
        String authority = getPackageName();

        BroadcasterContentProvider.init(authority);
        ProgramDetailContentProvider.init(authority);
        ThemeContentProvider.init(authority);
        NowOnTvContentProvider.init(authority);
    }
}
