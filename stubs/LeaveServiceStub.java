// Stand-in for the leave service at VacationApi's BASE_URL, a server that can't be had here: the
// JDK's HTTP server serving only the paths and methods that VacationApi calls, its state in memory,
// seeded from stubs/leave-service.json. Start: java -cp <android-all jar> stubs/LeaveServiceStub.java 8080
package de.garmebex.gante.urlaub.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LeaveServiceStub {
    private static final String[] ACCOUNT_FIELDS = {"entitlement", "carryover", "used", "avatarUrl",
        "appTrashRequestIds", "schoolCalendarEnabled", "schoolState", "schoolWeeklyDays", "schoolBiweeklyDays",
        "schoolBiweeklyParity", "schoolBiweeklyParityByDay", "schoolBiweeklyAnchor", "carryoverExpiresOn", "email",
        "pendingEmail"};
    private final HttpServer server;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private final JSONObject schoolHolidays;
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, String> avatars = new HashMap<>();
    /** Every notification event, read by the tests to see who was told. */
    public final List<JSONObject> events = new ArrayList<>();
    private int nextId = 200;

    public LeaveServiceStub(int port) throws Exception {
        JSONObject seed = new JSONObject(Files.readString(Path.of("stubs/leave-service.json")));
        JSONArray values = seed.getJSONArray("accounts");
        for (int index = 0; index < values.length(); index++) {
            accounts.put(values.getJSONObject(index).getString("username"), values.getJSONObject(index));
        }
        values = seed.getJSONArray("codes");
        for (int index = 0; index < values.length(); index++) {
            codes.put(values.getJSONObject(index).getString("code"), values.getJSONObject(index).getString("username"));
        }
        values = seed.getJSONArray("requests");
        for (int index = 0; index < values.length(); index++) {
            JSONObject request = values.getJSONObject(index).put("attachments", new JSONArray()).put("history", new JSONArray());
            requests.add(request);
            if ("pending".equals(request.optString("representativeStatus"))) notifyRepresentative(request);
        }
        schoolHolidays = seed.getJSONObject("schoolHolidays");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        LeaveServiceStub stub = new LeaveServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Leave service stand-in: -Dvacation.baseUrl=http://localhost:" + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Filter {
        boolean test(JSONObject request) throws Exception;
    }

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            if (method.equals("GET") && path.equals("/app-version.json")) {
                send(exchange, 200, "application/json", Files.readAllBytes(Path.of("stubs/app-version.json")));
                return;
            }
            if (method.equals("GET") && avatars.containsKey(path)) {
                String data = avatars.get(path);
                byte[] image = Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1));
                send(exchange, 200, data.substring(5, data.indexOf(';')), image);
                return;
            }
            JSONObject answer;
            if (method.equals("POST") && path.equals("/api/login")) {
                JSONObject account = accounts.get(body.optString("username"));
                if (account == null || !account.getString("password").equals(body.optString("password"))) {
                    throw new Failure(401, "Benutzername oder Passwort ist falsch.");
                }
                answer = signIn(account, body);
            } else if (method.equals("POST") && path.equals("/api/qr-login")) {
                String username = codes.remove(body.optString("code").trim());
                if (username == null) throw new Failure(401, "Der Code ist ungültig oder wurde bereits verwendet.");
                answer = signIn(accounts.get(username), body);
            } else {
                String header = exchange.getRequestHeaders().getFirst("Authorization");
                JSONObject session = header == null ? null : sessions.get(header.replaceFirst("^Bearer ", ""));
                if (session == null) throw new Failure(401, "Bitte erneut anmelden.");
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
                }
                answer = route(method, path, query, body, session);
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Failure failure) {
            sendError(exchange, failure.status, failure.getMessage());
        } catch (Exception error) {
            sendError(exchange, 400, "Ungültige Anfrage: " + error.getMessage());
        }
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        String text = JSONObject.quote(message == null ? "Fehler" : message);
        send(exchange, status, "application/json", ("{\"error\":" + text + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private JSONObject route(String method, String path, Map<String, String> query, JSONObject body, JSONObject session)
            throws Exception {
        JSONObject account = accounts.get(session.getString("username"));
        String clientId = account.getString("clientId");
        String[] parts = path.split("/");
        String id = parts.length > 3 ? parts[3] : "";
        String call = method + " " + path.replaceFirst("^/api/(requests|devices|representations)/(?!register$)[^/]+", "/api/$1/{id}");
        switch (call) {
            case "GET /api/requests":
                return new JSONObject().put("requests", select(r -> r.getString("clientId").equals(query.get("clientId"))));
            case "POST /api/requests":
                return new JSONObject().put("request", createRequest(account, body));
            case "PATCH /api/requests/{id}":
                return new JSONObject().put("request", changeRequest(account, find(select(r -> true), id), body));
            case "POST /api/requests/{id}/attachments": {
                String data = body.getString("data");
                JSONObject request = find(select(r -> true), id);
                request.getJSONArray("attachments").put(new JSONObject().put("fileName", body.getString("fileName"))
                    .put("size", Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1)).length));
                return new JSONObject().put("request", request);
            }
            case "POST /api/requests/{id}/calendar-sync":
                return calendarSync(find(select(r -> true), id), body);
            case "GET /api/account":
                return new JSONObject().put("account", account(account));
            case "PATCH /api/account":
                account.put("entitlement", body.getInt("entitlement")).put("carryover", body.getInt("carryover"))
                    .put("used", body.getInt("used"));
                return new JSONObject().put("account", account(account));
            case "PATCH /api/account/app-trash": {
                JSONArray ids = account.optJSONArray("appTrashRequestIds");
                JSONArray kept = new JSONArray();
                for (int index = 0; ids != null && index < ids.length(); index++) {
                    if (!ids.getString(index).equals(body.getString("requestId"))) kept.put(ids.getString(index));
                }
                if (body.getString("action").equals("trash")) kept.put(body.getString("requestId"));
                account.put("appTrashRequestIds", kept);
                return new JSONObject().put("requestIds", kept);
            }
            case "PATCH /api/account/school-settings":
                account.put("schoolCalendarEnabled", body.getBoolean("enabled")).put("schoolState", body.getString("state"))
                    .put("schoolWeeklyDays", body.getJSONArray("weeklyDays"))
                    .put("schoolBiweeklyDays", body.getJSONArray("biweeklyDays"))
                    .put("schoolBiweeklyParity", body.getString("biweeklyParity"))
                    .put("schoolBiweeklyParityByDay", body.getJSONObject("biweeklyParityByDay"))
                    .put("schoolBiweeklyAnchor", body.getString("biweeklyAnchor"));
                return new JSONObject().put("account", account(account));
            case "PATCH /api/account/avatar": {
                String data = body.getString("avatarData");
                if (!data.startsWith("data:image/")) throw new Failure(400, "Bitte ein Bild wählen.");
                String url = "/avatars/" + clientId + "-" + nextId++;
                avatars.put(url, data);
                account.put("avatarUrl", url);
                return new JSONObject().put("account", account(account));
            }
            case "PATCH /api/account/email": {
                String email = body.getString("email").trim();
                if (!email.contains("@")) throw new Failure(400, "Bitte eine gültige E-Mail-Adresse eingeben.");
                account.put("pendingEmail", email);
                return new JSONObject().put("email", account.optString("email")).put("pendingEmail", email)
                    .put("message", "Bitte die neue Adresse über den Link in der E-Mail bestätigen.");
            }
            case "PATCH /api/account/password": {
                if (!account.getString("password").equals(body.optString("currentPassword"))) {
                    throw new Failure(400, "Das aktuelle Passwort ist falsch.");
                }
                account.put("password", body.getString("newPassword"));
                sessions.remove(session.getString("token"));
                return new JSONObject().put("token", register(account, body, UUID.randomUUID().toString()));
            }
            case "GET /api/school-holidays": {
                JSONArray holidays = schoolHolidays.optJSONArray(query.getOrDefault("state", ""));
                return new JSONObject().put("holidays", holidays == null ? new JSONArray() : holidays);
            }
            case "GET /api/team-calendar":
                return new JSONObject().put("requests", select(r -> !r.getString("clientId").equals(clientId)));
            case "POST /api/devices/register":
                return new JSONObject().put("token", register(account, body, session.getString("token")));
            case "GET /api/devices": {
                JSONArray list = new JSONArray();
                for (JSONObject device : devices.values()) {
                    if (!device.getString("username").equals(account.getString("username"))) continue;
                    list.put(new JSONObject(device.toString()).put("current", device == session).put("token", null));
                }
                return new JSONObject().put("devices", list);
            }
            case "DELETE /api/devices/{id}": {
                JSONObject device = devices.remove(account.getString("username") + "/" + id);
                if (device == null) throw new Failure(404, "Gerät nicht gefunden.");
                sessions.remove(device.getString("token"));
                return new JSONObject().put("current", device == session);
            }
            case "GET /api/representatives": {
                JSONArray list = new JSONArray();
                for (JSONObject other : accounts.values()) {
                    if (!other.getString("role").equals("employee") || other.getString("clientId").equals(clientId)) continue;
                    list.put(new JSONObject().put("clientId", other.getString("clientId"))
                        .put("displayName", other.getString("displayName")));
                }
                return new JSONObject().put("representatives", list);
            }
            case "GET /api/representations":
                return new JSONObject().put("requests", select(r -> clientId.equals(r.optString("representativeClientId"))));
            case "PATCH /api/representations/{id}": {
                JSONObject request = find(select(r -> clientId.equals(r.optString("representativeClientId"))), id);
                boolean accepted = body.getString("action").equals("accept");
                request.put("representativeStatus", accepted ? "accepted" : "rejected");
                event(request.getString("clientId"), accepted ? "Vertretung angenommen" : "Vertretung abgelehnt",
                    account.getString("displayName") + (accepted ? " übernimmt" : " übernimmt nicht")
                        + " die Vertretung vom " + request.getString("startDate") + " bis " + request.getString("endDate") + ".");
                return new JSONObject().put("request", request);
            }
            case "GET /api/request-conflicts": {
                LocalDate start = LocalDate.parse(query.get("startDate"));
                LocalDate end = LocalDate.parse(query.get("endDate"));
                JSONArray list = new JSONArray();
                JSONArray overlapping = select(r -> !r.getString("clientId").equals(clientId)
                        && !r.getString("status").matches("cancelled|rejected")
                        && !LocalDate.parse(r.getString("startDate")).isAfter(end)
                        && !LocalDate.parse(r.getString("endDate")).isBefore(start));
                for (int index = 0; index < overlapping.length(); index++) {
                    JSONObject request = overlapping.getJSONObject(index);
                    list.put(new JSONObject().put("employeeName", request.getString("employeeName"))
                        .put("startDate", request.getString("startDate")).put("endDate", request.getString("endDate")));
                }
                return new JSONObject().put("conflicts", list);
            }
            case "GET /api/notifications": {
                long since = Long.parseLong(query.getOrDefault("since", "0"));
                JSONArray list = new JSONArray();
                for (JSONObject event : events) {
                    if (event.getString("recipient").equals(clientId) && event.getLong("createdMs") > since) list.put(event);
                }
                return new JSONObject().put("events", list);
            }
            default:
                throw new Failure(404, "Nicht gefunden: " + method + " " + path);
        }
    }

    private JSONObject signIn(JSONObject account, JSONObject body) throws Exception {
        JSONObject user = new JSONObject();
        for (String key : new String[] {"username", "displayName", "role", "avatarUrl", "email", "pendingEmail"}) {
            user.put(key, account.opt(key));
        }
        return new JSONObject().put("token", register(account, body, UUID.randomUUID().toString())).put("user", user);
    }

    /** Registers the device that the body names for the account, with the given token as its session. */
    private String register(JSONObject account, JSONObject body, String token) throws Exception {
        String key = account.getString("username") + "/" + body.optString("deviceId");
        JSONObject old = devices.get(key);
        if (old != null && !old.getString("token").equals(token)) sessions.remove(old.getString("token"));
        JSONObject device = new JSONObject().put("id", body.optString("deviceId"))
            .put("deviceName", body.optString("deviceName")).put("deviceType", body.optString("deviceType"))
            .put("lastSeenAt", Instant.now().toString()).put("username", account.getString("username")).put("token", token);
        devices.put(key, device);
        sessions.put(token, device);
        return token;
    }

    private JSONObject account(JSONObject account) throws Exception {
        JSONObject result = new JSONObject();
        for (String key : ACCOUNT_FIELDS) result.put(key, account.opt(key));
        double pending = 0;
        double approved = 0;
        for (JSONObject request : requests) {
            if (!request.getString("clientId").equals(account.getString("clientId"))
                || !request.optString("requestType", "vacation").equals("vacation")) continue;
            if (request.getString("status").equals("pending")) pending += request.getDouble("days");
            if (request.getString("status").equals("approved")) approved += request.getDouble("days");
        }
        return result.put("pending", pending).put("approved", approved).put("balanceYear", LocalDate.now().getYear())
            .put("available", account.optInt("entitlement") + account.optInt("carryover") - account.optInt("used")
                - approved - pending);
    }

    private JSONObject createRequest(JSONObject account, JSONObject body) throws Exception {
        JSONObject request = new JSONObject(body.toString()).put("id", "r-" + nextId++).put("status", "pending")
            .put("attachments", new JSONArray()).put("history", new JSONArray());
        return changeRequest(account, request, new JSONObject(body.toString()).put("action", "edit"));
    }

    private JSONObject changeRequest(JSONObject account, JSONObject request, JSONObject body) throws Exception {
        String action = body.getString("action");
        if (action.equals("cancel")) {
            request.put("status", "cancelled");
        } else if (!action.equals("edit") || !request.getString("status").equals("pending")) {
            throw new Failure(409, "Nur offene Anträge können geändert werden.");
        } else {
            LocalDate start = LocalDate.parse(body.getString("startDate"));
            LocalDate end = LocalDate.parse(body.getString("endDate"));
            if (end.isBefore(start)) throw new Failure(400, "Das Ende liegt vor dem Beginn.");
            String before = request.optString("representativeClientId", "");
            if (request.has("representativeStatus") && before.equals(body.optString("representativeClientId", ""))) {
                before = null;
            }
            for (String key : new String[] {"startDate", "endDate", "days", "requestType", "dayPart", "source",
                "representative", "representativeClientId", "note"}) {
                request.put(key, body.opt(key));
            }
            request.put("schoolConflictDates", schoolConflicts(account, start, end));
            if (before != null) {
                boolean named = !request.optString("representativeClientId", "").isEmpty();
                request.put("representativeStatus", named ? "pending" : "none");
                if (named) notifyRepresentative(request);
            }
        }
        request.getJSONArray("history").put(new JSONObject().put("action", action).put("at", Instant.now().toString()));
        if (!requests.contains(request)) requests.add(request);
        return request;
    }

    /** The days of the range that are school days by the account's settings, outside its state's school holidays. */
    private JSONArray schoolConflicts(JSONObject account, LocalDate start, LocalDate end) throws Exception {
        JSONArray dates = new JSONArray();
        if (!account.optBoolean("schoolCalendarEnabled", false)) return dates;
        JSONArray holidays = schoolHolidays.optJSONArray(account.optString("schoolState", "HE"));
        LocalDate anchor = LocalDate.parse(account.optString("schoolBiweeklyAnchor", start.toString()))
            .with(DayOfWeek.MONDAY);
        JSONObject parityByDay = account.optJSONObject("schoolBiweeklyParityByDay");
        for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
            boolean holiday = false;
            for (int index = 0; holidays != null && index < holidays.length(); index++) {
                JSONObject value = holidays.getJSONObject(index);
                holiday |= !date.isBefore(LocalDate.parse(value.getString("startDate")))
                    && !date.isAfter(LocalDate.parse(value.getString("endDate")));
            }
            String day = date.getDayOfWeek().name();
            String parity = parityByDay == null ? "" : parityByDay.optString(day, "");
            if (parity.isEmpty()) parity = account.optString("schoolBiweeklyParity", "EVEN");
            boolean evenWeek = Math.floorMod(Math.floorDiv(ChronoUnit.DAYS.between(anchor, date), 7), 2) == 0;
            boolean biweekly = contains(account.optJSONArray("schoolBiweeklyDays"), day) && evenWeek == parity.equals("EVEN");
            if (!holiday && (contains(account.optJSONArray("schoolWeeklyDays"), day) || biweekly)) dates.put(date.toString());
        }
        return dates;
    }

    private static boolean contains(JSONArray values, String value) {
        for (int index = 0; values != null && index < values.length(); index++) {
            if (value.equals(values.optString(index))) return true;
        }
        return false;
    }

    private static JSONObject calendarSync(JSONObject request, JSONObject body) throws Exception {
        String device = body.getString("deviceId");
        if (!request.has("calendarDevice")) request.put("calendarDevice", device).put("calendarStatus", "claimed");
        boolean claimed = request.getString("calendarDevice").equals(device);
        if (claimed && body.getString("action").equals("confirm")) request.put("calendarStatus", "confirmed");
        return new JSONObject().put("claimed", claimed).put("status", request.getString("calendarStatus"));
    }

    private void notifyRepresentative(JSONObject request) throws Exception {
        event(request.getString("representativeClientId"), "Vertretungsanfrage",
            request.getString("employeeName") + " bittet um Vertretung vom " + request.getString("startDate")
                + " bis " + request.getString("endDate") + ".");
    }

    private void event(String recipient, String title, String message) throws Exception {
        events.add(new JSONObject().put("id", "n-" + nextId++).put("recipient", recipient).put("title", title)
            .put("message", message).put("createdMs", System.currentTimeMillis()).put("createdAt", Instant.now().toString()));
    }

    private JSONArray select(Filter filter) throws Exception {
        JSONArray result = new JSONArray();
        for (JSONObject request : requests) {
            if (filter.test(request)) result.put(request);
        }
        return result;
    }

    private static JSONObject find(JSONArray values, String id) throws Exception {
        for (int index = 0; index < values.length(); index++) {
            if (values.getJSONObject(index).getString("id").equals(id)) return values.getJSONObject(index);
        }
        throw new Failure(404, "Antrag nicht gefunden.");
    }
}
