/*
 * End-to-end tests of the request form: working days and holidays, conflicting absences, school
 * holidays, picking a representative, half days, editing, and refusing a range whose end comes
 * before its start.
 */
package de.garmebex.gante.urlaub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;

public class FormTest extends AppTestBase {
    @Test
    public void vacationAcrossWeekendAndHolidaysIsFiledWithItsWorkingDays() throws Exception {
        signInAndOpen("Neuer Antrag");
        pick("Beginn", LocalDate.of(2027, 3, 25));
        pick("Ende", LocalDate.of(2027, 3, 31));
        // From a Thursday to the following Wednesday is 7 days. Taking out Saturday, Sunday, Good
        // Friday and Easter Monday leaves 3, and holidays are listed right away because they are
        // computed locally.
        assertTrue(screen().contains("Arbeitstage: 3"));
        assertTrue(screen().contains("Feiertage: Karfreitag (26.03.2027), Ostermontag (29.03.2027)"));
        // Overlapping absences and school holidays come from the server, so the test waits for
        // them instead of asserting at once.
        until("Gleichzeitig abwesend: Bernd Keller (22.03.2027 – 26.03.2027)");
        until("Schulferien: Osterferien (29.03.2027 – 09.04.2027)");
        click("Bernd Keller");
        assertTrue(screen().contains("Vertretung (aus der Liste gewählt)"));
        click("Antrag senden");
        until("Urlaub: 25.03.2027 – 31.03.2027, 3 Tage\nStatus: In Prüfung\nVertretung: Bernd Keller (angefragt)");
        // The newest event the stub recorded must be addressed to the chosen representative's
        // identifier.
        JSONObject event = stub.events.get(stub.events.size() - 1);
        assertEquals("bernd-keller", event.getString("recipient"));
    }

    @Test
    public void halfDayCountsHalf() throws Exception {
        signInAndOpen("Neuer Antrag");
        pick("Beginn", LocalDate.of(2027, 4, 13));
        pick("Ende", LocalDate.of(2027, 4, 13));
        click("Krankmeldung");
        // A sick note offers no representative buttons.
        assertTrue(buttons("Bernd Keller").isEmpty());
        click("Vormittag");
        // Half a day shows a decimal comma, as German number formatting uses.
        assertTrue(screen().contains("Arbeitstage: 0,5"));
        click("Antrag senden");
        until("Krankmeldung: 13.04.2027 – 13.04.2027, 0,5 Tage\nStatus: In Prüfung · Vormittag");
    }

    @Test
    public void editMovesTheEndByWorkingDays() throws Exception {
        signIn("anna", "sommer27");
        file("vacation", "2027-05-03", "2027-05-05", 3);
        start();
        until("Urlaub: 03.05.2027 – 05.05.2027, 3 Tage");
        click("Bearbeiten");
        assertTrue(screen().contains("Urlaubsantrag bearbeiten"));
        type("Arbeitstage", "5");
        // Five working days counted from a Monday skip the holiday on that Thursday, so the fifth
        // one falls on the next Monday.
        click("Ende setzen");
        assertTrue(screen().contains("Ende: 10.05.2027"));
        click("Änderungen speichern");
        until("Urlaub: 03.05.2027 – 10.05.2027, 5 Tage");
    }

    @Test
    public void reversedRangeIsRefusedAndDaysFollowTheDates() throws Exception {
        signInAndOpen("Neuer Antrag");
        pick("Beginn", LocalDate.of(2027, 3, 25));
        pick("Ende", LocalDate.of(2027, 3, 24));
        assertTrue(screen().contains("Das Ende liegt vor dem Beginn."));
        // performClick runs the listener even on a disabled button, so the check below shows that
        // the handler itself files nothing.
        assertFalse(buttons("Antrag senden").get(0).isEnabled());
        buttons("Antrag senden").get(0).performClick();
        drain();
        assertTrue(call(VacationApi::fetchRequests).isEmpty());
        pick("Ende", LocalDate.of(2027, 3, 27));
        // From Thursday to Saturday only Thursday counts, since Good Friday is a holiday and
        // Saturday is a weekend day.
        assertTrue(screen().contains("Arbeitstage: 1"));
        assertFalse(screen().contains("Das Ende liegt vor dem Beginn."));
        type("Arbeitstage", "");
        click("Ende setzen");
        assertTrue(screen().contains("Bitte die Zahl der Arbeitstage eingeben."));
    }
}
