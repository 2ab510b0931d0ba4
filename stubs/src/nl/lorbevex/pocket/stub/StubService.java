package nl.lorbevex.pocket.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A stand-in of the company's web service for local runs and tests. It answers every call of
 * PocketServiceClient on loopback, under http://127.0.0.1:PORT/1 (PORT: system property stub.port,
 * default 9100). Users, reference data, contacts, projects, places and matches come from the JSON
 * files in the directory named by the system property stub.data (default stubs/data); what the app
 * posts is kept per user in memory and served back. POST registrations prints the one-time password
 * to stdout instead of sending it.
 */
public class StubService {
    private static StubService sInstance;

    private final HttpServer mServer;
    private final JsonArray mUsers;
    private final JsonObject mReference;
    private final JsonArray mContacts;
    private final JsonObject mProjects;
    private final JsonArray mPlaces;
    private final JsonArray mMatches;
    private final Map<String, String> mOtps = new HashMap<String, String>();
    /** Per user name, per kind (timesheets, expenses, leaves, illnesses, predictions): the posts. */
    private final Map<String, Map<String, List<JsonObject>>> mPosted = new HashMap<String, Map<String, List<JsonObject>>>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextId = 1;

    /** An error status with its message. */
    private static class Fail extends RuntimeException {
        final int mStatus;

        Fail(int status, String message) {
            super(message);
            mStatus = status;
        }
    }

    private StubService(int port, File dataDir) throws IOException {
        mUsers = read(dataDir, "users.json").getAsJsonArray();
        mReference = read(dataDir, "reference.json").getAsJsonObject();
        mContacts = read(dataDir, "contacts.json").getAsJsonArray();
        mProjects = read(dataDir, "projects.json").getAsJsonObject();
        mPlaces = read(dataDir, "places.json").getAsJsonArray();
        mMatches = read(dataDir, "matches.json").getAsJsonArray();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/1/", this::handle);
        mServer.start();
    }

    /** Start on the port of the system property stub.port (default 9100); returns the base URL. */
    public static String start() throws IOException {
        return start(Integer.getInteger("stub.port", 9100));
    }

    /** Start on the given port (0: any free port); returns the base URL, e.g. http://127.0.0.1:9100/1. */
    public static synchronized String start(int port) throws IOException {
        stop();
        sInstance = new StubService(port, new File(System.getProperty("stub.data", "stubs/data")));
        return "http://127.0.0.1:" + sInstance.mServer.getAddress().getPort() + "/1";
    }

    /** Stop, forgetting everything posted and the passwords. */
    public static synchronized void stop() {
        if (sInstance != null) {
            sInstance.mServer.stop(0);
            sInstance = null;
        }
    }

    /** The pending one-time password of a user, or null. */
    public static String getOtp(String username) {
        synchronized (sInstance) {
            return sInstance.mOtps.get(username);
        }
    }

