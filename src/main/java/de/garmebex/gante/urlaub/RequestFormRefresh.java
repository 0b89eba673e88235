/*
 * Holds the request form's widgets and state holders and, each time it runs, hands all of them to
 * MainActivity.refreshRequestForm so the form can be redrawn from the current state. The arrays
 * and runnables are kept by reference and nothing is copied, so values that other code writes into
 * choice, representative, sending or dates between runs are what the next refresh sees. The
 * instance has no logic of its own: it is a closure object that can be posted or called again
 * whenever the form must update.
 */
package de.garmebex.gante.urlaub;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.time.LocalDate;

/**
 * Every field is public and final, so the set of references is fixed for the life of the form;
 * only the contents of the arrays change.
 */
public final class RequestFormRefresh implements Runnable {
    public final MainActivity activity;
    /**
     * An array rather than a String, so that code sharing this same array can change the current
     * choice and the next run() sees the change.
     */
    public final String[] choice;
    public final String[] representative;
    public final Button vacation;
    public final Button sick;
    public final Button start;
    public final Button end;
    public final Button fullDay;
    public final Button morning;
    public final Button afternoon;
    /**
     * A shared flag held in an array so that other code can set it while a submission is in flight
     * and each refresh reads its current value.
     */
    public final boolean[] sending;
    public final Button applyCount;
    public final Button clearRepresentative;
    /**
     * Shared with whatever sets the start and end dates; the refresh reads the entries that are
     * present at the time it runs.
     */
    public final LocalDate[] dates;
    public final Button back;
    public final Space representativeSpace;
    public final TextView daysText;
    public final TextView holidaysText;
    public final LinearLayout representativeSection;
    public final LinearLayout dayParts;
    public final TextView conflictsText;
    public final TextView schoolHolidaysText;
    public final TextView heading;
    public final LinearLayout representativeChoices;
    public final TextView representativeLabel;
    public final EditText representativeName;
    public final TextView countLabel;
    public final EditText count;
    public final TextView requestState;
    public final TextView availableText;
    /**
     * Passed through unchanged, so the refresh gets the same request record each time; it decides
     * how the form treats an edit as opposed to a new request.
     */
    public final MainActivity.RequestRecord editing;
    public final Button submit;
    public final TextView error;
    /**
     * These two runnables are passed on rather than called here, so refreshRequestForm decides
     * whether conflicts and school holidays are reloaded.
     */
    public final Runnable loadConflicts;
    public final Runnable loadSchoolHolidays;

    /**
     * The parameters are in exactly the order refreshRequestForm takes them, and run() relies on
     * that order. Adding or moving a widget means changing this constructor, the field list and
     * the call in run() together.
     */
    public RequestFormRefresh(MainActivity activity, String[] choice, String[] representative, Button vacation, Button sick, Button start, Button end, Button fullDay, Button morning, Button afternoon, boolean[] sending, Button applyCount, Button clearRepresentative, LocalDate[] dates, Button back, Space representativeSpace, TextView daysText, TextView holidaysText, LinearLayout representativeSection, LinearLayout dayParts, TextView conflictsText, TextView schoolHolidaysText, TextView heading, LinearLayout representativeChoices, TextView representativeLabel, EditText representativeName, TextView countLabel, EditText count, TextView requestState, TextView availableText, MainActivity.RequestRecord editing, Button submit, TextView error, Runnable loadConflicts, Runnable loadSchoolHolidays) {
        this.activity = activity;
        this.choice = choice;
        this.representative = representative;
        this.vacation = vacation;
        this.sick = sick;
        this.start = start;
        this.end = end;
        this.fullDay = fullDay;
        this.morning = morning;
        this.afternoon = afternoon;
        this.sending = sending;
        this.applyCount = applyCount;
        this.clearRepresentative = clearRepresentative;
        this.dates = dates;
        this.back = back;
        this.representativeSpace = representativeSpace;
        this.daysText = daysText;
        this.holidaysText = holidaysText;
        this.representativeSection = representativeSection;
        this.dayParts = dayParts;
        this.conflictsText = conflictsText;
        this.schoolHolidaysText = schoolHolidaysText;
        this.heading = heading;
        this.representativeChoices = representativeChoices;
        this.representativeLabel = representativeLabel;
        this.representativeName = representativeName;
        this.countLabel = countLabel;
        this.count = count;
        this.requestState = requestState;
        this.availableText = availableText;
        this.editing = editing;
        this.submit = submit;
        this.error = error;
        this.loadConflicts = loadConflicts;
        this.loadSchoolHolidays = loadSchoolHolidays;
    }

    @Override
    public final void run() {
        // Each run makes one static call with every stored reference, so running it twice redraws
        // twice from whatever state is current at that moment.
        MainActivity.refreshRequestForm(this.activity, this.choice, this.representative, this.vacation, this.sick, this.start, this.end, this.fullDay, this.morning, this.afternoon, this.sending, this.applyCount, this.clearRepresentative, this.dates, this.back, this.representativeSpace, this.daysText, this.holidaysText, this.representativeSection, this.dayParts, this.conflictsText, this.schoolHolidaysText, this.heading, this.representativeChoices, this.representativeLabel, this.representativeName, this.countLabel, this.count, this.requestState, this.availableText, this.editing, this.submit, this.error, this.loadConflicts, this.loadSchoolHolidays);
    }
}
