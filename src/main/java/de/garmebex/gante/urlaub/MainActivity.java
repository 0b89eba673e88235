/*
 * Runs the vacation app's interface in one activity, rebuilding the content view in code for each
 * screen: sign-in, home with the balance and own requests, the request form, the team calendar,
 * representation requests and settings. Most server calls go through VacationApi with a callback
 * made by then, which moves back to the UI thread and writes errors into the status line of
 * whichever screen is showing. The screen helper replaces the heading and status fields on each
 * rebuild, so callbacks that arrive late write into the current screen. Cross-screen state lives
 * in fields: the account loaded on home, the request picked for an attachment, and PDF bytes
 * waiting for a save location. System pickers report back through onActivityResult, keyed by the
 * request codes.
 */
package de.garmebex.gante.urlaub;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The app's only activity: sign-in, home with the own requests, the request form, team calendar,
 * representations and settings, each a screen built in code.
 */
public class MainActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a saved
     * PDF, a picked attachment and a picked avatar apart.
     */
    private static final int PICK_ATTACHMENT = 1;
    private static final int SAVE_PDF = 2;
    private static final int PICK_AVATAR = 3;
    /**
     * Text class with the password variation, so typed characters are masked.
     */
    private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private SharedPreferences preferences;
    /**
     * Random UUID created on first launch and kept in preferences, so this install keeps one id
     * across restarts; sent to the API configuration and with calendar claims.
     */
    private String deviceId;
    /**
     * Set when home's fetchAccount returns; the form, settings, request list, balance preview and
     * PDF export all read it, so those paths require home to have loaded it first.
     */
    private VacationApi.AccountData account;
    /**
     * Both point at views of the screen currently shown; screen replaces them on every rebuild.
     */
    private TextView heading;
    private TextView status;
    /**
     * Avatar view of the settings screen, kept so the avatar pick result can reload the picture
     * into it.
     */
    private ImageView avatarView;
    /**
     * Request whose Anhang button was tapped last; onActivityResult uploads the picked file to
     * this request.
     */
    private RequestRecord selected;
    /**
     * Bytes of the PDF built on the last PDF tap, held until the user picks where to save them.
     */
    private byte[] pdf;
    /**
     * Working days of the form's current range, recomputed by refreshRequestForm and sent with the
     * submitted request.
     */
    private double formDays;

    /**
     * Immutable snapshot of one request as used by the lists, the form and the PDF export; the
     * form builds one for submission, with status, source and counts set locally.
     */
    static final class RequestRecord {
        final String id;
        final String employeeName;
        final LocalDate start;
        final LocalDate end;
        final double days;
        final String representative;
        final String note;
        final String status;
        final String requestType;
        final String dayPart;
        final String decisionNote;
        final String source;
        final String representativeClientId;
        final String representativeStatus;
        final int attachmentCount;
        final int historyCount;
        final List<LocalDate> schoolConflictDates;

        RequestRecord(
                String id,
                String employeeName,
                LocalDate start,
                LocalDate end,
                double days,
                String representative,
                String note,
                String status,
                String requestType,
                String dayPart,
                String decisionNote,
                String source,
                String representativeClientId,
                String representativeStatus,
                int attachmentCount,
                int historyCount,
                List<LocalDate> schoolConflictDates
        ) {
            this.id = id;
            this.employeeName = employeeName;
            this.start = start;
            this.end = end;
            this.days = days;
            this.representative = representative;
            this.note = note;
            this.status = status;
            this.requestType = requestType;
            this.dayPart = dayPart;
            this.decisionNote = decisionNote;
            this.source = source;
            this.representativeClientId = representativeClientId;
            this.representativeStatus = representativeStatus;
            this.attachmentCount = attachmentCount;
            this.historyCount = historyCount;
            this.schoolConflictDates = schoolConflictDates;
        }
    }

    /**
     * Creates the device id on first launch and configures the API with it before any other call.
     * Without a stored token it shows sign-in and stops; otherwise it restores the token,
     * registers the device, shows home and schedules notification sync.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("vacation_data", MODE_PRIVATE);
        deviceId = preferences.getString("device_id", "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", deviceId).apply();
        }
        VacationApi.configureDevice(deviceId, Build.MANUFACTURER + " " + Build.MODEL);
        String token = preferences.getString("auth_token", "");
        if (token.isEmpty()) {
            showSignIn();
            return;
        }
        VacationApi.setAuthToken(token);
        // Registration may hand back a new token, which replaces the stored one.
        VacationApi.registerDevice(then(value -> preferences.edit().putString("auth_token", value).apply()));
        showHome();
        NotificationSyncReceiver.schedule(this);
    }

    /**
     * Offers two ways in, username with password or a one-time code; both end in signedIn. Blank
     * input is reported in the status line without calling the server.
     */
    private void showSignIn() {
        LinearLayout column = screen("Anmelden");
        EditText username = field(column, "Benutzername", InputType.TYPE_CLASS_TEXT);
        EditText password = field(column, "Passwort", PASSWORD);
        button(column, "Anmelden", view -> {
            // The username is trimmed, but the password is checked and sent exactly as typed, so
            // spaces in it count.
            if (username.getText().toString().trim().isEmpty() || password.getText().length() == 0) {
                status.setText("Bitte Benutzername und Passwort eingeben.");
                return;
            }
            VacationApi.login(username.getText().toString().trim(), password.getText().toString(), then(this::signedIn));
        });
        EditText code = field(column, "Einmalcode", InputType.TYPE_CLASS_TEXT);
        button(column, "Mit Code anmelden", view -> {
            if (code.getText().toString().trim().isEmpty()) {
                status.setText("Bitte den Einmalcode eingeben.");
                return;
            }
            VacationApi.loginWithQrCode(code.getText().toString().trim(), then(this::signedIn));
        });
    }

    /**
     * Stores token, username and display name, then asks for the notification permission on API 33
     * and later, where it is a runtime permission, schedules sync and opens home. The home heading
     * reads the display name stored here.
     */
    private void signedIn(VacationApi.LoginData login) {
        preferences.edit()
                .putString("auth_token", login.token)
                .putString("username", login.username)
                .putString("display_name", login.displayName)
                .apply();
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        NotificationSyncReceiver.schedule(this);
        showHome();
    }

    /**
     * Only the token is removed; username and display name stay in preferences. Clearing the API
     * token and cancelling sync stop background work from using the old session.
     */
    private void signOut() {
        preferences.edit().remove("auth_token").apply();
        VacationApi.setAuthToken("");
        NotificationSyncReceiver.cancel(this);
        showSignIn();
    }

    /**
     * Builds home in two stages: navigation first, then, once fetchAccount returns, the balance
     * text, account actions, avatar and request list. The new-request and settings buttons and the
     * list wait for the account because they read its fields.
     */
    private void showHome() {
        LinearLayout column = screen(preferences.getString("display_name", ""));
        ImageView avatar = image(column);
        TextView balance = text(column, "Urlaubskonto wird geladen …");
        LinearLayout accountActions = row(column);
        LinearLayout navigation = row(column);
        button(navigation, "Teamkalender", view -> showTeam());
        button(navigation, "Vertretungen", view -> showRepresentations());
        button(column, "Abmelden", view -> signOut());
        // Container filled later by showRequests, placed below the sign-out button.
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        column.addView(list);
        VacationApi.fetchAccount(then(value -> {
            account = value;
            balance.setText("Urlaubsjahr " + value.balanceYear
                    + "\nAnspruch: " + value.entitlement + " Tage"
                    + "\nResturlaub Vorjahr: " + value.carryover
                    + (value.carryoverExpiresOn.isEmpty() ? "" : " (verfällt am " + value.carryoverExpiresOn + ")")
                    + "\nGenommen: " + value.used
                    + "\nBeantragt: " + RequestPdfExporter.formatDays(value.pending)
                    + "\nGenehmigt: " + RequestPdfExporter.formatDays(value.approved)
                    + "\nVerfügbar: " + RequestPdfExporter.formatDays(value.available));
            button(accountActions, "Neuer Antrag", view -> showForm(null));
            button(accountActions, "Einstellungen", view -> showSettings());
            loadAvatar(avatar);
            // Requests are fetched only after account is set, since showRequests sorts them by
            // account.appTrashRequestIds.
            VacationApi.fetchRequests(then(records -> showRequests(list, records)));
        }));
    }

    /**
     * showHome must run first: it rebuilds the screen and replaces status, so a message set
     * earlier would land on a discarded view.
     */
    private void home(String message) {
        showHome();
        status.setText(message);
    }

    /**
     * Clears the list, then shows requests that pass the visibility policy, putting those in the
     * account's app trash after the rest. The trash heading appears only when at least one visible
     * request is trashed.
     */
    private void showRequests(LinearLayout list, List<RequestRecord> records) {
        list.removeAllViews();
        text(list, "Meine Anträge").setTextSize(18);
        List<RequestRecord> trashed = new ArrayList<>();
        for (RequestRecord record : records) {
            if (!RequestVisibilityPolicy.shouldShowInApp(record.requestType, record.status)) continue;
            if (account.appTrashRequestIds.contains(record.id)) {
                trashed.add(record);
            } else {
                showRequest(list, record, false);
            }
        }
        if (!trashed.isEmpty()) text(list, "Papierkorb").setTextSize(18);
        for (RequestRecord record : trashed) showRequest(list, record, true);
    }

    /**
     * Renders one request as a text block plus two button rows. Lines for day part,
     * representative, decision note, attachments and vocational-school conflict dates appear only
     * when they have content. The PDF button appears only when the document policy allows it for
     * the request's type and status.
     */
    private void showRequest(LinearLayout list, RequestRecord record, boolean trashed) {
        String dayPart = DayPartPdfLabel.format(record.dayPart, record.days);
        List<String> schoolDays = new ArrayList<>();
        for (LocalDate date : record.schoolConflictDates) schoolDays.add(date.format(RequestPdfExporter.DATE));
        text(list, describe(record)
                + (dayPart.isEmpty() ? "" : " · " + dayPart)
                + (record.representative.isEmpty() ? "" : "\nVertretung: " + record.representative
                        + " (" + representativeStatus(record.representativeStatus) + ")")
                + (record.decisionNote.isEmpty() ? "" : "\nHinweis: " + record.decisionNote)
                + (record.attachmentCount == 0 ? "" : "\nAnhänge: " + record.attachmentCount)
                + (schoolDays.isEmpty() ? "" : "\nBerufsschule am " + String.join(", ", schoolDays)));
        LinearLayout actions = row(list);
        button(actions, "Bearbeiten", view -> showForm(record));
        button(actions, "Widerrufen", view -> VacationApi.cancelRequest(record.id, then(value -> home("Antrag widerrufen."))));
        // Toggles: a trashed request is restored, any other is trashed; home is rebuilt so the
        // list is sorted again.
        button(actions, trashed ? "Wiederherstellen" : "In den Papierkorb",
                view -> VacationApi.setAppTrashState(record.id, !trashed, then(ids -> showHome())));
        actions = row(list);
        button(actions, "Anhang", view -> {
            // Kept in a field because the picker result arrives later in onActivityResult, not in
            // this lambda.
            selected = record;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_ATTACHMENT);
        });
        button(actions, "Kalender", view -> addToCalendar(record));
        if (RequestDocumentPolicy.canCreatePdf(record.requestType, record.status)) {
            button(actions, "PDF", view -> {
                try {
                    // The PDF is built now and held in pdf; it is written only after the user
                    // picks a target in the save dialog.
                    pdf = RequestPdfExporter.create(this, record, account);
                } catch (Exception error) {
                    status.setText("Das PDF konnte nicht erstellt werden.");
                    return;
                }
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf")
                        .putExtra(Intent.EXTRA_TITLE, "Urlaubsantrag-" + record.start + ".pdf"), SAVE_PDF);
            });
        }
    }

    /**
     * Only the type sick is labelled Krankmeldung; every other type shows as Urlaub. The singular
     * Tag appears only for exactly 1 day, so 0.5 reads as Tage.
     */
    private static String describe(RequestRecord record) {
        return ("sick".equals(record.requestType) ? "Krankmeldung" : "Urlaub") + ": "
                + record.start.format(RequestPdfExporter.DATE) + " – " + record.end.format(RequestPdfExporter.DATE)
                + ", " + RequestPdfExporter.formatDays(record.days) + (record.days == 1 ? " Tag" : " Tage")
                + "\nStatus: " + record.status;
    }

    /**
     * Translates the representative's answer; any value not listed, such as none, reads as ohne
     * Anfrage.
     */
    private static String representativeStatus(String value) {
        switch (value) {
            case "accepted":
                return "angenommen";
            case "rejected":
                return "abgelehnt";
            case "pending":
                return "angefragt";
            default:
                return "ohne Anfrage";
        }
    }

    /**
     * Claims the request's calendar entry for this device on the server and stops with a message
     * if the claim fails or the entry is already confirmed. Otherwise it opens the calendar's
     * insert screen and then confirms the entry.
     */
    private void addToCalendar(RequestRecord record) {
        VacationApi.syncCalendarEntry(record.id, deviceId, "claim", then(sync -> {
            if (!sync.claimed) {
                status.setText("Dieser Antrag steht bereits im Kalender eines anderen Geräts.");
                return;
            }
            if (sync.isConfirmed()) {
                status.setText("Dieser Antrag steht bereits im Kalender.");
                return;
            }
            // The title is describe's text up to the first colon, so Urlaub or Krankmeldung.
            // All-day events take UTC midnights with an exclusive end, hence end plus one day:
            // Monday to Friday runs until midnight at the start of Saturday.
            startActivity(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, describe(record).split(":")[0])
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                            record.start.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                            record.end.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()));
            // Confirmation is sent as soon as the insert screen is started; startActivity gives no
            // result back here.
            VacationApi.syncCalendarEntry(record.id, deviceId, "confirm",
                    then(done -> status.setText("Im Kalender eingetragen.")));
        }));
    }

    /**
     * Cancelled picks and results without a URI are ignored. Any exception from reading, writing,
     * decoding or querying ends as one generic status message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            if (requestCode == SAVE_PDF) {
                // Writes the bytes built earlier by the PDF button to the chosen document.
                try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                    output.write(pdf);
                }
                status.setText("PDF gespeichert.");
            } else if (requestCode == PICK_ATTACHMENT) {
                // The last path segment is the fallback name when the provider returns no display
                // name.
                String name = uri.getLastPathSegment();
                try (Cursor cursor = getContentResolver().query(
                        uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                }
                String type = getContentResolver().getType(uri);
                // A provider that reports no MIME type gets the generic binary type.
                VacationApi.uploadAttachment(selected.id, name, type == null ? "application/octet-stream" : type,
                        read(uri), then(record -> home("Anhang hochgeladen.")));
            } else if (requestCode == PICK_AVATAR) {
                byte[] bytes = read(uri);
                Bitmap picked = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (picked == null) {
                    status.setText("Das Bild konnte nicht gelesen werden.");
                    return;
                }
                // Shrinks so the longer side is at most 256 pixels and never enlarges: 1024×768
                // gives scale 0.25 and 256×192, while 200×100 keeps scale 1. Math.max(1, …) keeps
                // a thin image from rounding to zero, so 4000×5 becomes 256×1.
                float scale = Math.min(1f, 256f / Math.max(picked.getWidth(), picked.getHeight()));
                Bitmap small = Bitmap.createScaledBitmap(picked, Math.max(1, Math.round(picked.getWidth() * scale)),
                        Math.max(1, Math.round(picked.getHeight() * scale)), true);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // PNG is lossless, so compress ignores the quality value; the result goes to the
                // server as a base64 data URI.
                small.compress(Bitmap.CompressFormat.PNG, 100, output);
                VacationApi.updateAvatar("data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP),
                        then(value -> {
                            account = value;
                            loadAvatar(avatarView);
                            status.setText("Profilbild gespeichert.");
                        }));
            }
        } catch (Exception error) {
            status.setText("Die Datei konnte nicht gelesen oder geschrieben werden.");
        }
    }

    /**
     * Reads the whole stream into memory in 8 KB chunks until read reports the end of the stream.
     */
    private byte[] read(Uri uri) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int count = input.read(buffer); count > 0; count = input.read(buffer)) output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Shows the view only after a picture arrives; the callback is written out instead of using
     * then so failures do not reach the status line.
     */
    private void loadAvatar(ImageView view) {
        VacationApi.fetchAvatar(account.avatarUrl, new VacationApi.Callback<Bitmap>() {
            @Override public void onSuccess(Bitmap value) {
                runOnUiThread(() -> {
                    view.setImageBitmap(value);
                    view.setVisibility(View.VISIBLE);
                });
            }
            // Without a picture the view stays hidden.
            @Override public void onError(String message) { }
        });
    }

    /**
     * Builds the form for a new request (editing null) or an existing one. State sits in
     * one-element arrays so click lambdas can change it: choice holds type and day part, dates
     * holds start and end. Each change runs refresh[0], which is assigned only after all views
     * exist, so lambdas read the array at click time. A new request starts and ends on the next
     * business day after today.
     */
    private void showForm(RequestRecord editing) {
        LinearLayout column = screen("");
        String[] choice = {editing == null ? "vacation" : editing.requestType, editing == null ? "full" : editing.dayPart};
        String[] representative = {editing == null ? "" : editing.representativeClientId};
        LocalDate first = VacationCalculator.nextBusinessDay(LocalDate.now().plusDays(1));
        LocalDate[] dates = {editing == null ? first : editing.start, editing == null ? first : editing.end};
        // True while a create or update call runs; refresh then disables submit and cancel.
        boolean[] sending = {false};
        Runnable[] refresh = new Runnable[1];
        LinearLayout types = row(column);
        Button vacation = button(types, "Urlaub", view -> choose(choice, 0, "vacation", refresh[0]));
        Button sick = button(types, "Krankmeldung", view -> choose(choice, 0, "sick", refresh[0]));
        LinearLayout range = row(column);
        Button start = button(range, "", view -> pickDate(dates, 0, refresh[0]));
        Button end = button(range, "", view -> pickDate(dates, 1, refresh[0]));
        TextView countLabel = text(column, "Oder das Ende aus der Zahl der Arbeitstage ab Beginn:");
        EditText count = field(column, "Arbeitstage", InputType.TYPE_CLASS_NUMBER);
        // Sets the end from a number of working days counted from the start; the pattern accepts 1
        // to 999, so zero, signs and longer numbers are rejected before parseInt.
        Button applyCount = button(column, "Ende setzen", view -> {
            String value = count.getText().toString().trim();
            if (!value.matches("[1-9][0-9]{0,2}")) {
                status.setText("Bitte die Zahl der Arbeitstage eingeben.");
                return;
            }
            dates[1] = VacationCalculator.endDateForBusinessDays(dates[0], Integer.parseInt(value));
            refresh[0].run();
        });
        LinearLayout dayParts = row(column);
        Button fullDay = button(dayParts, "Ganzer Tag", view -> choose(choice, 1, "full", refresh[0]));
        Button morning = button(dayParts, "Vormittag", view -> choose(choice, 1, "morning", refresh[0]));
        Button afternoon = button(dayParts, "Nachmittag", view -> choose(choice, 1, "afternoon", refresh[0]));
        TextView daysText = text(column, "");
        TextView holidaysText = text(column, "");
        TextView conflictsText = text(column, "");
        TextView schoolHolidaysText = text(column, "");
        Space space = new Space(this);
        column.addView(space, new LinearLayout.LayoutParams(1, dp(12)));
        LinearLayout representativeSection = new LinearLayout(this);
        representativeSection.setOrientation(LinearLayout.VERTICAL);
        column.addView(representativeSection);
        TextView representativeLabel = text(representativeSection, "");
        EditText representativeName = field(representativeSection, "Name der Vertretung", InputType.TYPE_CLASS_TEXT);
        representativeName.setText(editing == null ? "" : editing.representative);
        // Drops a representative chosen from the list, which unlocks free text entry and shows the
        // choices again.
        Button clearRepresentative = button(representativeSection, "Andere Vertretung", view -> {
            representative[0] = "";
            refresh[0].run();
        });
        LinearLayout representativeChoices = new LinearLayout(this);
        representativeChoices.setOrientation(LinearLayout.VERTICAL);
        representativeSection.addView(representativeChoices);
        // Each fetched representative becomes a button that stores its client id and fills in the
        // displayed name.
        VacationApi.fetchRepresentatives(then(values -> {
            for (VacationApi.RepresentativeData value : values) {
                button(representativeChoices, value.displayName, view -> {
                    representative[0] = value.clientId;
                    representativeName.setText(value.displayName);
                    refresh[0].run();
                });
            }
        }));
        TextView availableText = text(column, "");
        EditText note = field(column, "Notiz", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        note.setText(editing == null ? "" : editing.note);
        TextView requestState = text(column, "");
        LinearLayout actions = row(column);
        Button back = button(actions, "Abbrechen", view -> showHome());
        // Runs refresh first so formDays and the error text match the current input; a non-empty
        // status means a problem and stops the send. Sick notes carry no representative, and the
        // client id is sent only when a name remains.
        Button submit = button(actions, "", view -> {
            refresh[0].run();
            if (status.length() > 0) return;
            String name = "sick".equals(choice[0]) ? "" : representativeName.getText().toString().trim();
            RequestRecord record = new RequestRecord(editing == null ? "" : editing.id,
                    preferences.getString("display_name", ""), dates[0], dates[1], formDays, name,
                    note.getText().toString().trim(), "In Prüfung", choice[0], choice[1], "", "app",
                    name.isEmpty() ? "" : representative[0], "none", 0, 0, new ArrayList<>());
            // Blocks repeated taps until the error path resets it or success leaves the form.
            sending[0] = true;
            refresh[0].run();
            // Written out because on failure the form must also be unlocked and refreshed, not
            // just show the message; on success home replaces the form.
            VacationApi.Callback<RequestRecord> done = new VacationApi.Callback<RequestRecord>() {
                @Override public void onSuccess(RequestRecord value) { runOnUiThread(() -> home("Antrag gespeichert.")); }
                @Override public void onError(String message) {
                    runOnUiThread(() -> {
                        sending[0] = false;
                        refresh[0].run();
                        status.setText(message);
                    });
                }
            };
            if (editing == null) {
                // New requests also pass the current available balance from the account.
                VacationApi.createRequest(record, account.available, done);
            } else {
                VacationApi.updateRequest(record, done);
            }
        });
        // Lists team members absent in the chosen range; run on each refresh that finds no
        // problem.
        Runnable loadConflicts = () -> VacationApi.fetchConflicts(dates[0], dates[1], then(values -> {
            List<String> names = new ArrayList<>();
            for (VacationApi.ConflictData value : values) {
                names.add(value.employeeName + " (" + value.startDate.format(RequestPdfExporter.DATE) + " – "
                        + value.endDate.format(RequestPdfExporter.DATE) + ")");
            }
            conflictsText.setText(names.isEmpty() ? "Niemand aus dem Team ist gleichzeitig abwesend."
                    : "Gleichzeitig abwesend: " + String.join(", ", names));
        }));
        Runnable loadSchoolHolidays = () -> VacationApi.fetchSchoolHolidays(account.schoolState, then(values -> {
            List<String> names = new ArrayList<>();
            for (VacationApi.SchoolHoliday value : values) {
                // && binds before ||: a holiday counts if it contains the start date, or starts on
                // or between start and end. One that began before the start is matched only
                // through contains.
                if (value.contains(dates[0]) || !value.startDate.isBefore(dates[0]) && !value.startDate.isAfter(dates[1])) {
                    names.add(value.name + " (" + value.startDate.format(RequestPdfExporter.DATE) + " – "
                            + value.endDate.format(RequestPdfExporter.DATE) + ")");
                }
            }
            schoolHolidaysText.setText(names.isEmpty() ? "Keine Schulferien im Zeitraum."
                    : "Schulferien: " + String.join(", ", names));
        }));
        // Created last because it needs every view above; this first run fills in button labels,
        // marks and texts.
        refresh[0] = new RequestFormRefresh(this, choice, representative, vacation, sick, start, end,
                fullDay, morning, afternoon, sending, applyCount, clearRepresentative, dates, back, space, daysText,
                holidaysText, representativeSection, dayParts, conflictsText, schoolHolidaysText, heading,
                representativeChoices, representativeLabel, representativeName, countLabel, count, requestState,
                availableText, editing, submit, status, loadConflicts, loadSchoolHolidays);
        refresh[0].run();
    }

    /**
     * Stores a form choice, index 0 for type and 1 for day part, then refreshes.
     */
    private static void choose(String[] choice, int index, String value, Runnable refresh) {
        choice[index] = value;
        refresh.run();
    }

    /**
     * DatePickerDialog counts months from 0 while LocalDate counts from 1, hence the +1 and −1.
     */
    private void pickDate(LocalDate[] dates, int index, Runnable refresh) {
        LocalDate date = dates[index];
        new DatePickerDialog(this, (picker, year, month, day) -> {
            dates[index] = LocalDate.of(year, month + 1, day);
            refresh.run();
        }, date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth()).show();
    }

    /** The request form's refresh: brings every view of the form in line with its state. */
    static void refreshRequestForm(MainActivity activity, String[] choice, String[] representative,
            Button vacation, Button sick, Button start, Button end, Button fullDay, Button morning, Button afternoon,
            boolean[] sending, Button applyCount, Button clearRepresentative, LocalDate[] dates, Button back,
            Space representativeSpace, TextView daysText, TextView holidaysText, LinearLayout representativeSection,
            LinearLayout dayParts, TextView conflictsText, TextView schoolHolidaysText, TextView heading,
            LinearLayout representativeChoices, TextView representativeLabel, EditText representativeName,
            TextView countLabel, EditText count, TextView requestState, TextView availableText,
            RequestRecord editing, Button submit, TextView error, Runnable loadConflicts, Runnable loadSchoolHolidays) {
        boolean vacationType = "vacation".equals(choice[0]);
        boolean oneDay = dates[0].equals(dates[1]);
        // A day part only fits a single day, so a range forces full and the day-part row is
        // hidden.
        if (!oneDay) choice[1] = "full";
        boolean fullDays = "full".equals(choice[1]);
        heading.setText((vacationType ? "Urlaubsantrag" : "Krankmeldung") + (editing == null ? " stellen" : " bearbeiten"));
        mark(vacation, vacationType);
        mark(sick, !vacationType);
        mark(fullDay, fullDays);
        mark(morning, "morning".equals(choice[1]));
        mark(afternoon, "afternoon".equals(choice[1]));
        start.setText("Beginn: " + dates[0].format(RequestPdfExporter.DATE));
        end.setText("Ende: " + dates[1].format(RequestPdfExporter.DATE));
        dayParts.setVisibility(oneDay ? View.VISIBLE : View.GONE);
        // The working-day count entry shows only for full days, since a half day covers one day.
        countLabel.setVisibility(fullDays ? View.VISIBLE : View.GONE);
        count.setVisibility(fullDays ? View.VISIBLE : View.GONE);
        applyCount.setVisibility(fullDays ? View.VISIBLE : View.GONE);
        int businessDays = VacationCalculator.countBusinessDays(dates[0], dates[1]);
        // One working day with a half-day choice counts as 0.5, e.g. a morning on a weekday;
        // otherwise the business day count stands.
        activity.formDays = businessDays == 1 && !fullDays ? 0.5 : businessDays;
        daysText.setText("Arbeitstage: " + RequestPdfExporter.formatDays(activity.formDays));
        List<String> holidays = new ArrayList<>();
        // Checks each date from start to end inclusive; an end before the start gives no
        // iterations and no holidays.
        for (LocalDate date = dates[0]; !date.isAfter(dates[1]); date = date.plusDays(1)) {
            String name = VacationCalculator.holidayName(date);
            if (name != null) holidays.add(name + " (" + date.format(RequestPdfExporter.DATE) + ")");
        }
        holidaysText.setText(holidays.isEmpty() ? "Keine Feiertage im Zeitraum." : "Feiertage: " + String.join(", ", holidays));
        // Representative section, spacing and balance preview apply only to vacation.
        int forVacation = vacationType ? View.VISIBLE : View.GONE;
        representativeSpace.setVisibility(forVacation);
        representativeSection.setVisibility(forVacation);
        availableText.setVisibility(forVacation);
        // A non-empty client id means a pick from the list: free text is locked, the list hides
        // and the reset button shows.
        boolean picked = !representative[0].isEmpty();
        representativeLabel.setText(picked ? "Vertretung (aus der Liste gewählt)" : "Vertretung (eintragen oder wählen)");
        representativeName.setEnabled(!picked);
        clearRepresentative.setVisibility(picked ? View.VISIBLE : View.GONE);
        representativeChoices.setVisibility(picked ? View.GONE : View.VISIBLE);
        // When editing a vacation request its old days are given back before the new ones are
        // subtracted: available 10, old request 3, new range 5 gives 8.
        double returned = editing != null && "vacation".equals(editing.requestType) ? editing.days : 0;
        availableText.setText("Danach verfügbar: "
                + RequestPdfExporter.formatDays(activity.account.available + returned - activity.formDays) + " Tage");
        requestState.setVisibility(editing == null ? View.GONE : View.VISIBLE);
        requestState.setText(editing == null ? "" : "Bisher: " + describe(editing));
        // Only two problems block sending: an end before the start, and a range without working
        // days.
        String problem = dates[1].isBefore(dates[0]) ? "Das Ende liegt vor dem Beginn."
                : activity.formDays == 0 ? "Der Zeitraum enthält keinen Arbeitstag." : "";
        error.setText(problem);
        submit.setText(editing == null ? "Antrag senden" : "Änderungen speichern");
        submit.setEnabled(!sending[0] && problem.isEmpty());
        back.setEnabled(!sending[0]);
        // Conflicts and school holidays load only for a valid range, and again on each such
        // refresh.
        if (!problem.isEmpty()) return;
        conflictsText.setText("Abwesenheiten im Team werden geprüft …");
        loadConflicts.run();
        loadSchoolHolidays.run();
    }

    /**
     * Shows the chosen option through selection state, a filled background and white text; others
     * get the light background and dark text.
     */
    private static void mark(Button button, boolean chosen) {
        button.setSelected(chosen);
        button.setBackgroundColor(chosen ? Color.rgb(2, 74, 173) : Color.rgb(222, 228, 238));
        button.setTextColor(chosen ? Color.WHITE : Color.rgb(23, 23, 23));
    }

    /**
     * Read-only list of team requests, with a note when there are none.
     */
    private void showTeam() {
        LinearLayout column = screen("Teamkalender");
        button(column, "Zurück", view -> showHome());
        VacationApi.fetchTeamRequests(then(records -> {
            for (RequestRecord record : records) text(column, record.employeeName + "\n" + describe(record));
            if (records.isEmpty()) text(column, "Keine Abwesenheiten im Team.");
        }));
    }

    /**
     * Lists requests where this user is asked to represent, each with accept and reject buttons.
     */
    private void showRepresentations() {
        LinearLayout column = screen("Vertretungsanfragen");
        button(column, "Zurück", view -> showHome());
        VacationApi.fetchRepresentationRequests(then(records -> {
            for (RequestRecord record : records) {
                text(column, record.employeeName + "\n" + describe(record)
                        + "\nMeine Antwort: " + representativeStatus(record.representativeStatus));
                LinearLayout actions = row(column);
                button(actions, "Annehmen", view -> respond(record, true));
                button(actions, "Ablehnen", view -> respond(record, false));
            }
            if (records.isEmpty()) text(column, "Keine Vertretungsanfragen.");
        }));
    }

    /**
     * Rebuilds the list before setting the message, so it lands on the new screen's status line.
     */
    private void respond(RequestRecord record, boolean accepted) {
        VacationApi.respondToRepresentation(record.id, accepted, then(value -> {
            showRepresentations();
            status.setText(accepted ? "Vertretung angenommen." : "Vertretung abgelehnt.");
        }));
    }

    /**
     * Builds settings in sections that each save on their own: balance, vocational school, avatar,
     * email, password, notifications, devices and app update. Fields start from the account loaded
     * by home.
     */
    private void showSettings() {
        LinearLayout column = screen("Einstellungen");
        button(column, "Zurück", view -> showHome());

        text(column, "Urlaubskonto").setTextSize(18);
        EditText[] balance = {
            setting(column, "Anspruch (Tage)", String.valueOf(account.entitlement), InputType.TYPE_CLASS_NUMBER),
            setting(column, "Resturlaub Vorjahr (Tage)", String.valueOf(account.carryover), InputType.TYPE_CLASS_NUMBER),
            setting(column, "Genommen (Tage)", String.valueOf(account.used), InputType.TYPE_CLASS_NUMBER)
        };
        // Each of the three values must be a whole number of one to three digits; the first bad
        // field stops the save.
        button(column, "Urlaubskonto speichern", view -> {
            int[] values = new int[3];
            for (int index = 0; index < 3; index++) {
                String value = balance[index].getText().toString().trim();
                if (!value.matches("[0-9]{1,3}")) {
                    status.setText("Bitte ganze Zahlen eingeben.");
                    return;
                }
                values[index] = Integer.parseInt(value);
            }
            VacationApi.updateAccount(values[0], values[1], values[2], then(value -> {
                account = value;
                status.setText("Urlaubskonto gespeichert.");
            }));
        });

        text(column, "Berufsschule").setTextSize(18);
        CheckBox school = check(column, "Berufsschulkalender verwenden", account.schoolCalendarEnabled);
        EditText state = setting(column, "Bundesland (z. B. HE)", account.schoolState, InputType.TYPE_CLASS_TEXT);
        EditText weekly = setting(column, "Wöchentliche Schultage (z. B. MONDAY, TUESDAY)",
                String.join(", ", account.schoolWeeklyDays), InputType.TYPE_CLASS_TEXT);
        EditText biweekly = setting(column, "Schultage alle zwei Wochen",
                String.join(", ", account.schoolBiweeklyDays), InputType.TYPE_CLASS_TEXT);
        EditText parity = setting(column, "Wochen (EVEN oder ODD)", account.schoolBiweeklyParity, InputType.TYPE_CLASS_TEXT);
        List<String> byDay = new ArrayList<>();
        for (Map.Entry<String, String> entry : account.schoolBiweeklyParityByDay.entrySet()) {
            byDay.add(entry.getKey() + "=" + entry.getValue());
        }
        EditText parityByDay = setting(column, "Wochen je Tag (z. B. THURSDAY=ODD)", String.join(", ", byDay),
                InputType.TYPE_CLASS_TEXT);
        EditText anchor = setting(column, "Bezugsdatum (JJJJ-MM-TT)", account.schoolBiweeklyAnchor, InputType.TYPE_CLASS_TEXT);
        // Per-day parities are typed as DAY=PARITY pairs separated by commas; words upper-cases
        // them and only entries with exactly one = are kept, so thursday=odd becomes THURSDAY
        // mapped to ODD.
        button(column, "Berufsschule speichern", view -> {
            Map<String, String> parities = new HashMap<>();
            for (String entry : words(parityByDay)) {
                String[] parts = entry.split("=");
                if (parts.length == 2) parities.put(parts[0].trim(), parts[1].trim());
            }
            // State and parity are trimmed and upper-cased like the day lists.
            VacationApi.updateSchoolSettings(school.isChecked(), state.getText().toString().trim().toUpperCase(Locale.ROOT),
                    words(weekly), words(biweekly), parity.getText().toString().trim().toUpperCase(Locale.ROOT), parities,
                    anchor.getText().toString().trim(), then(value -> {
                        account = value;
                        status.setText("Berufsschule gespeichert.");
                    }));
        });

        text(column, "Profilbild").setTextSize(18);
        avatarView = image(column);
        loadAvatar(avatarView);
        // The picked image is scaled and uploaded in onActivityResult under PICK_AVATAR.
        button(column, "Profilbild wählen", view -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_AVATAR));

        text(column, "E-Mail" + (account.pendingEmail.isEmpty() ? "" : " (unbestätigt: " + account.pendingEmail + ")"))
                .setTextSize(18);
        EditText email = setting(column, "E-Mail-Adresse", account.email,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        button(column, "E-Mail ändern", view -> VacationApi.updateEmail(email.getText().toString().trim(),
                then(value -> status.setText(value.message))));

        text(column, "Passwort").setTextSize(18);
        EditText current = field(column, "Aktuelles Passwort", PASSWORD);
        EditText next = field(column, "Neues Passwort", PASSWORD);
        button(column, "Passwort ändern", view -> {
            if (current.getText().length() == 0 || next.getText().length() == 0) {
                status.setText("Bitte beide Passwörter eingeben.");
                return;
            }
            // A password change returns a new token, which replaces the stored one.
            VacationApi.updatePassword(current.getText().toString(), next.getText().toString(), then(token -> {
                preferences.edit().putString("auth_token", token).apply();
                status.setText("Passwort geändert.");
            }));
        });

        // Defaults to on; toggling stores the choice and starts or cancels the sync schedule at
        // once.
        CheckBox notifications = check(column, "Benachrichtigungen", preferences.getBoolean("notifications_enabled", true));
        notifications.setOnCheckedChangeListener((box, enabled) -> {
            preferences.edit().putBoolean("notifications_enabled", enabled).apply();
            if (enabled) {
                NotificationSyncReceiver.schedule(this);
            } else {
                NotificationSyncReceiver.cancel(this);
            }
        });

        text(column, "Geräte").setTextSize(18);
        LinearLayout devices = new LinearLayout(this);
        devices.setOrientation(LinearLayout.VERTICAL);
        column.addView(devices);
        showDevices(devices);

        text(column, "App-Update").setTextSize(18);
        // Result area added below the button and emptied before each check.
        LinearLayout update = new LinearLayout(this);
        update.setOrientation(LinearLayout.VERTICAL);
        // Compares the server's version code with the installed one; if the package info cannot be
        // read the installed code counts as 0, so any positive server code is offered. Equal or
        // lower codes mean up to date.
        button(column, "Nach Update suchen", view -> VacationApi.fetchAppUpdate(then(value -> {
            update.removeAllViews();
            long installed;
            try {
                installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException error) {
                installed = 0;
            }
            if (value.versionCode <= installed) {
                text(update, "Die App ist auf dem neuesten Stand.");
                return;
            }
            text(update, "Version " + value.versionName + " ist verfügbar.\n" + value.releaseNotes);
            button(update, "Herunterladen",
                    download -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value.downloadUrl))));
        })));
        column.addView(update);
    }

    /**
     * Lists the account's devices, each with a revoke button. Revoking this device signs out;
     * revoking another reloads the list.
     */
    private void showDevices(LinearLayout list) {
        VacationApi.fetchDevices(then(values -> {
            list.removeAllViews();
            for (VacationApi.DeviceData device : values) {
                text(list, device.name + " (" + device.type + ")" + (device.current ? " – dieses Gerät" : "")
                        + "\nZuletzt aktiv: " + device.lastSeenAt);
                button(list, "Abmelden", view -> VacationApi.revokeDevice(device.id, then(current -> {
                    if (current) {
                        signOut();
                    } else {
                        showDevices(list);
                    }
                })));
            }
        }));
    }

    /**
     * Splits a comma-separated field into trimmed, upper-cased words and drops empty ones: monday,
     * , tuesday gives MONDAY and TUESDAY.
     */
    private static List<String> words(EditText field) {
        List<String> result = new ArrayList<>();
        for (String word : field.getText().toString().split(",")) {
            if (!word.trim().isEmpty()) result.add(word.trim().toUpperCase(Locale.ROOT));
        }
        return result;
    }

    /**
     * Adapts a consumer to a VacationApi callback: success runs the consumer on the UI thread, and
     * errors go to the current status line, also on the UI thread.
     */
    private <T> VacationApi.Callback<T> then(Consumer<T> success) {
        return new VacationApi.Callback<T>() {
            @Override public void onSuccess(T value) { runOnUiThread(() -> success.accept(value)); }
            @Override public void onError(String message) { runOnUiThread(() -> status.setText(message)); }
        };
    }

    /**
     * Replaces the whole content view with a scrolling column of banner, heading and status line.
     * It resets heading and status, so views of earlier screens stop receiving updates.
     */
    private LinearLayout screen(String title) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(16), dp(16), dp(16));
        column.addView(new BrandBannerView(this, 12));
        heading = text(column, title);
        heading.setTextSize(22);
        status = text(column, "");
        status.setTextColor(Color.rgb(2, 74, 173));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.WHITE);
        scroll.addView(column);
        setContentView(scroll);
        return column;
    }

    /**
     * Horizontal, the default LinearLayout orientation, so buttons added to it sit side by side.
     */
    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this);
        parent.addView(row);
        return row;
    }

    private TextView text(LinearLayout parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(16);
        view.setTextColor(Color.rgb(23, 23, 23));
        view.setPadding(0, dp(4), 0, dp(4));
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    private EditText field(LinearLayout parent, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        parent.addView(field);
        return field;
    }

    /**
     * Labelled input: a small caption above, the same text as hint, filled with the current value.
     */
    private EditText setting(LinearLayout parent, String label, String value, int inputType) {
        text(parent, label).setTextSize(13);
        EditText field = field(parent, label, inputType);
        field.setText(value);
        return field;
    }

    private CheckBox check(LinearLayout parent, String label, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(checked);
        parent.addView(box);
        return box;
    }

    /**
     * Fixed 96 dp square, hidden until loadAvatar shows a picture.
     */
    private ImageView image(LinearLayout parent) {
        ImageView view = new ImageView(this);
        view.setVisibility(View.GONE);
        parent.addView(view, new LinearLayout.LayoutParams(dp(96), dp(96)));
        return view;
    }

    /**
     * Converts dp to pixels with the screen density: 16 dp at density 2 gives 32 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
