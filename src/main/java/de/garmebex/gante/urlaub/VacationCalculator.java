/*
 * Counts and steps through business days in Hesse, where a business day is a weekday that is not a
 * listed public holiday. Holidays are built per year from fixed dates and from offsets to Easter
 * Sunday, which the computus works out. countBusinessDays, nextBusinessDay and
 * endDateForBusinessDays all rest on isBusinessDay and its holiday lookup.
 */
package de.garmebex.gante.urlaub;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.util.LinkedHashMap;
import java.util.Map;

public final class VacationCalculator {
    private VacationCalculator() { }

    public static int countBusinessDays(LocalDate start, LocalDate end) {
        // Null bounds or an end before the start give 0; equal dates count one day if that day is
        // a business day.
        if (start == null || end == null || end.isBefore(start)) return 0;
        int days = 0;
        for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
            if (isBusinessDay(date)) days++;
        }
        return days;
    }

    public static boolean isBusinessDay(LocalDate date) {
        DayOfWeek day = date.getDayOfWeek();
        return day != DayOfWeek.SATURDAY && day != DayOfWeek.SUNDAY && holidayName(date) == null;
    }

    public static String holidayName(LocalDate date) {
        // Builds the whole holiday map for the date's year on each call and returns the holiday
        // name or null.
        return holidaysHesse(date.getYear()).get(date);
    }

    /** Returns the public holidays in Hesse for the given year. */
    public static Map<LocalDate, String> holidaysHesse(int year) {
        Map<LocalDate, String> holidays = new LinkedHashMap<>();
        LocalDate easter = easterSunday(year);
        holidays.put(LocalDate.of(year, Month.JANUARY, 1), "Neujahr");
        holidays.put(easter.minusDays(2), "Karfreitag");
        holidays.put(easter.plusDays(1), "Ostermontag");
        holidays.put(LocalDate.of(year, Month.MAY, 1), "Tag der Arbeit");
        holidays.put(easter.plusDays(39), "Christi Himmelfahrt");
        holidays.put(easter.plusDays(50), "Pfingstmontag");
        holidays.put(easter.plusDays(60), "Fronleichnam");
        holidays.put(LocalDate.of(year, Month.OCTOBER, 3), "Tag der Deutschen Einheit");
        holidays.put(LocalDate.of(year, Month.DECEMBER, 25), "1. Weihnachtstag");
        holidays.put(LocalDate.of(year, Month.DECEMBER, 26), "2. Weihnachtstag");
        return holidays;
    }

    // Gregorian computus for the date of Easter Sunday.
    private static LocalDate easterSunday(int year) {
        int a = year % 19;
        int b = year / 100;
        int c = year % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        // The sum h + l − 7m + 114 encodes both month and day: a sum of 120 gives month 3 (120 /
        // 31) and day 28 (120 % 31 + 1).
        int month = (h + l - 7 * m + 114) / 31;
        int day = ((h + l - 7 * m + 114) % 31) + 1;
        return LocalDate.of(year, month, day);
    }

    public static LocalDate nextBusinessDay(LocalDate date) {
        LocalDate result = date;
        while (!isBusinessDay(result)) result = result.plusDays(1);
        return result;
    }

    public static LocalDate endDateForBusinessDays(LocalDate start, int requestedDays) {
        // A null start or fewer than one requested day returns start unchanged.
        if (start == null || requestedDays < 1) return start;
        // The first business day on or after start counts as day one, so three days from a
        // holiday-free Friday end on Tuesday, skipping the weekend.
        LocalDate end = nextBusinessDay(start);
        int counted = 1;
        while (counted < requestedDays) {
            end = end.plusDays(1);
            if (isBusinessDay(end)) counted++;
        }
        return end;
    }
}
