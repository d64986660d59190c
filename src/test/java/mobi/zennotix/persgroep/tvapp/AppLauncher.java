package mobi.zennotix.persgroep.tvapp;

import android.widget.ListView;

import mobi.zennotix.persgroep.tvapp.activities.DrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its user would, in its host: the backend stand-in, the services, then the
 * launcher, where the user picks drawer entry -Dsection=N (0 now on TV, the default, 1 TV guide,
 * 2 tips, 3 alerts). It
 * prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().startBackend(null).startServices();
        try {
            DrawerActivity activity = host.launch(DrawerActivity.class, null);
            // the user picks the section in the drawer, which the first run opens by itself
            int section = Integer.getInteger("section", 0);
            ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
            drawer.performItemClick(drawer.getChildAt(section), section, section);
            host.idle();
            host.idle();
            AppHost.screenshot(activity, "target/screen.png");
            System.out.println(AppHost.screenText(activity));
            System.out.println("screenshot: target/screen.png");
        } finally {
            host.stop();
        }
    }
}
