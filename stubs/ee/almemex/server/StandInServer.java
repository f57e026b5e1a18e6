/*
 * Stand-in for the app's server (the company API behind https://app.example/api/v2 and
 * https://app.example/containers/api/v2), which can't be had here. It serves, on loopback and
 * plain HTTP, what the app's sync, registration and upload code sends and parses: company
 * accounts, device tokens, wood characteristics, bills of lading, containers and uploaded
 * measurements with their photos, all kept in memory. It has no payment state: an account answers
 * 402 only after markUnpaid, a test's own call.
 *
 * Start it alone: see README.md, "Server stand-in". Tests start it in-process with start(0).
 */
package ee.almemex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    public static final int DEFAULT_PORT = 8765;
    /** Measurements a self-registered (personal) account may still make, as /hello reports. */
    static final int PERSONAL_MEASUREMENTS = 20;

    private static final String API = "/api/v2";
    private static final String CONTAINER_API = "/containers/api/v2";

    static class Account {
        final String name;
        String adminEmail;
        String passphrase;
        boolean personal;
        boolean unpaid;
        final List<String> features = new ArrayList<>(Arrays.asList("add_containers_in_app"));
        final List<JsonObject> assortments = new ArrayList<>();
        final List<JsonObject> bols = new ArrayList<>();
        final List<JsonObject> containers = new ArrayList<>();
        int measurementCount;

        Account(String name) {
            this.name = name;
        }
    }

    static class Device {
        final Account account;
        final String name;
        final String email;

        Device(Account account, String name, String email) {
            this.account = account;
            this.name = name;
            this.email = email;
        }
    }

    /** An uploaded measurement: its form fields (measurement[key]) and its photo, if sent. */
    public static class Measurement {
        public final int id;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public byte[] photo;
        public String photoName;
        final Account account;

        Measurement(int id, Account account) {
            this.id = id;
            this.account = account;
        }
    }

    private static class Reply {
        final int code;
        final JsonElement body;

        Reply(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> signupKeys = new HashMap<>();
    private final List<String> usedSignupKeys = new ArrayList<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<Integer, Measurement> measurements = new HashMap<>();
    private int lastId;
    private int latency;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1 at the port, or at a free one for 0. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /** Scheme, host and port, e.g. http://127.0.0.1:8765, to which the API paths are added. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A company account that devices join with the passphrase. */
    public synchronized void createCompany(String name, String passphrase) {
        Account account = new Account(name);
        account.passphrase = passphrase;
        accounts.put(name, account);
    }

    /** From now on the account's requests are answered 402 (payment due). */
    public synchronized void markUnpaid(String companyName) {
        accounts.get(companyName).unpaid = true;
    }

    /** The feature keys that /hello sends to the account's devices. */
    public synchronized void setFeatures(String companyName, String... features) {
        accounts.get(companyName).features.clear();
        accounts.get(companyName).features.addAll(Arrays.asList(features));
    }

    /** Each reply is held back this long, as over a network rather than loopback. */
    public synchronized void setLatency(int milliseconds) {
        latency = milliseconds;
    }

    public synchronized void addAssortment(String companyName, String name, Integer woodTypeId, Integer logLengthCm) {
        JsonObject assortment = new JsonObject();
        assortment.addProperty("id", ++lastId);
        assortment.addProperty("name", name);
        assortment.addProperty("wood_type_id", woodTypeId);
        assortment.add("wood_quality_id", JsonNull.INSTANCE);
        assortment.addProperty("log_length", logLengthCm);
        assortment.add("weight_density", JsonNull.INSTANCE);
        assortment.add("min", JsonNull.INSTANCE);
        assortment.add("max", JsonNull.INSTANCE);
        accounts.get(companyName).assortments.add(assortment);
    }

    public synchronized Measurement getMeasurement(int id) {
        return measurements.get(id);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Reply reply;
        try {
            reply = route(exchange, body);
        } catch (JsonParseException | IllegalStateException | ClassCastException | UnsupportedOperationException | NumberFormatException | NullPointerException e) {
            reply = error(422, "Malformed request: " + e.getMessage());
        }
        byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        try {
            Thread.sleep(latency);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private Reply route(HttpExchange exchange, byte[] body) {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        boolean containerApi = path.startsWith(CONTAINER_API + "/");
        if (containerApi) path = path.substring(CONTAINER_API.length());
        else if (path.startsWith(API + "/")) path = path.substring(API.length());
        else return error(404, "Not found");

        if (!containerApi && path.equals("/register/user") && method.equals("POST")) return registerUser(json(body));
        if (!containerApi && path.equals("/register") && method.equals("POST")) return registerDevice(json(body));

        Device device = devices.get(token(exchange));
        if (device == null) return error(401, "Invalid token");
        Account account = device.account;
        if (account.unpaid) return error(402, "Payment due");

        if (!containerApi && path.equals("/hello") && method.equals("GET")) return hello(account);
        if (!containerApi && path.equals("/device_info") && method.equals("GET")) return deviceInfo(device);
        if (!containerApi && path.equals("/wood_characteristics") && method.equals("GET")) return list(account.assortments);
        if (containerApi && path.equals("/bill_of_ladings") && method.equals("GET")) return list(account.bols);
        if (containerApi && path.equals("/bill_of_ladings") && method.equals("POST")) return addBols(account, json(body));
        if (containerApi && path.equals("/containers") && method.equals("GET")) return list(account.containers);
        if (containerApi && path.equals("/containers") && method.equals("POST")) return addContainers(account, json(body));
        if (path.startsWith("/container_measurements")) {
            Map<String, byte[]> parts = new LinkedHashMap<>();
            Map<String, String> fileNames = new HashMap<>();
            if (!parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body, parts, fileNames)) {
                return error(422, "Expected multipart/form-data");
            }
            if (path.equals("/container_measurements") && method.equals("POST")) {
                Measurement measurement = new Measurement(++lastId, account);
                measurements.put(measurement.id, measurement);
                account.measurementCount++;
                return storeMeasurement(measurement, 201, parts, fileNames);
            }
            if (path.matches("/container_measurements/\\d+") && method.equals("PATCH")) {
                Measurement measurement = measurements.get(Integer.valueOf(path.substring(path.lastIndexOf('/') + 1)));
                if (measurement == null || measurement.account != account) return error(404, "Measurement not found");
                return storeMeasurement(measurement, 200, parts, fileNames);
            }
        }
        return error(404, "Not found");
    }

    private Reply registerUser(JsonObject body) {
        JsonObject registration = body.getAsJsonObject("registration");
        String name = text(registration, "name");
        String email = text(registration, "admin_email");
        List<String> errors = new ArrayList<>();
        if (isBlank(name)) errors.add("Name can't be blank");
        else if (accounts.containsKey(name)) errors.add("Name has already been taken");
        if (isBlank(text(registration, "contact_person"))) errors.add("Contact person can't be blank");
        if (isBlank(email) || !email.contains("@")) errors.add("Admin email is invalid");
        else if (accounts.values().stream().anyMatch(a -> email.equalsIgnoreCase(a.adminEmail))) errors.add("Admin email has already been taken");
        if (isBlank(text(registration, "admin_password"))) errors.add("Admin password can't be blank");
        // The stand-in knows no promotion codes, so none is accepted.
        if (text(registration, "promotion_code") != null) errors.add("Promotion code is invalid");
        if (!errors.isEmpty()) return errors(422, errors);

        Account account = new Account(name);
        account.adminEmail = email;
        account.personal = true;
        accounts.put(name, account);
        String key = newKey();
        signupKeys.put(key, account);

        JsonObject reply = new JsonObject();
        reply.addProperty("key", key);
        return new Reply(200, reply);
    }

    /** A signup key is used once; a company passphrase any number of times. */
    private Reply registerDevice(JsonObject body) {
        String key = text(body, "signup_key");
        String deviceId = text(body, "device_id");
        if (isBlank(key) || isBlank(deviceId)) return error(422, "Signup key and device id are required");
        if (usedSignupKeys.contains(key)) return error(422, "Signup key has already been used");

        Account account = signupKeys.remove(key);
        if (account != null) {
            usedSignupKeys.add(key);
        } else {
            account = accounts.values().stream().filter(a -> key.equals(a.passphrase)).findFirst().orElse(null);
        }
        if (account == null) return error(404, "Unknown signup key or passphrase");

        String name = text(body, "device_name");
        String email = text(body, "user_email");
        Device device = new Device(account, name != null ? name : deviceId,
                email != null ? email : account.adminEmail != null ? account.adminEmail : "");
        String token = newKey();
        devices.put(token, device);

        JsonObject deviceJson = new JsonObject();
        deviceJson.addProperty("token", token);
        deviceJson.addProperty("user_email", device.email);
        deviceJson.addProperty("name", device.name);
        JsonObject reply = new JsonObject();
        reply.add("device", deviceJson);
        reply.addProperty("organization_name", account.name);
        return new Reply(200, reply);
    }

    private Reply hello(Account account) {
        JsonObject reply = new JsonObject();
        reply.addProperty("remaining_measurements",
                account.personal ? (Integer) Math.max(0, PERSONAL_MEASUREMENTS - account.measurementCount) : null);
        JsonArray features = new JsonArray();
        account.features.forEach(features::add);
        reply.add("features", features);
        return new Reply(200, reply);
    }

    private Reply deviceInfo(Device device) {
        JsonObject reply = new JsonObject();
        reply.addProperty("name", device.account.name);
        reply.addProperty("email", device.email);
        return new Reply(200, reply);
    }

    /** Bills are matched by name: one of that name already there is returned as existing. */
    private Reply addBols(Account account, JsonObject body) {
        JsonArray created = new JsonArray();
        JsonArray existing = new JsonArray();
        for (JsonElement element : body.getAsJsonArray("bill_of_ladings")) {
            String name = text(element.getAsJsonObject(), "name");
            if (isBlank(name)) return error(422, "Name can't be blank");
            JsonObject bol = find(account.bols, name, null);
            if (bol != null) {
                existing.add(bol);
            } else {
                bol = new JsonObject();
                bol.addProperty("id", ++lastId);
                bol.addProperty("name", name);
                bol.add("assortment_id", JsonNull.INSTANCE);
                account.bols.add(bol);
                created.add(bol);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("created_bill_of_ladings", created);
        reply.add("existing_bill_of_ladings", existing);
        return new Reply(200, reply);
    }

    /** Containers are matched by name within their bill, which must be the account's. */
    private Reply addContainers(Account account, JsonObject body) {
        JsonArray sent = body.getAsJsonArray("containers");
        for (JsonElement element : sent) {
            JsonObject container = element.getAsJsonObject();
            if (isBlank(text(container, "name"))) return error(422, "Name can't be blank");
            if (account.bols.stream().noneMatch(b -> b.get("id").getAsInt() == container.get("bol_id").getAsInt())) {
                return error(422, "Bill of lading not found: " + container.get("bol_id"));
            }
        }
        JsonArray created = new JsonArray();
        JsonArray existing = new JsonArray();
        for (JsonElement element : sent) {
            String name = text(element.getAsJsonObject(), "name");
            int bolId = element.getAsJsonObject().get("bol_id").getAsInt();
            JsonObject container = find(account.containers, name, bolId);
            if (container != null) {
                existing.add(container);
            } else {
                container = new JsonObject();
                container.addProperty("id", ++lastId);
                container.addProperty("name", name);
                container.addProperty("bill_of_lading_id", bolId);
                container.add("width", JsonNull.INSTANCE);
                container.add("height", JsonNull.INSTANCE);
                account.containers.add(container);
                created.add(container);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("created_containers", created);
        reply.add("existing_containers", existing);
        return new Reply(200, reply);
    }

    private Reply storeMeasurement(Measurement measurement, int code, Map<String, byte[]> parts, Map<String, String> fileNames) {
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            if (part.getKey().equals("measurement[photo]")) {
                measurement.photo = part.getValue();
                measurement.photoName = fileNames.get(part.getKey());
            } else if (part.getKey().startsWith("measurement[") && part.getKey().endsWith("]")) {
                String key = part.getKey().substring("measurement[".length(), part.getKey().length() - 1);
                measurement.fields.put(key, new String(part.getValue(), StandardCharsets.UTF_8));
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", measurement.id);
        return new Reply(code, reply);
    }

    /**
     * Splits a multipart/form-data body into its parts by name; false if the body is not one.
     */
    private static boolean parseMultipart(String contentType, byte[] body, Map<String, byte[]> parts, Map<String, String> fileNames) {
        if (contentType == null || !contentType.startsWith("multipart/form-data")) return false;
        Matcher boundaryMatch = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!boundaryMatch.find()) return false;
        byte[] delimiter = ("--" + boundaryMatch.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundaryMatch.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        int position = indexOf(body, delimiter, 0);
        if (position < 0) return false;
        position += delimiter.length;
        while (position + 2 <= body.length && !(body[position] == '-' && body[position + 1] == '-')) {
            int headersStart = position + 2;
            int contentStart = indexOf(body, headerEnd, headersStart);
            if (contentStart < 0) return false;
            String headers = new String(body, headersStart, contentStart - headersStart, StandardCharsets.UTF_8);
            contentStart += headerEnd.length;
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) return false;

            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, contentStart, contentEnd));
                Matcher fileName = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
                if (fileName.find()) fileNames.put(name.group(1), fileName.group(1));
            }
            position = contentEnd + nextDelimiter.length;
        }
        return true;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static JsonObject find(List<JsonObject> items, String name, Integer bolId) {
        for (JsonObject item : items) {
            if (item.get("name").getAsString().equals(name)
                    && (bolId == null || item.get("bill_of_lading_id").getAsInt() == bolId)) return item;
        }
        return null;
    }

    private static Reply list(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return new Reply(200, array);
    }

    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authentication");
        return header != null && header.startsWith("Token ") ? header.substring("Token ".length()) : null;
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Reply error(int code, String message) {
        return errors(code, List.of(message));
    }

    private static Reply errors(int code, List<String> messages) {
        JsonObject reply = new JsonObject();
        JsonArray array = new JsonArray();
        messages.forEach(array::add);
        reply.add("error", array);
        return new Reply(code, reply);
    }

    private String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) key.append(String.format("%02x", b));
        return key.toString();
    }

    /**
     * Usage: StandInServer [port [companyName passphrase]]. With a name and passphrase it starts
     * with that company account, which a device joins with the passphrase.
     */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        if (args.length > 2) server.createCompany(args[1], args[2]);
        System.out.println("Server stand-in on " + server.getUrl() + " (API roots " + API + " and " + CONTAINER_API + ")");
    }
}
