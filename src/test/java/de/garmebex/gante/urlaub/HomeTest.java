/*
 * Home-screen tests: balance figures, trash and restore, revoking, saving a PDF through the
 * document picker, uploading an attachment, and adding an entry to the calendar. Each test files
 * two requests through the API and then starts a new activity, so that the home screen loads both
 * of them.
 */
package de.garmebex.gante.urlaub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class HomeTest extends AppTestBase {
    private static final String VACATION = "Urlaub: 03.05.2027 – 05.05.2027, 3 Tage";

    /**
     * The requests are filed after sign-in and a new activity is started afterwards. The first
     * activity loaded its list before these requests existed.
     */
    private void signInWithRequests() throws Exception {
        signIn("anna", "sommer27");
        file("vacation", "2027-05-03", "2027-05-05", 3);
        file("sick", "2027-02-01", "2027-02-02", 2);
        start();
        until(VACATION);
    }

    @Test
    public void balanceAndRequestsShownAndTrashAndCancelWork() throws Exception {
        signInWithRequests();
        assertTrue(screen().contains("Anna Maria Schmidt"));
        // Only the vacation's 3 days count as requested; the 2 sick days appear in neither figure.
        assertTrue(screen().contains("Beantragt: 3\nGenehmigt: 0\nVerfügbar: 28"));
        click("In den Papierkorb");
        // (?s) lets the dot match across lines, so the test checks that the vacation line comes
        // directly after the trash heading.
        until(() -> screen().matches("(?s).*Papierkorb\n" + VACATION + ".*"));
        click("Wiederherstellen");
        until(() -> screen().contains(VACATION) && buttons("Wiederherstellen").isEmpty());
        // The first Revoke button belongs to the vacation, which disappears once revoked. The
        // second belongs to the sick note, which stays on the list with its new status.
        click("Widerrufen");
        until(() -> screen().contains("Krankmeldung") && !screen().contains(VACATION));
        click("Widerrufen");
        until("Krankmeldung: 01.02.2027 – 02.02.2027, 2 Tage\nStatus: Widerrufen");
    }

    @Test
    public void pdfOfPendingVacationIsSavedWhereTheUserPicks() throws Exception {
        signInWithRequests();
        // Only the pending vacation offers a PDF; the sick note gets no button.
        assertEquals(1, buttons("PDF").size());
        click("PDF");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        Uri target = Uri.parse("content://documents/urlaubsantrag.pdf");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The write to the picked Uri is registered to land in memory, so the test can read back
        // what the app saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(target));
        until("PDF gespeichert.");
        // The saved bytes are decoded as a bitmap, and its size and a pixel near the top-left
        // corner are checked.
        Bitmap page = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
        assertEquals(596, page.getWidth());
        assertEquals(841, page.getHeight());
        assertEquals(Color.rgb(2, 74, 173), page.getPixel(10, 10));
    }

    @Test
    public void attachmentIsUploadedToTheRequest() throws Exception {
        signInWithRequests();
        click("Anhang");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Uri file = Uri.parse("content://documents/attest.txt");
        shadowOf(activity.getContentResolver())
                .registerInputStream(file, new ByteArrayInputStream("Attest".getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        // The counter appears only after the upload's callback has come back.
        until("Anhänge: 1");
    }

    @Test
    public void calendarEntryIsClaimedForThisDeviceOnly() throws Exception {
        signInWithRequests();
        click("Kalender");
        until("Im Kalender eingetragen.");
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The event's begin time must equal the exact value in milliseconds expected for the
        // vacation.
        assertEquals(1809302400000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The second fetched record is claimed under another device identifier straight through
        // the API. After that, tapping the second Calendar button in the app must be refused.
        MainActivity.RequestRecord sick = call(VacationApi::fetchRequests).get(1);
        AppTestBase.<VacationApi.CalendarSyncData>call(
                callback -> VacationApi.syncCalendarEntry(sick.id, "another-device", "claim", callback));
        buttons("Kalender").get(1).performClick();
        until("Dieser Antrag steht bereits im Kalender eines anderen Geräts.");
    }
}
