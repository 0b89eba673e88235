/*
 * Base class for UI tests that drive MainActivity the way a person would: find visible views, tap
 * buttons by label, fill fields by hint, and idle the main looper so posted work runs. Before each
 * test it starts a LeaveServiceStub and points vacation.baseUrl at it, and after each test it
 * stops the stub. The call and drain helpers bridge between the app's worker-thread callbacks and
 * the blocking test thread.
 */
package de.garmebex.gante.urlaub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.garmebex.gante.urlaub.stubs.HttpPatchSupport;
import de.garmebex.gante.urlaub.stubs.LeaveServiceStub;

import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a user does: taps, types, idles the main looper, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected LeaveServiceStub stub;
    protected MainActivity activity;

    /**
     * Runs before each test, so every test gets a fresh stub and therefore fresh server data.
     */
    @Before
    public void startStandIn() throws Exception {
        HttpPatchSupport.enable();
        String url = System.getProperty("vacation.baseUrl");
        // Once the first test has set the property, later tests read that port back and start
        // their stub on the same port. With no property set, 0 is passed and the port that port()
        // then reports is published.
        stub = new LeaveServiceStub(url == null ? 0 : URI.create(url).getPort());
        System.setProperty("vacation.baseUrl", "http://localhost:" + stub.port());
    }

    @After
    public void stopStandIn() {
        stub.stop();
    }

    /**
     * setup() takes the activity through creation to resumed. Calling this again builds a new
     * activity that loads its data anew.
     */
    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /**
     * Waits for the year label, which appears only once sign-in has succeeded and the home screen
     * is shown.
     */
    protected void signIn(String username, String password) throws Exception {
        start();
        type("Benutzername", username);
        type("Passwort", password);
        click("Anmelden");
        until("Urlaubsjahr");
    }

    /** Signs in and taps a home button that appears once the account is loaded. */
    protected void signInAndOpen(String label) throws Exception {
        signIn("anna", "sommer27");
        until(() -> !buttons(label).isEmpty());
        click(label);
    }

    protected SharedPreferences preferences() {
        return activity.getSharedPreferences("vacation_data", Context.MODE_PRIVATE);
    }

    /**
     * Breadth-first walk from the decor view. A view that is not shown is skipped together with
     * its whole subtree, because its children are never queued. This order decides which match
     * counts as the first one for click() and type().
     */
    protected List<View> views() {
        List<View> found = new ArrayList<>();
        List<View> open = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        while (!open.isEmpty()) {
            View view = open.remove(0);
            if (!view.isShown()) continue;
            found.add(view);
            for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
                open.add(((ViewGroup) view).getChildAt(index));
            }
        }
        return found;
    }

    protected String screen() {
        StringBuilder text = new StringBuilder();
        // Buttons and EditTexts are TextViews too, so their text is included. Each view adds one
        // line, which is why tests can match several consecutive lines joined with newlines.
        for (View view : views()) if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        return text.toString();
    }

    protected List<Button> buttons(String label) {
        List<Button> found = new ArrayList<>();
        for (View view : views()) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) found.add((Button) view);
        }
        return found;
    }

    protected void click(String label) {
        // On failure the message lists the current screen text, which shows what was visible
        // instead of the wanted button.
        assertTrue(label + " in\n" + screen(), !buttons(label).isEmpty());
        // Only the first button in traversal order is tapped. Idling afterwards runs any work the
        // click posted to the main thread.
        buttons(label).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The hint must match exactly, and String.valueOf turns a missing hint into the text "null".
     * No idle follows, so listeners take effect on the next looper run.
     */
    protected void type(String hint, String value) {
        for (View view : views()) {
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
                ((EditText) view).setText(value);
                return;
            }
        }
        throw new AssertionError("no field " + hint);
    }

    /** Taps the date button whose text starts with the label and picks the date in the dialog. */
    protected void pick(String label, LocalDate date) {
        // Every visible button whose text starts with the label is clicked, not only the first.
        // The dialog used is whichever one opened last.
        for (View view : views()) {
            if (view instanceof Button && ((Button) view).getText().toString().startsWith(label)) view.performClick();
        }
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so the 1–12 month is lowered by one.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void until(String text) throws InterruptedException {
        until(() -> screen().contains(text));
    }

    protected void until(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep between checks, about five seconds plus the
        // time spent idling. The final assert shows the screen text if the condition never became
        // true.
        for (int round = 0; round < 500 && !condition.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(screen(), condition.getAsBoolean());
    }

    /** Runs a VacationApi call to its end on the worker thread and gives its value. */
    @SuppressWarnings("unchecked")
    protected static <T> T call(Consumer<VacationApi.Callback<T>> api) throws InterruptedException {
        // The queue carries the result from the worker-thread callback to the blocked test thread.
        // An error message arrives as an AssertionError and is rethrown here. If nothing arrives
        // within 10 seconds, poll gives null and that null is returned.
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        api.accept(new VacationApi.Callback<T>() {
            @Override public void onSuccess(T value) { result.add(value); }
            @Override public void onError(String message) { result.add(new AssertionError(message)); }
        });
        Object value = result.poll(10, TimeUnit.SECONDS);
        if (value instanceof AssertionError) throw (AssertionError) value;
        return (T) value;
    }

    /** Waits until the worker thread has run every call queued so far and their callbacks ran. */
    protected void drain() throws InterruptedException {
        // This first idle flushes main-thread work, so that calls it starts are already queued
        // before the marker call below.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The marker call can only finish after the calls queued before it. An error from it
            // is ignored, because only reaching its end matters.
            call(VacationApi::fetchAppUpdate);
        } catch (AssertionError ignored) {
            // Only the wait matters here.
        }
        // This idle runs the callbacks that the earlier calls posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Files a request as the form does, straight through VacationApi. */
    protected MainActivity.RequestRecord file(String type, String start, String end, double days) throws Exception {
        // Creates a pending, full-day request for the signed-in account's display name and returns
        // the stored record that the server gives back. It does not go through the UI, so an
        // activity started afterwards must load the list to show it.
        return call(callback -> VacationApi.createRequest(new MainActivity.RequestRecord("", "Anna Maria Schmidt",
                LocalDate.parse(start), LocalDate.parse(end), days, "", "", "In Prüfung", type, "full", "", "app", "",
                "none", 0, 0, new ArrayList<>()), 31, callback));
    }
}
