package mobi.zennotix.persgroep.tvapp;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.zennotix.android.common.http.api.services.ApiService;
import mobi.zennotix.persgroep.tvapp.api.BaseApiCall;
import mobi.zennotix.persgroep.tvapp.gcm.GcmIntentService;
import mobi.zennotix.persgroep.tvapp.services.DataService;
import mobi.zennotix.persgroep.tvapp.services.ParallelApiService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import tvguide.api.TvGuideApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, which binds services with a null binder
 * and runs no started service: it starts the backend stand-in and points the app at it, builds the
 * app's services and hands their binders to bindService, delivers started services' onStartCommand,
 * lets the main looper and the background threads run, and reads what the screen shows.
 */
public final class AppHost {

    static {
        // the providers keep their database open for the app's life, as on a device
        dalvik.system.CloseGuard.setEnabled(false);
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public TvGuideApiServer backend;
    public RecordingProxy proxy;
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private int startId;

    /**
     * Starts the backend stand-in on a free port with the given data (null: its default data).
     */
    public AppHost startBackend(Path dataFile) throws IOException {
        backend = TvGuideApiServer.start(0, dataFile);
        System.setProperty(BaseApiCall.BASE_URL_PROPERTY, backend.baseUrl());
        return this;
    }

    /**
     * Puts a RecordingProxy between the app and the started backend.
     */
    public RecordingProxy startProxy() throws IOException {
        proxy = new RecordingProxy(backend.baseUrl());
        System.setProperty(BaseApiCall.BASE_URL_PROPERTY, proxy.baseUrl());
        return proxy;
    }

    /**
     * A copy of the stand-in's default data with one text replaced, for a test's own data.
     */
    public static Path dataWith(String text, String replacement) throws IOException {
        Path data = Files.createTempFile("tvguide-data", ".txt");
        data.toFile().deleteOnExit();
        Files.writeString(data, Files.readString(Paths.get(TvGuideApiServer.DEFAULT_DATA)).replace(text, replacement));
        return data;
    }

    /**
     * What the stand-in answers at the path: the first group of each match of the pattern, in order.
     */
    public List<String> backendMatches(String path, String pattern) throws IOException {
        try (InputStream in = new URL(backend.baseUrl() + path).openStream()) {
            Matcher matcher = Pattern.compile(pattern).matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<String> found = new ArrayList<>();
            while (matcher.find()) {
                found.add(matcher.group(1));
            }
            return found;
        }
    }

    public AppHost startServices() {
        bind(ParallelApiService.class);
        bind(ApiService.class);
        bind(DataService.class);
        deliverStartedServices();
        return this;
    }

    /**
     * Closes the launched activities, as a user leaving the app does, so that nothing of this test's
     * app goes on observing or asking in the next test, then stops the backend.
     */
    public void stop() {
        for (ActivityController<?> activity : activities) {
            activity.pause().stop().destroy();
        }
        if (proxy != null) {
            proxy.stop();
        }
        if (backend != null) {
            backend.stop();
        }
    }

    private <S extends Service> void bind(Class<S> serviceClass) {
        ServiceController<S> controller = Robolectric.buildService(serviceClass).create();
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), controller.get().onBind(intent));
        services.put(serviceClass.getName(), controller);
    }

    /**
     * Robolectric records every bindService as a started service too. The app itself starts
     * DataService once, at launch (TvApplication), and GcmIntentService for each push
     * (GcmBroadcastReceiver): DataService gets its onStartCommand at startServices, a
     * GcmIntentService intent is handled whenever it comes, the bind records are dropped.
     */
    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(GcmIntentService.class.getName())) {
                Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent().destroy();
            } else if (name.equals(DataService.class.getName()) && startId == 0) {
                services.get(name).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /**
     * The _id of each row the app's provider answers for the query, in its order.
     */
    public List<String> ids(Uri uri, String selection, String... selectionArgs) {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndex("_id")));
            }
        }
        return ids;
    }

    public <A extends Activity> A launch(Class<A> activityClass, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        A activity = controller.get();
        idle();
        return activity;
    }

    /**
     * The system recreates the activity, as after a rotation: its state is saved, it is destroyed,
     * and the new one is built from that state. Returns the new one.
     */
    @SuppressWarnings("unchecked")
    public <A extends Activity> A recreate(A activity) {
        for (ActivityController<?> controller : activities) {
            if (controller.get() == activity) {
                controller.recreate();
                idle();
                return (A) controller.get();
            }
        }
        throw new IllegalArgumentException("not launched here: " + activity);
    }

    /**
     * Lets about a second of the app's time pass: the main looper runs what is due while the
     * background threads (HTTP calls, loaders, images) go on.
     */
    public void idle() {
        for (int round = 0; round < 40; round++) {
            step();
        }
    }

    /**
     * Runs the app until the condition holds; fails after 20 seconds.
     */
    public void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not get there in time");
            }
            step();
        }
        idle();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        deliverStartedServices();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * What the screen shows: the action bar title, then the texts in view; a list gives one line
     * per row with the row's texts joined by " | ".
     */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        if (activity instanceof ActionBarActivity && ((ActionBarActivity) activity).getSupportActionBar() != null) {
            text.append("[").append(((ActionBarActivity) activity).getSupportActionBar().getTitle()).append("]\n");
        }
        return text.append(screenText(activity.getWindow().getDecorView())).toString();
    }

    /**
     * The texts in view inside the given view, as screenText gives them.
     */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        describe(view, text);
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof AdapterView) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                describe(list.getChildAt(i), row);
                if (row.length() > 0) {
                    text.append("- ").append(row.toString().trim().replace("\n", " | ")).append('\n');
                }
            }
        } else if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            if (value != null && value.length() > 0) {
                text.append(value).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), text);
            }
        }
    }

    /**
     * Draws the screen into a PNG. A display draws frame after frame, and views that animate by
     * drawing (the drawer sliding shut) only move on when drawn, so a second of frames comes first.
     */
    public static void screenshot(Activity activity, String file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 60; frame++) {
            decor.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
