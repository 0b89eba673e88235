/*
 * Unit tests of the pure rules, with no activity or server: the holiday calendar, counting working
 * days and projecting an end date from them, which requests are listed or get a PDF, half-day
 * labels, and splitting names for the form.
 */
package de.garmebex.gante.urlaub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.junit.Test;

public class RulesTest {
    @Test
    public void hesseHolidaysFollowEasterOfTheirYear() {
        Map<LocalDate, String> holidays2027 = VacationCalculator.holidaysHesse(2027);
        // Ten holidays in total; the movable ones are checked in two years to show that they
        // follow each year's Easter date.
        assertEquals(10, holidays2027.size());
        assertEquals("Karfreitag", holidays2027.get(LocalDate.of(2027, 3, 26)));
        assertEquals("Pfingstmontag", holidays2027.get(LocalDate.of(2027, 5, 17)));
        assertEquals("Fronleichnam", holidays2027.get(LocalDate.of(2027, 5, 27)));
        Map<LocalDate, String> holidays2024 = VacationCalculator.holidaysHesse(2024);
        assertEquals("Ostermontag", holidays2024.get(LocalDate.of(2024, 4, 1)));
        assertEquals("Christi Himmelfahrt", holidays2024.get(LocalDate.of(2024, 5, 9)));
    }

    @Test
    public void businessDaysLeaveOutWeekendsAndHolidays() {
        // Thursday to Wednesday across Good Friday, the weekend and Easter Monday.
        assertEquals(3, VacationCalculator.countBusinessDays(LocalDate.of(2027, 3, 25), LocalDate.of(2027, 3, 31)));
        // A reversed range counts as 0, not as a negative number.
        assertEquals(0, VacationCalculator.countBusinessDays(LocalDate.of(2027, 3, 31), LocalDate.of(2027, 3, 25)));
        // From a Saturday the count starts on Monday.
        assertEquals(LocalDate.of(2027, 3, 24), VacationCalculator.endDateForBusinessDays(LocalDate.of(2027, 3, 20), 3));
        // Two working days from a Thursday: Thursday, then past Good Friday, the weekend and
        // Easter Monday, to Tuesday.
        assertEquals(LocalDate.of(2027, 3, 30), VacationCalculator.endDateForBusinessDays(LocalDate.of(2027, 3, 25), 2));
        // Zero working days gives back the start date itself.
        assertEquals(LocalDate.of(2027, 3, 25), VacationCalculator.endDateForBusinessDays(LocalDate.of(2027, 3, 25), 0));
    }

    @Test
    public void requestPoliciesDecideListPdfAndRepresentative() {
        // A revoked vacation is hidden from the list, but a revoked sick note stays. Only a
        // pending vacation can produce a PDF.
        assertFalse(RequestVisibilityPolicy.shouldShowInApp("vacation", "Widerrufen"));
        assertTrue(RequestVisibilityPolicy.shouldShowInApp("sick", "Widerrufen"));
        assertTrue(RequestVisibilityPolicy.shouldShowInApp("vacation", "In Prüfung"));
        assertTrue(RequestDocumentPolicy.canCreatePdf("vacation", "In Prüfung"));
        assertFalse(RequestDocumentPolicy.canCreatePdf("sick", "In Prüfung"));
        assertFalse(RequestDocumentPolicy.canCreatePdf("vacation", "Genehmigt"));
        assertTrue(RepresentativePdfPolicy.includesSection("Bernd Keller"));
        // A name that is blank or null leaves the representative section out.
        assertFalse(RepresentativePdfPolicy.includesSection("  "));
        assertFalse(RepresentativePdfPolicy.includesSection(null));
    }

    @Test
    public void dayPartLabelsNameHalfDays() {
        // A named half of the day wins regardless of the day count. full with 0.5 gives a generic
        // half-day label, and a null part gives an empty label.
        assertEquals("Vormittag", DayPartPdfLabel.format("morning", 1));
        assertEquals("Nachmittag", DayPartPdfLabel.format("afternoon", 0.5));
        assertEquals("Halber Tag", DayPartPdfLabel.format("full", 0.5));
        assertEquals("", DayPartPdfLabel.format(null, 2));
    }

    @Test
    public void personNameSplitsAtTheLastSpace() {
        // Splitting at the last space keeps middle names together with the first names.
        assertArrayEquals(new String[] {"Anna Maria", "Schmidt"}, PersonName.splitForForm("Anna Maria Schmidt"));
        assertArrayEquals(new String[] {"", "Schmidt"}, PersonName.splitForForm("Schmidt"));
        assertArrayEquals(new String[] {"", ""}, PersonName.splitForForm(null));
        assertArrayEquals(new String[] {"", ""}, PersonName.splitForForm("   "));
    }
}