    /**
     * What a user posted of one kind: timesheets, expenses, leaves, illnesses or predictions. Files
     * show as objects with file_name, content_type, size and data (Base64).
     */
    public static List<JsonObject> getPosted(String username, String kind) {
        synchronized (sInstance) {
            return new ArrayList<JsonObject>(sInstance.posted(username, kind));
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Stand-in service at " + start());
    }

    private static JsonElement read(File dir, String name) throws IOException {
        try (Reader reader = new FileReader(new File(dir, name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement body;
        try {
            body = route(exchange);
        } catch (Fail e) {
            status = e.mStatus;
            body = message(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = message(e.toString());
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JsonElement route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/1/".length());
        String call = exchange.getRequestMethod() + " " + path;
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JsonObject form = parseBody(exchange);
        String key = exchange.getRequestHeaders().getFirst("KEY");
        JsonObject keyUser = null;
        for (JsonElement user : mUsers) {
            if (user.getAsJsonObject().get("key").getAsString().equals(key)) {
                keyUser = user.getAsJsonObject();
            }
        }
        if (keyUser == null) {
            throw new Fail(401, "unknown key");
        }
        String user = keyUser.get("username").getAsString();
        switch (call) {
            case "POST registrations":
            case "GET registrations":
                return registration(call, query);
            case "GET users/self":
                return keyUser.get("self");
            case "GET users/self/illness":
                return illnessStatus(user);
            case "GET config":
                return mReference.get("config");
            case "GET activities":
            case "GET leaves/types":
            case "GET leaves/reasons":
            case "GET expenses/types":
            case "GET illnesses/reasons": {
                String name = path.replace("leaves/", "leave_").replace("expenses/", "expense_")
                    .replace("illnesses/", "illness_");
                return list(name, mReference.get(name).getAsJsonArray());
            }
            case "GET leaves":
                return leaves(user);
            case "GET leaves/balance":
                return leaveBalance(keyUser);
            case "GET timesheets":
                return timesheets(user, query.get("sd"), query.get("ed"));
            case "GET contacts":
                return contacts(query.getOrDefault("q", ""));
            case "GET projects": {
                JsonElement projects = mProjects.get(query.get("client_id"));
                return list("projects", projects == null ? new JsonArray() : projects.getAsJsonArray());
            }
            case "GET geocode":
                return geocode(query.get("q"));
            case "GET geocode/distance":
                return distance(query.get("s"), query.get("d"));
            case "GET wkpoule":
                return predictions(user);
            case "GET ranking":
                return ranking();
            case "POST leaves":
                return submitLeave(user, form);
            case "POST timesheets":
                return submitTimesheet(user, form);
            case "POST expenses":
                return submitExpense(user, form);
            case "POST illnesses":
                return submitIllness(user, form);
            case "PUT illnesses":
                return endIllness(user, form);
            case "POST wkpoule":
            case "PUT wkpoule":
                return savePrediction(user, form, call.startsWith("PUT"));
            default:
                throw new Fail(404, "no such call: " + call);
        }
    }

    private JsonElement registration(String call, Map<String, String> query) {
        String username = query.get("username");
        if (call.equals("POST registrations")) {
            String otp = String.format("%06d", mRandom.nextInt(1000000));
            mOtps.put(username, otp);
            System.out.println("One-time password for " + username + ": " + otp);
            return message("one-time password sent");
        }
        if (!query.get("otp").equals(mOtps.get(username))) {
            throw new Fail(401, "wrong one-time password");
        }
        mOtps.remove(username);
        JsonObject result = new JsonObject();
        result.addProperty("token", UUID.randomUUID().toString());
        return result;
    }

    private JsonObject submitTimesheet(String user, JsonObject form) {
        JsonObject timesheet = new JsonObject();
        timesheet.addProperty("date", field(form, "date").substring(0, 10));
        timesheet.addProperty("quantity", number(field(form, "quantity")));
        timesheet.addProperty("activity_id", known("activities", field(form, "activity_id")));
        timesheet.addProperty("project_id", field(form, "project_id"));
        timesheet.addProperty("comments", field(form, "comment"));
        timesheet.add("signature", form.get("signature"));
        posted(user, "timesheets").add(timesheet);
        return message("timesheet saved");
    }

    private JsonObject timesheets(String user, String start, String end) {
        JsonArray result = new JsonArray();
        for (JsonObject timesheet : posted(user, "timesheets")) {
            String date = timesheet.get("date").getAsString();
            if (date.compareTo(start) >= 0 && date.compareTo(end) <= 0) {
                JsonObject copy = timesheet.deepCopy();
                copy.remove("signature");
                result.add(copy);
            }
        }
        return list("timesheets", result);
    }

    private JsonObject submitExpense(String user, JsonObject form) {
        JsonObject expense = new JsonObject();
        expense.addProperty("expense_type_id", known("expense_types", field(form, "expense_type_id")));
        expense.addProperty("date", field(form, "date"));
        expense.addProperty("quantity", number(field(form, "quantity")));
        expense.addProperty("comment", field(form, "comment"));
        expense.add("receipt", form.get("receipt"));
        posted(user, "expenses").add(expense);
        return message("expense saved");
    }

    private JsonObject submitLeave(String user, JsonObject form) {
        if (date(field(form, "end_time")).before(date(field(form, "start_time")))) {
            throw new Fail(400, "end_time before start_time");
        }
        JsonObject leave = new JsonObject();
        leave.addProperty("start_time", field(form, "start_time"));
        leave.addProperty("end_time", field(form, "end_time"));
        leave.addProperty("leave_type_id", known("leave_types", field(form, "leave_type_id")));
        leave.addProperty("leave_reason_id", known("leave_reasons", field(form, "leave_reason_id")));
        posted(user, "leaves").add(leave);
        return message("leave saved");
    }

    private JsonObject leaves(String user) {
        JsonArray result = new JsonArray();
        for (JsonObject leave : posted(user, "leaves")) {
            result.add(leave);
        }
        return list("leaves", result);
    }

    /** Per leave type: the user's leave_days less the days taken (weekdays, or hours / 8 below 8.5 h). */
    private JsonObject leaveBalance(JsonObject keyUser) {
        JsonArray result = new JsonArray();
        String user = keyUser.get("username").getAsString();
        for (Map.Entry<String, JsonElement> entry : keyUser.getAsJsonObject("leave_days").entrySet()) {
            double days = entry.getValue().getAsDouble();
            for (JsonObject leave : posted(user, "leaves")) {
                if (leave.get("leave_type_id").getAsString().equals(entry.getKey())) {
                    days -= days(date(leave.get("start_time").getAsString()),
                        date(leave.get("end_time").getAsString()));
                }
            }
            JsonObject balance = new JsonObject();
            balance.addProperty("leave_type_id", entry.getKey());
            balance.addProperty("balance_days", days);
            result.add(balance);
        }
        JsonObject response = new JsonObject();
        response.add("leave_balance", result);
        return response;
    }

    private static double days(Date start, Date end) {
        double hours = (end.getTime() - start.getTime()) / 3600000d;
        if (hours < 8.5) {
            return hours / 8;
        }
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTime(start);
        int weekdays = 0;
        while (day.getTime().before(end)) {
            int dow = day.get(Calendar.DAY_OF_WEEK);
            if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY) {
                weekdays++;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return weekdays;
    }

    private JsonObject submitIllness(String user, JsonObject form) {
        if (activeIllness(user) != null) {
            throw new Fail(409, "already reported ill");
        }
        JsonObject illness = new JsonObject();
        illness.addProperty("illness_id", String.valueOf(mNextId++));
        illness.addProperty("start_time", field(form, "start_time"));
        illness.addProperty("end_time", field(form, "end_time"));
        illness.addProperty("illness_reason_id", known("illness_reasons", field(form, "illness_reason_id")));
        illness.addProperty("comment", field(form, "comment"));
        illness.addProperty("recovered", false);
        posted(user, "illnesses").add(illness);
        JsonObject response = new JsonObject();
        response.add("illness_id", illness.get("illness_id"));
        return response;
    }

    private JsonObject endIllness(String user, JsonObject form) {
        JsonObject illness = activeIllness(user);
        if (illness == null || !illness.get("illness_id").getAsString().equals(field(form, "illness_id"))) {
            throw new Fail(404, "no such current illness");
        }
        illness.addProperty("end_time", field(form, "end_time"));
        illness.addProperty("recovered", true);
        return message("recovery saved");
    }

    private JsonObject activeIllness(String user) {
        for (JsonObject illness : posted(user, "illnesses")) {
            if (!illness.get("recovered").getAsBoolean()) {
                return illness;
            }
        }
        return null;
    }

    private JsonObject illnessStatus(String user) {
        JsonObject illness = activeIllness(user);
        JsonObject status = new JsonObject();
        status.addProperty("is_ill", illness != null);
        if (illness != null) {
            status.add("illness_id", illness.get("illness_id"));
        }
        return status;
    }

    private JsonObject savePrediction(String user, JsonObject form, boolean update) {
        String home = String.valueOf(Integer.parseInt(field(form, "predhome").trim()));
        String guest = String.valueOf(Integer.parseInt(field(form, "predguest").trim()));
        long gameid = (long)number(field(form, "gameid"));
        JsonObject prediction = prediction(user, gameid);
        if (update && (prediction == null
            || !prediction.get("predid").getAsString().equals(field(form, "predid")))) {
            throw new Fail(404, "no such prediction");
        }
        if (prediction == null) {
            prediction = new JsonObject();
            prediction.addProperty("predid", String.valueOf(mNextId++));
            prediction.addProperty("gameid", gameid);
            posted(user, "predictions").add(prediction);
        }
        prediction.addProperty("predhome", home);
        prediction.addProperty("predguest", guest);
        return message("prediction saved");
    }

    /** All matches, each with the user's prediction and its points. */
    private JsonObject predictions(String user) {
        JsonArray result = new JsonArray();
        for (JsonElement element : mMatches) {
            JsonObject match = element.getAsJsonObject().deepCopy();
            JsonObject prediction = prediction(user, match.get("gameid").getAsLong());
            match.add("predid", prediction == null ? JsonNull.INSTANCE : prediction.get("predid"));
            match.add("predhome", prediction == null ? JsonNull.INSTANCE : prediction.get("predhome"));
            match.add("predguest", prediction == null ? JsonNull.INSTANCE : prediction.get("predguest"));
            match.addProperty("points", points(match));
            result.add(match);
        }
        return list("wkpoule", result);
    }

    /** 3 points for the exact score, 1 for the right outcome, else 0. */
    private static int points(JsonObject match) {
        if (match.get("predhome").isJsonNull() || match.get("homescore").isJsonNull()) {
            return 0;
        }
        int home = match.get("homescore").getAsInt();
        int guest = match.get("guestscore").getAsInt();
        int predHome = match.get("predhome").getAsInt();
        int predGuest = match.get("predguest").getAsInt();
        if (home == predHome && guest == predGuest) {
            return 3;
        }
        return Integer.signum(home - guest) == Integer.signum(predHome - predGuest) ? 1 : 0;
    }

    /** Everyone who predicted, by points; equal points share a place. */
    private JsonObject ranking() {
        List<Object[]> entries = new ArrayList<Object[]>();
        for (JsonElement element : mUsers) {
            JsonObject user = element.getAsJsonObject();
            String username = user.get("username").getAsString();
            if (posted(username, "predictions").isEmpty()) {
                continue;
            }
            int points = 0;
            for (JsonElement match : predictions(username).getAsJsonArray("wkpoule")) {
                points += match.getAsJsonObject().get("points").getAsInt();
            }
            JsonObject self = user.getAsJsonObject("self");
            entries.add(new Object[] {points,
                self.get("first_name").getAsString() + " " + self.get("last_name").getAsString()});
        }
        entries.sort((a, b) -> (Integer)b[0] - (Integer)a[0]);
        JsonArray result = new JsonArray();
        int place = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (i == 0 || !entries.get(i)[0].equals(entries.get(i - 1)[0])) {
                place = i + 1;
            }
            JsonObject ranking = new JsonObject();
            ranking.addProperty("ranking", place + ". " + entries.get(i)[1] + " (" + entries.get(i)[0] + ")");
            result.add(ranking);
        }
        return list("ranking", result);
    }

    private JsonObject prediction(String user, long gameid) {
        for (JsonObject prediction : posted(user, "predictions")) {
            if (prediction.get("gameid").getAsLong() == gameid) {
                return prediction;
            }
        }
        return null;
    }

    private JsonObject contacts(String query) {
        JsonArray result = new JsonArray();
        for (JsonElement contact : mContacts) {
            if (contact.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT)
                .contains(query.toLowerCase(Locale.ROOT))) {
                result.add(contact);
            }
        }
        return list("contacts", result);
    }

    private JsonElement geocode(String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (JsonElement element : q.isEmpty() ? new JsonArray() : mPlaces) {
            JsonObject place = element.getAsJsonObject();
            if (place.get("name").getAsString().toLowerCase(Locale.ROOT).contains(q)
                || place.get("address").getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                JsonObject result = new JsonObject();
                result.add("address", place.get("address"));
                result.add("latitude", place.get("latitude"));
                result.add("longitude", place.get("longitude"));
                return result;
            }
        }
        throw new Fail(404, "no place found for " + query);
    }

    /** Haversine distance in km, to 0.1 km. */
    private static JsonObject distance(String source, String destination) {
        String[] s = source.split(",");
        String[] d = destination.split(",");
        double lat1 = Math.toRadians(number(s[0]));
        double lat2 = Math.toRadians(number(d[0]));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(number(d[1]) - number(s[1]));
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        JsonObject result = new JsonObject();
        result.addProperty("distance", Math.round(6371 * 2 * Math.asin(Math.sqrt(a)) * 10) / 10d);
        return result;
    }

    private List<JsonObject> posted(String user, String kind) {
        return mPosted.computeIfAbsent(user, u -> new HashMap<String, List<JsonObject>>())
            .computeIfAbsent(kind, k -> new ArrayList<JsonObject>());
    }

    /** The id, if the reference list of that name holds it. */
    private String known(String list, String id) {
        for (JsonElement item : mReference.getAsJsonArray(list)) {
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                return id;
            }
        }
        throw new Fail(400, "unknown id " + id + " in " + list);
    }

    private static JsonObject list(String name, JsonArray items) {
        JsonObject result = new JsonObject();
        result.add(name, items);
        return result;
    }

    private static JsonObject message(String text) {
        JsonObject result = new JsonObject();
        result.addProperty("message", text);
        return result;
    }

    private static String field(JsonObject form, String name) {
        JsonElement value = form.get(name);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static double number(String text) {
        return Double.parseDouble(text.trim());
    }

    /** Parses the app's dates, e.g. 2014-06-12T09:00:00GMT+00:00. */
    private static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /** The fields of a form-encoded or multipart body; a file becomes an object. */
    private static JsonObject parseBody(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JsonObject form = new JsonObject();
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (Map.Entry<String, String> field : parseQuery(new String(bytes, StandardCharsets.UTF_8)).entrySet()) {
                form.addProperty(field.getKey(), field.getValue());
            }
        } else if (type != null && type.startsWith("multipart/form-data")) {
            // ISO-8859-1 maps every byte to one char, so file bytes survive the round trip.
            String body = new String(bytes, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            for (String part : body.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split);
                byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName == null) {
                    form.addProperty(name, new String(content, StandardCharsets.UTF_8));
                } else {
                    JsonObject file = new JsonObject();
                    file.addProperty("file_name", fileName);
                    int typeAt = headers.indexOf("Content-Type: ");
                    file.addProperty("content_type", typeAt < 0 ? null : headers.substring(typeAt + 14).split("\r\n")[0]);
                    file.addProperty("size", content.length);
                    file.addProperty("data", Base64.getEncoder().encodeToString(content));
                    form.add(name, file);
                }
            }
        }
        return form;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf("; " + name + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }
}
