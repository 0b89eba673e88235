/*
 * Exercises sign-in by password and by one-time code, the refusals for empty fields, wrong
 * passwords and non-employee accounts, and a restart with a stored session until sign-out. The
 * token in preferences and the scheduled alarm count show whether a session and its polling are
 * active. The last test sends a boot broadcast and fires the scheduled alarm, and checks that
 * events become notifications once and that the stored check time advances only when a poll
 * succeeds.
 */
package de.garmebex.gante.urlaub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class SignInTest extends AppTestBase {
    /**
     * Shadow of the app's alarm manager, used to count and fire the polling alarm.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    @Test
    public void passwordSignInOpensHomeAndStartsPolling() throws Exception {
        signIn("anna", "sommer27");
        assertTrue(screen().contains("Anna Maria Schmidt"));
        assertFalse(preferences().getString("auth_token", "").isEmpty());
        // A successful sign-in is expected to schedule exactly one alarm for polling.
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void oneTimeCodeWorksOnce() throws Exception {
        start();
        type("Einmalcode", "K7Q2-9XWD");
        click("Mit Code anmelden");
        until("Urlaubsjahr");
        click("Abmelden");
        // The same code a second time must be refused, so a code is good for one sign-in.
        type("Einmalcode", "K7Q2-9XWD");
        click("Mit Code anmelden");
        until("Der Code ist ungültig oder wurde bereits verwendet.");
    }

    @Test
    public void emptyFieldsWrongPasswordAndNonEmployeesAreRefused() throws Exception {
        start();
        click("Anmelden");
        // Empty fields are refused with a message checked at once, without waiting.
        assertTrue(screen().contains("Bitte Benutzername und Passwort eingeben."));
        type("Benutzername", "anna");
        type("Passwort", "falsch");
        click("Anmelden");
        until("Benutzername oder Passwort ist falsch.");
        type("Benutzername", "leitung");
        type("Passwort", "fruehling27");
        click("Anmelden");
        until("Bitte den Mitarbeiterzugang verwenden.");
        // None of the refused attempts may leave a token stored.
        assertFalse(preferences().contains("auth_token"));
    }

    @Test
    public void storedSessionOpensHomeUntilSignOut() throws Exception {
        signIn("anna", "sommer27");
        start();
        until("Urlaubsjahr");
        click("Abmelden");
        assertTrue(screen().contains("Mit Code anmelden"));
        assertFalse(preferences().contains("auth_token"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void receiverPostsEachEventOnceAndKeepsCheckTimeAfterFailedPoll() throws Exception {
        signIn("anna", "sommer27");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Resetting the check time to 0 makes the poll ask for all events, including the
        // representation request seeded for this account.
        preferences().edit().putLong("notification_last_check", 0).apply();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
        until(() -> notifications.size() == 1);
        assertEquals("Vertretungsanfrage", shadowOf(notifications.getAllNotifications().get(0)).getContentTitle());
        long checked = preferences().getLong("notification_last_check", 0);
        assertTrue(checked > 0);

        manager.cancelAll();
        preferences().edit().putLong("notification_last_check", 0).apply();
        // With the check time at 0 again, the alarm poll is expected to post nothing, because each
        // event is posted only once; it still advances the check time.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        drain();
        until(() -> preferences().getLong("notification_last_check", 0) > 0);
        assertEquals(0, notifications.size());

        checked = preferences().getLong("notification_last_check", 0);
        // With the stub stopped the poll fails, and the check time must stay where the last
        // successful poll left it.
        stub.stop();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        drain();
        assertEquals(checked, preferences().getLong("notification_last_check", 0));
    }
}
