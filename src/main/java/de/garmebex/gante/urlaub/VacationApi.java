/*
 * Wraps an HTTP leave-management backend that speaks JSON, for the Android app. Each public static
 * method queues one task on a single worker thread. The task builds a JSON body, sends it through
 * request, turns the reply into one of the final-field holder types or a
 * MainActivity.RequestRecord, and reports through a Callback. Because the worker is one thread,
 * tasks run one at a time in the order they were queued. A token stored by a queued login is
 * therefore in place before any call queued after it reads authToken. The token, device id and
 * device name are static volatile state shared by every call, and callbacks run on the worker
 * thread rather than the caller's.
 */
package de.garmebex.gante.urlaub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class VacationApi {
    /**
     * Every request, the avatar fetch and the fallback update download address are built by
     * appending a path to this base, so paths passed in must start with "/". The system property
     * vacation.baseUrl replaces it, so runs and tests reach the stand-in on this machine.
     */
    private static final String BASE_URL = System.getProperty("vacation.baseUrl", "https://leave-service.example");
    /**
     * Fixed value sent as the clientId query parameter by fetchRequests and as clientId in
     * createRequest's body, whichever account is logged in.
     */
    private static final String CLIENT_ID = "sample-employee";
    /**
     * One worker thread runs tasks in the order they were queued. This order is what lets a token
     * stored by parseLogin, updatePassword or registerDevice reach every request queued after it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Empty means request sends no Authorization header at all. The field is volatile because
     * setAuthToken can be called from the caller's thread while the worker reads it.
     */
    private static volatile String authToken = "";
    /**
     * Stays empty until configureDevice runs. The login, QR login, password and register bodies
     * send whatever this holds at the moment the task runs, not when it was queued.
     */
    private static volatile String deviceId = "";
    /**
     * Holds this default whenever configureDevice receives a null or blank name, so the device
     * bodies never carry an empty name.
     */
    private static volatile String deviceName = "Android-Gerät";

    /**
     * Each queued task calls onSuccess, or calls onError with readableError's text when any step
     * throws. Both run on the worker thread. The catch also encloses the onSuccess call, so an
     * exception thrown inside onSuccess is reported to onError of the same callback.
     */
    interface Callback<T> {
        void onSuccess(T value);

        void onError(String message);
    }

    /**
     * Built only by parseAccount, which fills in a default for every absent key. The three balance
     * figures sent by updateAccount are whole numbers, while pending, approved and available are
     * read as doubles.
     */
    static final class AccountData {
        final int entitlement;
        final int carryover;
        final int used;
        final double pending;
        final double approved;
        final double available;
        final String avatarUrl;
        /**
         * Request ids after parseStringList has run: trimmed, with blanks and repeats removed.
         * setAppTrashState receives the same kind of list.
         */
        final List<String> appTrashRequestIds;
        final boolean schoolCalendarEnabled;
        final String schoolState;
        final List<String> schoolWeeklyDays;
        final List<String> schoolBiweeklyDays;
        final String schoolBiweeklyParity;
        /**
         * Keys as the server sent them, values trimmed and non-empty. The map is empty when the
         * key is absent.
         */
        final Map<String, String> schoolBiweeklyParityByDay;
        final String schoolBiweeklyAnchor;
        /**
         * Falls back to the device's current year when the server omits it.
         */
        final int balanceYear;
        /**
         * Empty string both when the key is missing and when the server sends JSON null.
         */
        final String carryoverExpiresOn;
        final String email;
        final String pendingEmail;

        AccountData(
                int entitlement,
                int carryover,
                int used,
                double pending,
                double approved,
                double available,
                String avatarUrl,
                List<String> appTrashRequestIds,
                boolean schoolCalendarEnabled,
                String schoolState,
                List<String> schoolWeeklyDays,
                List<String> schoolBiweeklyDays,
                String schoolBiweeklyParity,
                Map<String, String> schoolBiweeklyParityByDay,
                String schoolBiweeklyAnchor,
                int balanceYear,
                String carryoverExpiresOn,
                String email,
                String pendingEmail
        ) {
            this.entitlement = entitlement;
            this.carryover = carryover;
            this.used = used;
            this.pending = pending;
            this.approved = approved;
            this.available = available;
            this.avatarUrl = avatarUrl;
            this.appTrashRequestIds = appTrashRequestIds;
            this.schoolCalendarEnabled = schoolCalendarEnabled;
            this.schoolState = schoolState;
            this.schoolWeeklyDays = schoolWeeklyDays;
            this.schoolBiweeklyDays = schoolBiweeklyDays;
            this.schoolBiweeklyParity = schoolBiweeklyParity;
            this.schoolBiweeklyParityByDay = schoolBiweeklyParityByDay;
            this.schoolBiweeklyAnchor = schoolBiweeklyAnchor;
            this.balanceYear = balanceYear;
            this.carryoverExpiresOn = carryoverExpiresOn;
            this.email = email;
            this.pendingEmail = pendingEmail;
        }
    }

    /**
     * Built only after parseLogin has accepted the employee role and already installed the token
     * as authToken.
     */
    static final class LoginData {
        final String token;
        final String username;
        final String displayName;
        final String avatarUrl;
        final String email;
        final String pendingEmail;

        LoginData(String token, String username, String displayName, String avatarUrl, String email, String pendingEmail) {
            this.token = token;
            this.username = username;
            this.displayName = displayName;
            this.avatarUrl = avatarUrl;
            this.email = email;
            this.pendingEmail = pendingEmail;
        }
    }

    static final class AppUpdateData {
        final int versionCode;
        final String versionName;
        final String downloadUrl;
        final String releaseNotes;

        AppUpdateData(int versionCode, String versionName, String downloadUrl, String releaseNotes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.downloadUrl = downloadUrl;
            this.releaseNotes = releaseNotes;
        }
    }

    /**
     * A named holiday range parsed from ISO dates by fetchSchoolHolidays. Both ends belong to the
     * range.
     */
    static final class SchoolHoliday {
        final String id;
        final String name;
        final LocalDate startDate;
        final LocalDate endDate;

        SchoolHoliday(String id, String name, LocalDate startDate, LocalDate endDate) {
            this.id = id;
            this.name = name;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        /**
         * Inclusive at both ends. A holiday whose start and end fall on the same day contains
         * exactly that one day, and a date one day after the end is outside.
         */
        boolean contains(LocalDate date) {
            return !date.isBefore(startDate) && !date.isAfter(endDate);
        }
    }

    /**
     * Reply of syncCalendarEntry. claimed defaults to false and status to "available" when the
     * server leaves them out.
     */
    static final class CalendarSyncData {
        final boolean claimed;
        final String status;

        CalendarSyncData(boolean claimed, String status) {
            this.claimed = claimed;
            this.status = status;
        }

        /**
         * Only the exact status string "confirmed" counts. The "available" default and any other
         * value are treated as not confirmed.
         */
        boolean isConfirmed() {
            return "confirmed".equals(status);
        }
    }

    /**
     * One row of fetchDevices. current is the server's flag and defaults to false.
     */
    static final class DeviceData {
        final String id;
        final String name;
        final String type;
        final String lastSeenAt;
        final boolean current;

        DeviceData(String id, String name, String type, String lastSeenAt, boolean current) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.lastSeenAt = lastSeenAt;
            this.current = current;
        }
    }

    static final class RepresentativeData {
        final String clientId;
        final String displayName;

        RepresentativeData(String clientId, String displayName) {
            this.clientId = clientId;
            this.displayName = displayName;
        }
    }

    /**
     * Another employee's overlapping absence as returned by fetchConflicts. Every field is
     * required in the reply.
     */
    static final class ConflictData {
        final String employeeName;
        final LocalDate startDate;
        final LocalDate endDate;

        ConflictData(String employeeName, LocalDate startDate, LocalDate endDate) {
            this.employeeName = employeeName;
            this.startDate = startDate;
            this.endDate = endDate;
        }
    }

    /**
     * One entry from fetchNotifications. Only id is required, the other fields fall back to
     * defaults.
     */
    static final class NotificationEvent {
        final String id;
        final String title;
        final String message;
        final String createdAt;

        NotificationEvent(String id, String title, String message, String createdAt) {
            this.id = id;
            this.title = title;
            this.message = message;
            this.createdAt = createdAt;
        }
    }

    /**
     * Reply of updateEmail. message carries the server's text, or a fixed confirmation when it
     * sends none.
     */
    static final class EmailUpdateData {
        final String email;
        final String pendingEmail;
        final String message;

        EmailUpdateData(String email, String pendingEmail, String message) {
            this.email = email;
            this.pendingEmail = pendingEmail;
            this.message = message;
        }
    }

    /**
     * Passing null clears the token. Any request after that goes out with no Authorization header.
     * Trimming keeps stray whitespace out of the header value.
     */
    static void setAuthToken(String token) {
        authToken = token == null ? "" : token.trim();
    }

    /**
     * Only updates the shared fields. Callers need it before login, QR login or registerDevice,
     * otherwise those bodies carry an empty deviceId.
     */
    static void configureDevice(String id, String name) {
        deviceId = id == null ? "" : id.trim();
        deviceName = name == null || name.trim().isEmpty() ? "Android-Gerät" : name.trim();
    }

    /**
     * Sends the credentials in the JSON body. request leaves out the Authorization header only for
     * the exact path /api/login, so an old token is never attached here.
     */
    static void login(String username, String password, Callback<LoginData> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request(
                        "POST",
                        "/api/login",
                        new JSONObject()
                                .put("username", username)
                                .put("password", password)
                                .put("deviceId", deviceId)
                                .put("deviceName", deviceName)
                                .put("deviceType", "android")
                );
                // If parseLogin rejects the role or finds no token it throws. The catch then
                // reports the error and authToken keeps its previous value.
                callback.onSuccess(parseLogin(response));
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * Same flow as login but with a one-time code. /api/qr-login is not the path request exempts,
     * so a token already stored is sent along with this call.
     */
    static void loginWithQrCode(String code, Callback<LoginData> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request(
                        "POST",
                        "/api/qr-login",
                        new JSONObject()
                                .put("code", code)
                                .put("deviceId", deviceId)
                                .put("deviceName", deviceName)
                                .put("deviceType", "android")
                );
                callback.onSuccess(parseLogin(response));
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * Checks the role before calling setAuthToken, so a reply for a user whose role is not
     * "employee" never replaces the shared token. A missing user, role, token or username key
     * throws a JSONException instead.
     */
    private static LoginData parseLogin(JSONObject response) throws Exception {
        JSONObject user = response.getJSONObject("user");
        if (!"employee".equals(user.getString("role"))) {
            throw new IllegalStateException("Bitte den Mitarbeiterzugang verwenden.");
        }
        String token = response.getString("token");
        setAuthToken(token);
        return new LoginData(
                token,
                user.getString("username"),
                user.optString("displayName", user.getString("username")),
                user.optString("avatarUrl", ""),
                user.optString("email", ""),
                user.optString("pendingEmail", "")
        );
    }

    /**
     * Lists this client's requests. A single entry that parseRecord cannot read fails the whole
     * list, and onError fires instead of a partial result.
     */
    static void fetchRequests(Callback<List<MainActivity.RequestRecord>> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request("GET", "/api/requests?clientId=" + CLIENT_ID, null);
                JSONArray values = response.getJSONArray("requests");
                List<MainActivity.RequestRecord> records = new ArrayList<>();
                for (int index = 0; index < values.length(); index++) {
                    records.add(parseRecord(values.getJSONObject(index)));
                }
                callback.onSuccess(records);
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * Reads the "account" object. Missing fields inside it get parseAccount's defaults, but a
     * missing "account" key throws.
     */
    static void fetchAccount(Callback<AccountData> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request("GET", "/api/account", null);
                callback.onSuccess(parseAccount(response.getJSONObject("account")));
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * The server answers with the full account after the change. That reply, not the values sent,
     * is what reaches the callback.
     */
    static void updateAccount(int entitlement, int carryover, int used, Callback<AccountData> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request(
                        "PATCH",
                        "/api/account",
                        new JSONObject()
                                .put("entitlement", entitlement)
                                .put("carryover", carryover)
                                .put("used", used)
                );
                callback.onSuccess(parseAccount(response.getJSONObject("account")));
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * trashed true sends "trash" and false sends "restore". The callback gets the server's
     * complete, de-duplicated id list, or an empty list when requestIds is absent.
     */
    static void setAppTrashState(String id, boolean trashed, Callback<List<String>> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request(
                        "PATCH",
                        "/api/account/app-trash",
                        new JSONObject()
                                .put("requestId", id)
                                .put("action", trashed ? "trash" : "restore")
                );
                callback.onSuccess(parseStringList(response.optJSONArray("requestIds")));
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * Sends the whole school calendar setup in one PATCH and returns the account as the server
     * stored it.
     */
    static void updateSchoolSettings(
            boolean enabled,
            String state,
            List<String> weeklyDays,
            List<String> biweeklyDays,
            String parity,
            Map<String, String> parityByDay,
            String anchor,
            Callback<AccountData> callback
    ) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request(
                        "PATCH",
                        "/api/account/school-settings",
                        new JSONObject()
                                .put("enabled", enabled)
                                .put("state", state)
                                .put("weeklyDays", new JSONArray(weeklyDays))
                                .put("biweeklyDays", new JSONArray(biweeklyDays))
                                .put("biweeklyParity", parity)
                                .put("biweeklyParityByDay", new JSONObject(parityByDay))
                                .put("biweeklyAnchor", anchor)
                );
                callback.onSuccess(parseAccount(response.getJSONObject("account")));
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * avatarData goes out exactly as given. The returned account's avatarUrl is the path
     * fetchAvatar expects.
     */
    static void updateAvatar(String avatarData, Callback<AccountData> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request(
                        "PATCH",
                        "/api/account/avatar",
                        new JSONObject().put("avatarData", avatarData)
                );
                callback.onSuccess(parseAccount(response.getJSONObject("account")));
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * An absent email or pendingEmail in the reply becomes an empty string, so callers can test
     * for emptiness instead of null.
     */
    static void updateEmail(String email, Callback<EmailUpdateData> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request(
                        "PATCH",
                        "/api/account/email",
                        new JSONObject().put("email", email)
                );
                callback.onSuccess(
                        new EmailUpdateData(
                                response.optString("email", ""),
                                response.optString("pendingEmail", ""),
                                response.optString("message", "E-Mail-Adresse gespeichert.")
                        )
                );
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * The server issues a new token with the password change. It is stored before onSuccess runs,
     * so every task queued afterwards authenticates with it.
     */
    static void updatePassword(String currentPassword, String newPassword, Callback<String> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request(
                        "PATCH",
                        "/api/account/password",
                        new JSONObject()
                                .put("currentPassword", currentPassword)
                                .put("newPassword", newPassword)
                                .put("deviceId", deviceId)
                                .put("deviceName", deviceName)
                                .put("deviceType", "android")
                );
                String token = response.getString("token");
                setAuthToken(token);
                callback.onSuccess(token);
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * Fetches update metadata from outside /api. request still attaches the bearer token when one
     * is stored.
     */
    static void fetchAppUpdate(Callback<AppUpdateData> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request("GET", "/app-version.json", null);
                // Without a downloadUrl the address falls back to a fixed file name under
                // BASE_URL.
                String downloadUrl = response.optString("downloadUrl", BASE_URL + "/vacation-app.apk");
                // A relative value is joined to BASE_URL. For example "/files/app.apk" becomes
                // BASE_URL followed by "/files/app.apk".
                if (downloadUrl.startsWith("/")) {
                    downloadUrl = BASE_URL + downloadUrl;
                }
                // Any address that is not https is rejected and reported to onError. This includes
                // the fallback and joined forms when vacation.baseUrl names an http host.
                if (!downloadUrl.startsWith("https://")) {
                    throw new IllegalStateException("Die Update-Adresse ist nicht sicher.");
                }
                // versionCode is required. Without it getInt throws and onError fires, while the
                // other fields have defaults.
                callback.onSuccess(
                        new AppUpdateData(
                                response.getInt("versionCode"),
                                response.optString("versionName", "Neue Version"),
                                downloadUrl,
                                response.optString("releaseNotes", "")
                        )
                );
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    static void fetchSchoolHolidays(String state, Callback<List<SchoolHoliday>> callback) {
        EXECUTOR.execute(() -> {
            try {
                // Null falls back to "HE". Other values are trimmed and uppercased with
                // Locale.ROOT so the device language cannot change letters: " by " becomes "BY". A
                // blank string stays empty rather than falling back.
                String normalizedState = state == null ? "HE" : state.trim().toUpperCase(Locale.ROOT);
                JSONObject response = request(
                        "GET",
                        "/api/school-holidays?state=" + normalizedState,
                        null
                );
                // A missing holidays array yields an empty list. A single entry with an
                // unparseable startDate or endDate fails the whole call.
                JSONArray values = response.optJSONArray("holidays");
                List<SchoolHoliday> holidays = new ArrayList<>();
                if (values != null) {
                    for (int index = 0; index < values.length(); index++) {
                        JSONObject value = values.getJSONObject(index);
                        holidays.add(
                                new SchoolHoliday(
                                        value.optString("id", ""),
                                        value.optString("name", "Schulferien"),
                                        LocalDate.parse(value.getString("startDate")),
                                        LocalDate.parse(value.getString("endDate"))
                                )
                        );
                    }
                }
                callback.onSuccess(holidays);
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * Loads a profile picture as raw image bytes, bypassing request, so no Authorization or Accept
     * header is sent. The connection is closed in finally on every path.
     */
    static void fetchAvatar(String avatarUrl, Callback<Bitmap> callback) {
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // Only paths starting with /avatars/ are joined to BASE_URL. Null, a full URL or
                // any other path gives the "no picture" error without contacting the network.
                if (avatarUrl == null || !avatarUrl.startsWith("/avatars/")) {
                    throw new IllegalArgumentException("Kein Profilbild vorhanden.");
                }
                URL url = new URL(BASE_URL + avatarUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // Only 200 is accepted, so other success codes such as 204 also end in onError.
                if (connection.getResponseCode() != 200) {
                    throw new IllegalStateException("Profilbild konnte nicht geladen werden.");
                }
                try (InputStream input = connection.getInputStream()) {
                    // BitmapFactory returns null for bytes it cannot decode, which is turned into
                    // an error here instead of handing null to onSuccess.
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    if (bitmap == null) {
                        throw new IllegalStateException("Ungültiges Profilbild.");
                    }
                    callback.onSuccess(bitmap);
                }
            } catch (Exception error) {
                callback.onError(readableError(error));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Same parsing as fetchRequests, but the team endpoint takes no clientId parameter.
     */
    static void fetchTeamRequests(Callback<List<MainActivity.RequestRecord>> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request("GET", "/api/team-calendar", null);
                JSONArray values = response.getJSONArray("requests");
                List<MainActivity.RequestRecord> records = new ArrayList<>();
                for (int index = 0; index < values.length(); index++) {
                    records.add(parseRecord(values.getJSONObject(index)));
                }
                callback.onSuccess(records);
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * The deviceId parameter hides the static field, so the id sent is the caller's argument and
     * not the one set by configureDevice. action is passed through unchanged.
     */
    static void syncCalendarEntry(String requestId, String deviceId, String action, Callback<CalendarSyncData> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request(
                        "POST",
                        "/api/requests/" + requestId + "/calendar-sync",
                        new JSONObject()
                                .put("deviceId", deviceId)
                                .put("action", action)
                );
                callback.onSuccess(
                        new CalendarSyncData(
                                response.optBoolean("claimed", false),
                                response.optString("status", "available")
                        )
                );
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * Registers this device under the current session. When the reply has no token, optString
     * falls back to the existing authToken, which is then stored again trimmed.
     */
    static void registerDevice(Callback<String> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request(
                        "POST",
                        "/api/devices/register",
                        new JSONObject()
                                .put("deviceId", deviceId)
                                .put("deviceName", deviceName)
                                .put("deviceType", "android")
                );
                String token = response.optString("token", authToken);
                setAuthToken(token);
                callback.onSuccess(token);
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    static void fetchDevices(Callback<List<DeviceData>> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request("GET", "/api/devices", null);
                // The devices array and each entry's id are required. The other fields get
                // defaults, so one entry without an id fails the whole list.
                JSONArray values = response.getJSONArray("devices");
                List<DeviceData> devices = new ArrayList<>();
                for (int index = 0; index < values.length(); index++) {
                    JSONObject value = values.getJSONObject(index);
                    devices.add(
                            new DeviceData(
                                    value.getString("id"),
                                    value.optString("deviceName", "Unbekanntes Gerät"),
                                    value.optString("deviceType", "android"),
                                    value.optString("lastSeenAt", ""),
                                    value.optBoolean("current", false)
                            )
                    );
                }
                callback.onSuccess(devices);
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * Reports the reply's current flag, or false when it is absent. authToken is left unchanged
     * even when that flag is true.
     */
    static void revokeDevice(String id, Callback<Boolean> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request("DELETE", "/api/devices/" + id, null);
                callback.onSuccess(response.optBoolean("current", false));
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * Both clientId and displayName are required for every entry, so one incomplete entry fails
     * the whole list.
     */
    static void fetchRepresentatives(Callback<List<RepresentativeData>> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request("GET", "/api/representatives", null);
                JSONArray values = response.getJSONArray("representatives");
                List<RepresentativeData> result = new ArrayList<>();
                for (int index = 0; index < values.length(); index++) {
                    JSONObject value = values.getJSONObject(index);
                    result.add(new RepresentativeData(value.getString("clientId"), value.getString("displayName")));
                }
                callback.onSuccess(result);
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * Requests in which this user is named as representative, parsed the same way as the user's
     * own requests.
     */
    static void fetchRepresentationRequests(Callback<List<MainActivity.RequestRecord>> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request("GET", "/api/representations", null);
                JSONArray values = response.getJSONArray("requests");
                List<MainActivity.RequestRecord> records = new ArrayList<>();
                for (int index = 0; index < values.length(); index++) {
                    records.add(parseRecord(values.getJSONObject(index)));
                }
                callback.onSuccess(records);
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * accepted true sends "accept" and false sends "reject". The callback receives the request as
     * updated by the server.
     */
    static void respondToRepresentation(String requestId, boolean accepted, Callback<MainActivity.RequestRecord> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request(
                        "PATCH",
                        "/api/representations/" + requestId,
                        new JSONObject().put("action", accepted ? "accept" : "reject")
                );
                callback.onSuccess(parseRecord(response.getJSONObject("request")));
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    static void fetchConflicts(LocalDate start, LocalDate end, Callback<List<ConflictData>> callback) {
        EXECUTOR.execute(() -> {
            try {
                // LocalDate.toString gives ISO yyyy-MM-dd text, which is the format the reply
                // dates are parsed back from.
                JSONObject response = request(
                        "GET",
                        "/api/request-conflicts?startDate=" + start + "&endDate=" + end,
                        null
                );
                JSONArray values = response.getJSONArray("conflicts");
                List<ConflictData> result = new ArrayList<>();
                for (int index = 0; index < values.length(); index++) {
                    JSONObject value = values.getJSONObject(index);
                    result.add(
                            new ConflictData(
                                    value.getString("employeeName"),
                                    LocalDate.parse(value.getString("startDate")),
                                    LocalDate.parse(value.getString("endDate"))
                            )
                    );
                }
                callback.onSuccess(result);
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * Sends a file inline as a data URL in JSON, so the whole file is held in memory and enlarged
     * by base64.
     */
    static void uploadAttachment(
            String requestId,
            String fileName,
            String mimeType,
            byte[] bytes,
            Callback<MainActivity.RequestRecord> callback
    ) {
        EXECUTOR.execute(() -> {
            try {
                // NO_WRAP keeps the base64 text on one line, because Android's default flags
                // insert line breaks. Every 3 bytes become 4 characters, so a 300,000-byte file
                // becomes a data string of 400,000 characters plus the prefix.
                String data = "data:" + mimeType + ";base64,"
                        + Base64.encodeToString(bytes, Base64.NO_WRAP);
                JSONObject response = request(
                        "POST",
                        "/api/requests/" + requestId + "/attachments",
                        new JSONObject().put("fileName", fileName).put("data", data)
                );
                callback.onSuccess(parseRecord(response.getJSONObject("request")));
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * sinceMs goes into the query as a plain decimal number of milliseconds. Each event needs an
     * id, otherwise the whole batch fails.
     */
    static void fetchNotifications(long sinceMs, Callback<List<NotificationEvent>> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request("GET", "/api/notifications?since=" + sinceMs, null);
                JSONArray events = response.getJSONArray("events");
                List<NotificationEvent> result = new ArrayList<>();
                for (int index = 0; index < events.length(); index++) {
                    JSONObject value = events.getJSONObject(index);
                    result.add(
                            new NotificationEvent(
                                    value.getString("id"),
                                    value.optString("title", "Neue Mitteilung"),
                                    value.optString("message", ""),
                                    value.optString("createdAt", "")
                            )
                    );
                }
                callback.onSuccess(result);
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    static void createRequest(MainActivity.RequestRecord record, double availableBefore, Callback<MainActivity.RequestRecord> callback) {
        EXECUTOR.execute(() -> {
            try {
                // holidayRegion is always "HE" here, whatever schoolState the account holds. Null
                // string fields of the record are left out because org.json's put removes null
                // values.
                JSONObject body = new JSONObject()
                        .put("clientId", CLIENT_ID)
                        .put("employeeName", record.employeeName)
                        .put("startDate", record.start.toString())
                        .put("endDate", record.end.toString())
                        .put("days", record.days)
                        .put("requestType", record.requestType)
                        .put("dayPart", record.dayPart)
                        .put("holidayRegion", "HE")
                        .put("source", record.source)
                        .put("representative", record.representative)
                        .put("representativeClientId", record.representativeClientId)
                        .put("note", record.note)
                        .put("availableBefore", availableBefore);
                // The callback receives the record as the server stored it, with its server id and
                // status label, rather than the record passed in.
                JSONObject response = request("POST", "/api/requests", body);
                callback.onSuccess(parseRecord(response.getJSONObject("request")));
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    static void updateRequest(MainActivity.RequestRecord record, Callback<MainActivity.RequestRecord> callback) {
        EXECUTOR.execute(() -> {
            try {
                // The edit body leaves out clientId, employeeName, holidayRegion and
                // availableBefore. Only the dates, type, day part, source, representative and note
                // are sent.
                JSONObject body = new JSONObject()
                        .put("action", "edit")
                        .put("startDate", record.start.toString())
                        .put("endDate", record.end.toString())
                        .put("days", record.days)
                        .put("requestType", record.requestType)
                        .put("dayPart", record.dayPart)
                        .put("source", record.source)
                        .put("representative", record.representative)
                        .put("representativeClientId", record.representativeClientId)
                        .put("note", record.note);
                // The target is chosen by record.id, so the record must already carry the server
                // id from parseRecord.
                JSONObject response = request("PATCH", "/api/requests/" + record.id, body);
                callback.onSuccess(parseRecord(response.getJSONObject("request")));
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * Uses the same endpoint as updateRequest and tells the two apart only by the action field
     * "cancel".
     */
    static void cancelRequest(String id, Callback<MainActivity.RequestRecord> callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject response = request("PATCH", "/api/requests/" + id, new JSONObject().put("action", "cancel"));
                callback.onSuccess(parseRecord(response.getJSONObject("request")));
            } catch (Exception error) {
                callback.onError(readableError(error));
            }
        });
    }

    /**
     * Requires id, startDate, endDate, days, representative and status, and throws a JSONException
     * when any is missing. Other fields get defaults. The status is turned into a German label,
     * and attachments and history are reduced to their counts.
     */
    private static MainActivity.RequestRecord parseRecord(JSONObject value) throws Exception {
        List<LocalDate> conflictDates = new ArrayList<>();
        JSONArray conflictValues = value.optJSONArray("schoolConflictDates");
        if (conflictValues != null) {
            for (int index = 0; index < conflictValues.length(); index++) {
                // Every school conflict date must be ISO text. One bad entry makes LocalDate.parse
                // throw and fails the record.
                conflictDates.add(LocalDate.parse(conflictValues.getString(index)));
            }
        }
        return new MainActivity.RequestRecord(
                value.getString("id"),
                value.optString("employeeName", "Sample Employee"),
                LocalDate.parse(value.getString("startDate")),
                LocalDate.parse(value.getString("endDate")),
                value.getDouble("days"),
                value.getString("representative"),
                value.optString("note", ""),
                statusLabel(value.getString("status")),
                value.optString("requestType", "vacation"),
                value.optString("dayPart", "full"),
                value.optString("decisionNote", ""),
                value.optString("source", "app"),
                value.optString("representativeClientId", ""),
                value.optString("representativeStatus", "none"),
                value.optJSONArray("attachments") == null ? 0 : value.optJSONArray("attachments").length(),
                value.optJSONArray("history") == null ? 0 : value.optJSONArray("history").length(),
                conflictDates
        );
    }

    /**
     * Never throws for missing keys. Defaults are 30 for entitlement, true for
     * schoolCalendarEnabled, "HE", "EVEN", today's date as anchor and the current year. Those last
     * two depend on the device clock and its default time zone.
     */
    private static AccountData parseAccount(JSONObject value) {
        return new AccountData(
                value.optInt("entitlement", 30),
                value.optInt("carryover", 0),
                value.optInt("used", 0),
                value.optDouble("pending", 0),
                value.optDouble("approved", 0),
                value.optDouble("available", 0),
                value.optString("avatarUrl", ""),
                parseStringList(value.optJSONArray("appTrashRequestIds")),
                value.optBoolean("schoolCalendarEnabled", true),
                value.optString("schoolState", "HE"),
                parseStringList(value.optJSONArray("schoolWeeklyDays")),
                parseStringList(value.optJSONArray("schoolBiweeklyDays")),
                value.optString("schoolBiweeklyParity", "EVEN"),
                parseStringMap(value.optJSONObject("schoolBiweeklyParityByDay")),
                value.optString("schoolBiweeklyAnchor", LocalDate.now().toString()),
                value.optInt("balanceYear", LocalDate.now().getYear()),
                value.isNull("carryoverExpiresOn") ? "" : value.optString("carryoverExpiresOn", ""),
                value.optString("email", ""),
                value.optString("pendingEmail", "")
        );
    }

    /**
     * Trims each item, drops blanks and keeps only the first copy of each value in array order.
     * For example [" MO", "MO", "", "DI"] becomes ["MO", "DI"]. A null array gives a new empty
     * list.
     */
    private static List<String> parseStringList(JSONArray value) {
        List<String> result = new ArrayList<>();
        if (value == null) {
            return result;
        }
        for (int index = 0; index < value.length(); index++) {
            String item = value.optString(index, "").trim();
            if (!item.isEmpty() && !result.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Keys are kept as sent while values are trimmed, and entries with blank values are dropped.
     * The HashMap does not keep the server's key order, and a null object gives an empty map.
     */
    private static Map<String, String> parseStringMap(JSONObject value) {
        Map<String, String> result = new HashMap<>();
        if (value == null) {
            return result;
        }
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String item = value.optString(key, "").trim();
            if (!item.isEmpty()) {
                result.put(key, item);
            }
        }
        return result;
    }

    /**
     * Maps the four known status codes to German labels. Any other value, unknown ones included,
     * falls to "In Prüfung".
     */
    private static String statusLabel(String value) {
        switch (value) {
            case "approved":
                return "Genehmigt";
            case "rejected":
                return "Abgelehnt";
            case "cancelled":
                return "Widerrufen";
            case "changes_requested":
                return "Rückfrage";
            default:
                return "In Prüfung";
        }
    }

    /**
     * Shared transport for every JSON call except fetchAvatar, with 5-second connect and read
     * timeouts. It returns the parsed reply for 2xx codes and throws with the server's error text
     * for all others.
     */
    private static JSONObject request(String method, String path, JSONObject body) throws Exception {
        URL url = new URL(BASE_URL + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Accept", "application/json");
        // Both conditions must hold: the path is not exactly "/api/login" and a token is stored. A
        // path with a query string never matches the exemption.
        if (!path.equals("/api/login") && !authToken.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + authToken);
        }
        // The body is written in full before getResponseCode is called, since reading the status
        // is what completes the request.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }

        int status = connection.getResponseCode();
        // Failed responses are read from the error stream, which can be null. readAll turns that
        // into an empty string.
        InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
        String payload = readAll(stream);
        connection.disconnect();

        if (status < 200 || status >= 300) {
            // For example a 404 with an empty body gives "Serverfehler 404". A body that is not
            // JSON makes the JSONObject constructor throw, and its parser message becomes the
            // error text shown to the user.
            JSONObject errorBody = payload.isEmpty() ? new JSONObject() : new JSONObject(payload);
            throw new IllegalStateException(errorBody.optString("error", "Serverfehler " + status));
        }
        // Success replies must be a JSON object. An empty 2xx body makes this throw, and the
        // caller then reports an error.
        return new JSONObject(payload);
    }

    /**
     * Null stream gives an empty string. Lines are joined without separators, so line breaks in
     * the payload are dropped before parsing.
     */
    private static String readAll(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Every onError text comes from here. Server error strings and exception messages pass through
     * verbatim, and only a null or blank message is replaced by the generic "not reachable" text.
     */
    private static String readableError(Exception error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? "Die Verwaltung ist nicht erreichbar." : message;
    }
}
