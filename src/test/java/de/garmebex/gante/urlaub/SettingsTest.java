package de.garmebex.gante.urlaub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SettingsTest extends AppTestBase {
    @Test
    public void teamCalendarListsColleagues() throws Exception {
        signIn("anna", "sommer27");
        click("Teamkalender");
        // Another employee's approved request is expected with name, date range, day count and
        // status on one block of lines.
        until("Bernd Keller\nUrlaub: 22.03.2027 – 26.03.2027, 4 Tage\nStatus: Genehmigt");
        assertTrue(screen().contains("Clara Yilmaz"));
    }

    @Test
    public void representationIsAnsweredAndTheRequesterNotified() throws Exception {
        signIn("anna", "sommer27");
        click("Vertretungen");
        until("Meine Antwort: angefragt");
        click("Annehmen");
        until("Meine Antwort: angenommen");
        // The newest recorded event is the one the acceptance just produced, so it must be
        // addressed to the requester.
        JSONObject event = stub.events.get(stub.events.size() - 1);
        assertEquals("bernd-keller", event.getString("recipient"));
        assertEquals("Vertretung angenommen", event.getString("title"));
    }

    @Test
    public void balanceFiguresMustBeWholeNumbers() throws Exception {
        signInAndOpen("Einstellungen");
        // A decimal comma value is refused with a message checked at once, without waiting; the
        // whole number 28 then saves.
        type("Anspruch (Tage)", "27,5");
        click("Urlaubskonto speichern");
        assertTrue(screen().contains("Bitte ganze Zahlen eingeben."));
        type("Anspruch (Tage)", "28");
        click("Urlaubskonto speichern");
        until("Urlaubskonto gespeichert.");
        click("Zurück");
        // The available figure on the home screen is expected to reflect the saved entitlement.
        until("Verfügbar: 29");
    }

    @Test
    public void schoolDaysMarkTheRequests() throws Exception {
        signInAndOpen("Einstellungen");
        // Lowercase day names are entered on purpose; the expected marks below show they still
        // count as Monday and Tuesday.
        type("Wöchentliche Schultage (z. B. MONDAY, TUESDAY)", "monday, tuesday");
        type("Wochen je Tag (z. B. THURSDAY=ODD)", "THURSDAY=ODD");
        click("Berufsschule speichern");
        until("Berufsschule gespeichert.");
        file("vacation", "2027-05-03", "2027-05-07", 4);
        start();
        // For the week of 03.05.2027 (Monday) to 07.05.2027 (Friday), Monday and Tuesday are
        // weekly school days and Thursday 06.05 falls in an odd week; Wednesday and Friday are not
        // marked.
        until("Berufsschule am 03.05.2027, 04.05.2027, 06.05.2027");
    }

    @Test
    public void profilePictureIsScaledUploadedAndShown() throws Exception {
        signInAndOpen("Einstellungen");
        click("Profilbild wählen");
        // Captures the picker request so its result can be answered below as if the user had
        // chosen a photo.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A 600×400 bitmap filled with one colour; any pixel of the scaled result must keep that
        // colour.
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = Uri.parse("content://media/photo.png");
        // Registers the PNG bytes under the content URI so the app can read the chosen image
        // through its content resolver.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        until("Profilbild gespeichert.");
        click("Zurück");
        until(() -> shownPicture() != null);
        // The 600-pixel-wide photo is expected back at a width of 256.
        assertEquals(256, shownPicture().getWidth());
        assertEquals(Color.rgb(200, 120, 40), shownPicture().getPixel(5, 5));
    }

    /**
     * Returns the bitmap of the first image view that holds a bitmap drawable, or null when none
     * does yet, so the wait above keeps polling.
     */
    private Bitmap shownPicture() {
        for (View view : views()) {
            if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            }
        }
        return null;
    }

    @Test
    public void emailAndPasswordChange() throws Exception {
        signInAndOpen("Einstellungen");
        // An address without an at sign is refused before the valid one is sent.
        type("E-Mail-Adresse", "anna.neu");
        click("E-Mail ändern");
        until("Bitte eine gültige E-Mail-Adresse eingeben.");
        type("E-Mail-Adresse", "anna.neu@example.com");
        click("E-Mail ändern");
        until("Bitte die neue Adresse über den Link in der E-Mail bestätigen.");
        // The token stored before the password change; a successful change must replace it.
        String token = preferences().getString("auth_token", "");
        type("Aktuelles Passwort", "falsch");
        type("Neues Passwort", "sommer28");
        click("Passwort ändern");
        until("Das aktuelle Passwort ist falsch.");
        type("Aktuelles Passwort", "sommer27");
        click("Passwort ändern");
        until("Passwort geändert.");
        assertNotEquals(token, preferences().getString("auth_token", ""));
        start();
        // After restarting, the home screen still opens, so the replaced token is expected to be
        // stored and accepted.
        until("Urlaubsjahr");
    }

    @Test
    public void notificationsSwitchOffAndOn() throws Exception {
        signInAndOpen("Einstellungen");
        // Finds the notifications checkbox by its label; get() fails the test if it is missing.
        CheckBox box = (CheckBox) views().stream()
                .filter(view -> view instanceof CheckBox && ((CheckBox) view).getText().equals("Benachrichtigungen"))
                .findFirst().get();
        // Unchecking is expected to store false and leave no alarm scheduled; checking again
        // schedules exactly one.
        box.performClick();
        assertFalse(preferences().getBoolean("notifications_enabled", true));
        assertTrue(shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        box.performClick();
        assertEquals(1, shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void revokingThisDeviceSignsOut() throws Exception {
        signInAndOpen("Einstellungen");
        // The device list marks the current device; revoking it is expected to return to the
        // sign-in screen and drop the stored token.
        until("– dieses Gerät");
        click("Abmelden");
        until("Mit Code anmelden");
        assertFalse(preferences().contains("auth_token"));
    }

    @Test
    public void appUpdateOffersTheNewerVersion() throws Exception {
        signInAndOpen("Einstellungen");
        click("Nach Update suchen");
        until("Version 1.1 ist verfügbar.\nBerufsschultage im Antrag sichtbar.");
        click("Herunterladen");
        // The download button is expected to open the package URL in a view intent.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://leave-service.example/vacation-app.apk", download.getDataString());
    }
}
