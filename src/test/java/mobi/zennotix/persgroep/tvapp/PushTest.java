/*
 * Covers push messaging: startup registers the device's token at the backend, a saved token from
 * an older app version is replaced, and a broadcast carrying a program id becomes a notification
 * whose tap intent opens that program's details. The notification tests wait until the program is
 * stored before pushing, and one test pushes an id that must give no notification. Helpers from
 * ProgramTest and NowOnTvTest start the app and set a reminder from the Now on TV list.
 */
package mobi.zennotix.persgroep.tvapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;

import java.util.Calendar;
import java.util.TimeZone;

import mobi.zennotix.persgroep.tvapp.activities.DrawerActivity;
import mobi.zennotix.persgroep.tvapp.activities.ProgramActivity;
import mobi.zennotix.persgroep.tvapp.contentproviders.ProgramDetailContentProvider;
import mobi.zennotix.persgroep.tvapp.gcm.GCMUtil;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push: the registration id sent to the backend, and a pushed program shown as a notification that
 * opens it, also for a reminder set from Now on TV.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void startRegistersTheDeviceAtTheBackend() throws Exception {
        host.startBackend(null).startServices();
        DrawerActivity activity = host.launch(DrawerActivity.class, null);
        host.idleUntil(() -> !host.backend.registeredTokens().isEmpty());
        // Exactly one token must reach the backend, the one the app has saved.
        assertEquals(java.util.Set.of(GCMUtil.getRegistrationId(activity)), host.backend.registeredTokens());
    }

    @Test
    public void anIdOfAnOlderAppVersionIsAskedForAgain() throws Exception {
        // A saved id with app version 0 must count as stale: startup asks for a new id, and the
        // backend holds only the new one.
        host.app.getSharedPreferences(GCMUtil.PREF_GCM, Context.MODE_PRIVATE).edit()
                .putString(GCMUtil.PROPERTY_REG_ID, "olderid").putInt(GCMUtil.PROPERTY_APP_VERSION, 0).commit();
        host.startBackend(null).startServices();
        DrawerActivity activity = host.launch(DrawerActivity.class, null);
        host.idleUntil(() -> !host.backend.registeredTokens().isEmpty());
        String id = GCMUtil.getRegistrationId(activity);
        assertNotEquals("olderid", id);
        assertEquals(java.util.Set.of(id), host.backend.registeredTokens());
    }

    private static Intent push(String programId) {
        // Built like an incoming GCM message: the receive action with program_id and a from extra.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("program_id", programId).putExtra("from", "backend");
    }

    @Test
    public void aPushedProgramBecomesANotificationThatOpensIt() throws Exception {
        host.startBackend(null).startServices();
        // The drawer opens on item 1; the test then waits until the pushed program's details are
        // stored.
        DrawerActivity activity = host.launch(DrawerActivity.class, new Intent().putExtra(DrawerActivity.EXTRA_SELECT_ITEM, 1));
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Id of Eén's 23:00 program today in UTC: een, the year, the month from Calendar's 0-based
        // month plus 1 padded to two digits, the day, then 2300.
        String program = String.format("een%04d%02d%02d2300", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        host.idleUntil(() -> stored(program));

        host.app.sendBroadcast(push(program));
        host.idle();
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification; its title must hold the program title and its text the start
        // time and channel.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(shadowOf(notification).getContentTitle().toString().contains("Laat Journaal"));
        assertTrue(shadowOf(notification).getContentText().toString().contains("23.00u"));
        assertTrue(shadowOf(notification).getContentText().toString().contains("Eén"));

        // The pending intent's saved intent is launched as a tap would; the pager must fill and
        // show title | channel, time.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ProgramActivity opened = host.launch(ProgramActivity.class, tap);
        ViewPager pager = (ViewPager) opened.findViewById(R.id.pager);
        host.idleUntil(() -> pager.getAdapter().getCount() > 0);
        host.idleUntil(() -> AppHost.screenText(opened).contains("Laat Journaal | Eén, 23.00u"));
    }

    @Test
    public void theNotificationOfAReminderSetFromNowOnTvOpensItsDetails() throws Exception {
        DrawerActivity activity = ProgramTest.startApp(host);
        // The later page may not exist yet, so the null check comes before counting rows.
        host.idleUntil(() -> NowOnTvTest.list(activity, 1) != null && NowOnTvTest.list(activity, 1).getChildCount() > 0);
        // Tapping the first later row starts details; that started intent is launched to get the
        // program id it carries.
        NowOnTvTest.list(activity, 1).getChildAt(0).performClick();
        ProgramActivity details = host.launch(ProgramActivity.class, shadowOf(activity).getNextStartedActivity());
        String program = details.getIntent().getStringExtra(ProgramActivity.EXTRA_PROGRAM_ID);
        host.idleUntil(() -> ProgramTest.bellShown(details));
        ProgramTest.answerReminderDialog(host, details);
        host.idleUntil(() -> ProgramTest.alertType(host, program) == ProgramDetail.AlertType.SINGLE.getIntRepresentation());

        // Pushing the program with a reminder must give a notification whose tap opens details
        // showing the provider's title followed by " | ".
        host.app.sendBroadcast(push(program));
        host.idle();
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ProgramActivity opened = host.launch(ProgramActivity.class, tap);
        String title;
        try (Cursor cursor = host.app.getContentResolver().query(ProgramDetailContentProvider.DETAIL_CONTENT_URI.buildUpon().appendPath(program).build(), null, null, null, null)) {
            cursor.moveToFirst();
            title = cursor.getString(cursor.getColumnIndex("title"));
        }
        host.idleUntil(() -> AppHost.screenText(opened).contains(title + " | "));
    }

    /**
     * True only when exactly one detail/<id> row exists.
     */
    private boolean stored(String programId) {
        try (Cursor cursor = host.app.getContentResolver().query(ProgramDetailContentProvider.CONTENT_URI.buildUpon().appendPath("detail").appendPath(programId).build(), null, null, null, null)) {
            return cursor.getCount() == 1;
        }
    }

    @Test
    public void aPushForAnUnknownProgramShowsNothing() throws Exception {
        host.startBackend(null).startServices();
        host.launch(DrawerActivity.class, null);
        // No wait for this program to be stored before pushing; no notification may follow.
        host.app.sendBroadcast(push("een209901010000"));
        host.idle();
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
