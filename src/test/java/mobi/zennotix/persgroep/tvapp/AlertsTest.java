/*
 * Robolectric tests of the alerts screen, run through an AppHost that starts the app with a
 * backend. A reminder is set as a user sets one, on the program screen, and the alerts list is
 * reached through the drawer. Deleting goes through the edit action mode. Each test checks the
 * rows, the backend's alerts for the device's registration id, and the locally stored alert type.
 * A proxy placed in front of the backend makes calls fail to exercise the error and retry
 * branches.
 */
package mobi.zennotix.persgroep.tvapp;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import mobi.zennotix.persgroep.tvapp.activities.DrawerActivity;
import mobi.zennotix.persgroep.tvapp.activities.ProgramActivity;
import mobi.zennotix.persgroep.tvapp.gcm.GCMUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alerts: the device's alerts from the backend, editing and deleting them, and the branches
 * under it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    /**
     * A new host for each test instance, and stop tears it down after every test so no state leaks
     * between tests.
     */
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Sets a reminder as the user does: the bell in the program's details, then yes.
     */
    private void setReminder(String programId) {
        // Each reminder opens its own program screen; idling until the stored alert type is 1
        // makes sure the reminder has been saved before the next step.
        ProgramActivity program = host.launch(ProgramActivity.class, ProgramActivity.getIntent(host.app, programId, false));
        host.idleUntil(() -> ProgramTest.bellShown(program));
        ProgramTest.answerReminderDialog(host, program);
        host.idleUntil(() -> ProgramTest.alertType(host, programId) == 1);
    }

    private ListView openAlerts(DrawerActivity activity) {
        ListView menu = (ListView) activity.findViewById(R.id.left_drawer);
        // The fourth drawer entry, at index 3, opens the alerts list in the same activity, which
        // is why the list is looked up on that activity.
        menu.performItemClick(menu.getChildAt(3), 3, 3);
        host.idle();
        return (ListView) activity.findViewById(R.id.alerts_list_view);
    }

    /**
     * Taps the view that shows the given text, as a user taps an action mode's item.
     */
    private static void tapText(View view, String text) {
        // The text must match exactly and the view must be shown, so hidden copies are skipped;
        // every shown match found in the tree is clicked.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            view.performClick();
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                tapText(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private void deleteFirstAlert(DrawerActivity activity, ListView alerts) {
        // Edit mode, then the first row's checkbox, then the action mode's delete text; this order
        // matters, because the checkbox and the action appear only in edit mode.
        shadowOf(activity).clickMenuItem(R.id.menu_item_edit_alert);
        host.idle();
        alerts.getChildAt(0).findViewById(R.id.alerts_checkbox).performClick();
        tapText(activity.getWindow().getDecorView(), "Verwijderen");
        host.idle();
    }

    private String noAlertsMessage(DrawerActivity activity) {
        // null means the error view is hidden, which lets callers poll until the empty-list
        // message shows.
        return activity.findViewById(R.id.loading_view_error_message).isShown()
                ? ((TextView) activity.findViewById(R.id.loading_view_error_message)).getText().toString() : null;
    }

    @Test
    public void alertsAreListedAndDeletedOneByOne() throws Exception {
        DrawerActivity activity = ProgramTest.startApp(host);
        String first = ProgramTest.laterProgramId(host, 1);
        String second = ProgramTest.laterProgramId(host, 2);
        setReminder(first);
        setReminder(second);

        ListView alerts = openAlerts(activity);
        // Two child rows means both alerts arrived from the backend.
        host.idleUntil(() -> alerts.getChildCount() == 2);
        assertFalse(activity.findViewById(R.id.general_loading_view).isShown());
        String rows = AppHost.screenText(alerts);
        // Each of the two lines has the form "- title | channel, day name ending in dag, day
        // number and month | HH.MM". One line must be for Canvas and one for VTM.
        assertTrue(rows, rows.matches("(- [^|]+ \\| (Canvas|VTM), [a-z]+dag \\d+ [a-z]+ \\| \\d\\d\\.\\d\\d\n){2}") && rows.contains("| Canvas") && rows.contains("| VTM"));
        // The backend lists the alerts by start time, so the VTM one comes first when it starts first.
        String top = rows.indexOf("| Canvas") < rows.indexOf("| VTM") ? first : second;
        // bottom is whichever of the two reminders was not listed on top.
        String bottom = top.equals(first) ? second : first;

        // Deleting the top row must remove it from the backend and reset its local alert type to
        // 0, while leaving the other alert at 1.
        deleteFirstAlert(activity, alerts);
        host.idleUntil(() -> alerts.getAdapter().getCount() == 1);
        assertEquals(List.of(bottom), host.backend.alertProgramIds(GCMUtil.getRegistrationId(activity)));
        assertEquals(0, ProgramTest.alertType(host, top));
        assertEquals(1, ProgramTest.alertType(host, bottom));

        deleteFirstAlert(activity, alerts);
        host.idleUntil(() -> alerts.getAdapter().getCount() == 0);
        // Once the last alert is deleted, the empty message replaces the list, with no retry
        // button, because an empty list is not an error.
        assertEquals(activity.getString(R.string.alerts_overview_error_message), noAlertsMessage(activity));
        assertFalse(activity.findViewById(R.id.loading_view_error_retry_button).isShown());
        assertEquals(0, ProgramTest.alertType(host, bottom));
    }

    @Test
    public void noAlertsShowsItsMessageWithoutRetry() throws Exception {
        DrawerActivity activity = ProgramTest.startApp(host);
        openAlerts(activity);
        host.idleUntil(() -> noAlertsMessage(activity) != null);
        assertEquals(activity.getString(R.string.alerts_overview_error_message_subtitle),
                ((TextView) activity.findViewById(R.id.loading_view_error_message_subtitle)).getText().toString());
        assertFalse(activity.findViewById(R.id.loading_view_error_retry_button).isShown());
    }

    @Test
    public void aRefusedDeleteKeepsTheAlertAndSaysSo() throws Exception {
        DrawerActivity activity = ProgramTest.startApp(host);
        String program = ProgramTest.laterProgramId(host, 1);
        setReminder(program);
        ListView alerts = openAlerts(activity);
        host.idleUntil(() -> alerts.getChildCount() == 1);
        String title = ((TextView) alerts.getChildAt(0).findViewById(R.id.alerts_title_textview)).getText().toString();

        // Making the notifications path fail with 500 during the delete makes the app keep the row
        // and the local alert, and show a toast naming the program.
        host.startProxy().failures.put("/account/notifications", 500);
        deleteFirstAlert(activity, alerts);
        host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(title));
        assertEquals(1, alerts.getAdapter().getCount());
        assertEquals(1, ProgramTest.alertType(host, program));
    }

    @Test
    public void aFailedListCallShowsRetry() throws Exception {
        DrawerActivity activity = ProgramTest.startApp(host);
        // Here it is the list call itself that fails, which must offer retry; after the failures
        // are cleared, retry must reach the empty-list message.
        host.startProxy().failures.put("/account/notifications", 500);
        openAlerts(activity);
        View retry = activity.findViewById(R.id.loading_view_error_retry_button);
        host.idleUntil(retry::isShown);

        host.proxy.failures.clear();
        retry.performClick();
        host.idleUntil(() -> noAlertsMessage(activity) != null && noAlertsMessage(activity).equals(activity.getString(R.string.alerts_overview_error_message)));
    }
}
