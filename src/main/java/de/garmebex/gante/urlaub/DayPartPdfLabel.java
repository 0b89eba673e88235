/*
 * Turns a day part into its German PDF label; a bare 0.5 day becomes a half-day label, anything
 * else empty.
 */
package de.garmebex.gante.urlaub;

final class DayPartPdfLabel {
    private DayPartPdfLabel() { }

    static String format(String dayPart, double days) {
        if ("morning".equals(dayPart)) return "Vormittag";
        if ("afternoon".equals(dayPart)) return "Nachmittag";
        return days == 0.5 ? "Halber Tag" : "";
    }
}
