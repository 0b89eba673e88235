/*
 * Renders a vacation request and the account balances into a single-page PDF form and returns its
 * bytes. create draws everything onto one page canvas at fixed coordinates, using a few helpers
 * that share one Paint. The helpers reset the Paint's color, size and typeface before each use.
 * Balance rows are positioned from the page bottom and converted, while all other elements use
 * top-down canvas coordinates.
 */
package de.garmebex.gante.urlaub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class RequestPdfExporter {
    private static final int TEXT = Color.rgb(23, 23, 23);
    /**
     * Two-digit day and month and a four-digit year separated by dots, used for every date on the
     * form.
     */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMANY);

    private RequestPdfExporter() {}

    static byte[] create(Context context, MainActivity.RequestRecord request, VacationApi.AccountData account)
        throws Exception {
        PdfDocument document = new PdfDocument();
        // One page of 596 by 841 points, numbered 1; all coordinates below assume this size.
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(596, 841, 1).create());
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap banner = BitmapFactory.decodeResource(
            context.getResources(),
            R.drawable.garmebex_gante_pdf_banner_original);
        if (banner != null) {
            float width = 596f;
            // The banner spans the full page width and keeps its aspect ratio, so a 1192×240
            // bitmap is drawn 596×120 at the top; a resource that fails to decode leaves the top
            // blank.
            float height = banner.getHeight() * width / banner.getWidth();
            canvas.drawBitmap(banner, null, new RectF(0, 0, width, height), paint);
        }

        drawCentered(canvas, paint, "Urlaubsantrag", 298, 151, 24, TEXT, false);
        line(canvas, paint, 239, 156, 356);
        draw(canvas, paint, "Datum:", 437, 167, 10, TEXT, false);
        line(canvas, paint, 480, 170, 548);
        // The form date is the day the PDF is made, not a date taken from the request.
        draw(canvas, paint, LocalDate.now().format(DATE), 482, 167, 10, TEXT, true);

        // Element 1 of the split goes under Name and element 0 under Vorname.
        String[] names = PersonName.splitForForm(request.employeeName);
        field(canvas, paint, "Name:", names[1], 93, 209, 131, 352);
        field(canvas, paint, "Vorname:", names[0], 93, 255, 143, 352);

        draw(canvas, paint, "Ich beantrage Urlaub vom", 94, 299, 11, TEXT, false);
        line(canvas, paint, 219, 302, 281);
        draw(canvas, paint, request.start.format(DATE), 221, 299, 10, TEXT, true);
        draw(canvas, paint, "(erster Tag) bis", 285, 299, 11, TEXT, false);
        line(canvas, paint, 367, 302, 429);
        draw(canvas, paint, request.end.format(DATE), 369, 299, 10, TEXT, true);
        draw(canvas, paint, "(letzter Tag).", 434, 299, 11, TEXT, false);

        // Granted days count both used and approved days.
        double granted = account.used + account.approved;
        // The y arguments are measured from the page bottom; balanceRow flips them.
        balanceRow(canvas, paint, "Etwaiger Resturlaub aus Vorjahr:", formatDays(account.carryover), "Tag(e)", 493, 262);
        balanceRow(canvas, paint, "Urlaubsanspruch im laufenden Jahr:", formatDays(account.entitlement), "Tage", 449, 277);
        balanceRow(canvas, paint, "Im laufenden Jahr gewährter Urlaub:", formatDays(granted), "Tag(e)", 405, 284);
        balanceRow(canvas, paint, "Jetzt beantragter Urlaub:", formatDays(request.days), "Tag(e)", 361, 229);
        // Baseline 481 equals the flipped y of the requested-days row (841 − 361 + 1), so the
        // day-part label, empty for full days, sits on that row at x 300.
        draw(canvas, paint, DayPartPdfLabel.format(request.dayPart, request.days), 300, 481, 10, TEXT, true);
        balanceRow(canvas, paint, "Voraussichtlicher Resturlaub:", formatDays(account.available), "Tag(e)", 317, 247);

        drawSchoolConflict(canvas, paint, request.schoolConflictDates);

        // The representative line here and its signature field below are drawn only when the
        // policy accepts the name; trim never sees null because the policy rejects it.
        if (RepresentativePdfPolicy.includesSection(request.representative)) {
            draw(canvas, paint, "Meine Vertretung während des Urlaubs übernimmt Frau/Herr", 96, 592, 11, TEXT, true);
            line(canvas, paint, 432, 595, 544);
            draw(canvas, paint, request.representative.trim(), 438, 592, 10, TEXT, true);
        }

        line(canvas, paint, 99, 667, 282);
        draw(canvas, paint, "Datum/Unterschrift Arbeitnehmer(in)", 99, 683, 10, TEXT, false);
        if (RepresentativePdfPolicy.includesSection(request.representative)) {
            line(canvas, paint, 374, 641, 544);
            draw(canvas, paint, "Unterschrift Vertreter", 374, 657, 10, TEXT, false);
        }
        draw(canvas, paint, "Urlaub genehmigt:", 99, 705, 10, TEXT, false);
        line(canvas, paint, 99, 761, 317);
        draw(canvas, paint, "Ort/Datum/Unterschrift(en) Vorgesetzte(r)", 99, 777, 10, TEXT, false);

        // The page must be finished before writeTo, and close comes after writing because it
        // releases the document.
        document.finishPage(page);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        document.writeTo(output);
        document.close();
        return output.toByteArray();
    }

    private static void drawSchoolConflict(Canvas canvas, Paint paint, List<LocalDate> dates) {
        if (dates == null || dates.isEmpty()) return;
        List<String> formatted = new ArrayList<>();
        for (LocalDate date : dates) formatted.add(date.format(DATE));
        // At most four dates are listed; six conflict dates print the first four plus " und 2
        // weitere".
        int visible = Math.min(4, formatted.size());
        String overflow = formatted.size() > visible
            ? " und " + (formatted.size() - visible) + " weitere"
            : "";
        // The note is centered on x 298 near the bottom edge at 7 pt.
        drawCentered(
            canvas,
            paint,
            "Hinweis: Berufsschulüberschneidung am "
                + String.join(", ", formatted.subList(0, visible))
                + overflow
                + ".",
            298,
            826,
            7,
            TEXT,
            false);
    }

    /**
     * The underline starts at lineX, 3 pt below the baseline, and the bold value is inset 5 pt
     * from its start.
     */
    private static void field(Canvas canvas, Paint paint, String label, String value, float labelX, float y, float lineX, float lineEndX) {
        draw(canvas, paint, label, labelX, y, 11, TEXT, false);
        line(canvas, paint, lineX, y + 3, lineEndX);
        draw(canvas, paint, value, lineX + 5, y, 11, TEXT, true);
    }

    private static void balanceRow(Canvas canvas, Paint paint, String label, String value, String suffix, float y, float valueX) {
        // Converts a bottom-up y to canvas space: y 493 becomes 841 − 493 + 1 = 349.
        float pdfY = (841f - y) + 1f;
        draw(canvas, paint, label, 95, pdfY, 11, TEXT, false);
        // Each value sits on a 28 pt underline starting at valueX, inset by 9 pt, with the unit
        // label 32 pt to the right of valueX.
        line(canvas, paint, valueX, pdfY + 3, valueX + 28);
        draw(canvas, paint, value, valueX + 9, pdfY, 10, TEXT, true);
        draw(canvas, paint, suffix, valueX + 32, pdfY, 11, TEXT, false);
    }

    static String formatDays(double value) {
        // Whole numbers print without decimals (12.0 gives "12"); others get one decimal with a
        // German comma (2.5 gives "2,5").
        return value == Math.rint(value) ? String.valueOf((int) value) : String.format(Locale.GERMANY, "%.1f", value);
    }

    private static void line(Canvas canvas, Paint paint, float x1, float y, float x2) {
        // Sets color and stroke on the shared Paint each time, since text drawing changes its
        // color.
        paint.setColor(TEXT);
        paint.setStrokeWidth(0.7f);
        canvas.drawLine(x1, y, x2, y, paint);
    }

    private static void draw(Canvas canvas, Paint paint, String text, float x, float y, float size, int color, boolean bold) {
        configure(paint, size, color, bold);
        canvas.drawText(text, x, y, paint);
    }

    private static void drawCentered(Canvas canvas, Paint paint, String text, float center, float y, float size, int color, boolean bold) {
        configure(paint, size, color, bold);
        // Starts the text half its measured width left of center; measuring after configure uses
        // the right size and weight.
        canvas.drawText(text, center - paint.measureText(text) / 2f, y, paint);
    }

    private static void configure(Paint paint, float size, int color, boolean bold) {
        paint.setColor(color);
        paint.setTextSize(size);
        // Every text draw rewrites all three settings, so no earlier call's size or weight carries
        // over.
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL));
    }
}
