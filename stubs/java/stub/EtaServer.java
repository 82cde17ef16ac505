/*
 * EtaServer: a small working stand-in for the app's server, for development and tests. It is not
 * the real server. It keeps its data in memory, seeded from <dataDir>/users.json and seed.json;
 * main() also saves the state (devices, units with their movements, polygons, logs) to
 * <dataDir>/state.json after each change and reloads it on the next start.
 *   Run:   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stub.EtaServer
 *          -Dexec.args="8080 stubs/data"
 *   Tests: EtaServer s = EtaServer.start(0, new File("stubs/data")); ... s.getPort() ... s.stop();
 *          (memory only, so the checked-in data stays clean; restart it for a fresh state)
 *
 * CONTRACT (the app's sync caller relies on it; see shared/notes/server.md):
 * - POST on any path, body = the request JSON as UTF-8 (the form content type is ignored). Reply
 *   always HTTP 200, {"resultCode":"SUCCESS"|"ERROR","result":...}, non-ASCII characters escaped (backslash-u).
 *   Every request needs loginName + md5-hex password of users.json, else ERROR with a Hungarian
 *   message in "result" (a string). An unknown todo, a bad upload: ERROR too. Absent values are
 *   left out, never null.
 * - checkLogin: result {etaEszkozAzon, etaBizSorsz (string of an int: the highest serial used with
 *   the user's prefix, in the request, the device's record or any stored bizonylatszam), etaBizPref,
 *   fullname}. Devices are keyed by deviceId, or by loginName when it is null.
 * - getParamList: result = object: kerekitesSarang, kerekitesApritek, kerekitesCsoportos,
 *   kerekitesEgyedi (ints, always present), atdolgozasPontossag (string); one array per ChoiceType
 *   name (FAFAJ, VALASZTEK_SARANG, ...) of {"value"}; "jogcimek" [{tipus, rovidnev}]; "sudar"
 *   [{value, sd1230, sd3050, sd50}]; "sarangSzorzok" [{kfnev, kvnev, spszorzotenyezo}].
 * - getOrganisationStructure: array of {kod, nev, szint}.  getPartners: array of {kod, nev}.
 * - getKeszlhelyList: array of places {id, azonosito, terulet, tipus, geomtext, xmin, xmax, ymin,
 *   ymax, xcenter, ycenter, fnev, szervegys, szarmfnev, leadDevice, kontenernev}, each with its
 *   work sheets nested as the array "muvlapok" (always present; its rows belong to that place id).
 * - getBefoglaloEgysList: array of units {keszlethelyid, tipus, azonosito, xkoord, ykoord,
 *   egyediAzonosito, allapot}, each with its movements nested as the array "keszletmozgasok"
 *   (download keys of JsonMapper.parseWoodRecord, in insertion order, an original before its
 *   storno), each movement with its items nested as the array "keszletmozgasTetelek" (absent when
 *   it has none). Real arrays here, not strings.
 * - setBefoglaloEgysList (befoglaloEgysegek = string of an array): upsert by (keszlethelyid,
 *   azonosito); new units get allapot 1. setKeszletmozgasList (keszletmozgasok = string, each with
 *   keszletmozgasTetelek = string): the unit is found by (keszlethelyid, befoglaloEgysegAzonosito);
 *   sztornozottBizonylatszam is stored as sztornBizszam; a resent copy is skipped. An unknown place,
 *   unit, unit type or movement tipus gives ERROR and stores nothing. The result is a message string.
 * - setPolygonList / logJson: the raw "polygons" / "json" string is kept; result is a string.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EtaServer {

    private static final List<String> OPERATIONS = Arrays.asList("TERMELESBEVETELEZES", "TERMELESKIADAS",
            "TERMELESSZTORNO", "TERMELESATMINOSITES", "TERMELESATDOLGOZAS", "TERMELESATSZALLITAS");
    private static final List<String> MODES = Arrays.asList("SARANG", "CSOPORTOS", "EGYEDI", "APRITEK");
    /** Upload-only keys that a download does not carry. */
    private static final List<String> UPLOAD_ONLY = Arrays.asList("befoglaloEgysegAzonosito", "keszlethelyid",
            "elsodlegesPartner", "masodlagosPartner", "id", "keszlmozgastetelId");

    private final HttpServer http;
    private final JSONObject users;
    private final JSONObject seed;
    private final JSONObject state;
    private final File stateFile;

    /** An error answered to the app as {"resultCode":"ERROR","result":message}. */
    private static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    private EtaServer(int port, File dataDir, File stateFile) throws IOException, JSONException {
        this.users = new JSONObject(read(new File(dataDir, "users.json")));
        this.seed = new JSONObject(read(new File(dataDir, "seed.json")));
        this.stateFile = stateFile;
        if (stateFile != null && stateFile.exists()) {
            state = new JSONObject(read(stateFile));
        } else {
            state = new JSONObject().put("devices", new JSONObject()).put("polygons", new JSONArray())
                    .put("logs", new JSONArray()).put("units", new JSONArray(seed.getJSONArray("units").toString()));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server that keeps its state in memory only. Port 0 takes any free port. */
    public static EtaServer start(int port, File dataDir) {
        return start(port, dataDir, null);
    }

    /** Starts a server that saves its state to stateFile (when not null) and reloads it from there. */
    public static EtaServer start(int port, File dataDir, File stateFile) {
        try {
            return new EtaServer(port, dataDir, stateFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad data in " + dataDir, e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
        EtaServer server = start(port, dataDir, new File(dataDir, "state.json"));
        System.out.println("EtaServer stand-in on http://127.0.0.1:" + server.getPort() + "/ with data " + dataDir);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The current state as JSON text, for tests (uploaded polygons and logs are only kept there). */
    public synchronized String stateJson() {
        return state.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = new JSONObject().put("resultCode", "SUCCESS").put("result", dispatch(request)).toString();
        } catch (Exception e) {
            String message = e instanceof Refusal ? e.getMessage() : "Hibás kérés: " + e.getMessage();
            try {
                answer = new JSONObject().put("resultCode", "ERROR").put("result", message).toString();
            } catch (JSONException never) {
                throw new IllegalStateException(never);
            }
        }
        StringBuilder ascii = new StringBuilder();
        for (char c : answer.toCharArray()) {
            ascii.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        byte[] bytes = ascii.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Object dispatch(JSONObject request) throws Exception {
        String login = text(request, "loginName");
        JSONObject user = users.optJSONObject(login == null ? "" : login);
        if (user == null || !user.getString("password").equalsIgnoreCase(String.valueOf(text(request, "password")))) {
            throw new Refusal("Hibás felhasználónév vagy jelszó!");
        }
        String todo = String.valueOf(text(request, "todo"));
        switch (todo) {
            case "checkLogin":
                return activate(request, login, user);
            case "getParamList":
                return seed.get("params");
            case "getOrganisationStructure":
                return seed.get("organisations");
            case "getPartners":
                return seed.get("partners");
            case "getKeszlhelyList":
                return seed.get("places");
            case "getBefoglaloEgysList":
                return state.get("units");
            case "setBefoglaloEgysList":
                return saveUnits(new JSONArray(request.getString("befoglaloEgysegek")));
            case "setKeszletmozgasList":
                return saveMovements(new JSONArray(request.getString("keszletmozgasok")));
            case "setPolygonList":
            case "logJson":
                boolean log = todo.equals("logJson");
                state.getJSONArray(log ? "logs" : "polygons").put(String.valueOf(text(request, log ? "json" : "polygons")));
                save();
                return "Mentve.";
            default:
                throw new Refusal("Ismeretlen művelet: " + todo);
        }
    }

    private JSONObject activate(JSONObject request, String login, JSONObject user) throws JSONException {
        String deviceId = text(request, "deviceId");
        JSONObject devices = state.getJSONObject("devices");
        JSONObject device = devices.optJSONObject(deviceId == null ? login : deviceId);
        if (device == null) {
            device = new JSONObject().put("etaEszkozAzon", String.format("ETA-%04d", devices.length() + 1)).put("etaBizSorsz", 0);
            devices.put(deviceId == null ? login : deviceId, device);
        }
        String prefix = user.getString("etaBizPref");
        int serial = Math.max(device.getInt("etaBizSorsz"), number(text(request, "etaBizSorsz")));
        JSONArray units = state.getJSONArray("units");
        for (int i = 0; i < units.length(); i++) {
            JSONArray movements = units.getJSONObject(i).getJSONArray("keszletmozgasok");
            for (int j = 0; j < movements.length(); j++) {
                String voucher = text(movements.getJSONObject(j), "bizonylatszam");
                if (voucher != null && voucher.startsWith(prefix)) {
                    serial = Math.max(serial, number(voucher.substring(voucher.lastIndexOf('/') + 1)));
                }
            }
        }
        device.put("etaBizSorsz", serial);
        save();
        return new JSONObject().put("etaEszkozAzon", device.getString("etaEszkozAzon"))
                .put("etaBizSorsz", String.valueOf(serial)).put("etaBizPref", prefix).put("fullname", user.getString("fullname"));
    }

    private String saveUnits(JSONArray uploaded) throws Exception {
        for (int i = 0; i < uploaded.length(); i++) {
            JSONObject unit = uploaded.getJSONObject(i);
            if (!hasPlace(unit.getLong("keszlethelyid"))) {
                throw new Refusal("Ismeretlen készlethely: " + unit.get("keszlethelyid"));
            }
            if (!MODES.contains(text(unit, "tipus"))) {
                throw new Refusal("Ismeretlen egységtípus: " + text(unit, "tipus"));
            }
        }
        for (int i = 0; i < uploaded.length(); i++) {
            JSONObject unit = uploaded.getJSONObject(i);
            JSONObject stored = findUnit(unit.getLong("keszlethelyid"), text(unit, "azonosito"));
            if (stored == null) {
                stored = new JSONObject().put("keszlethelyid", unit.getLong("keszlethelyid")).put("tipus", unit.getString("tipus"))
                        .put("azonosito", unit.getString("azonosito")).put("allapot", 1).put("keszletmozgasok", new JSONArray());
                state.getJSONArray("units").put(stored);
            }
            for (String key : new String[]{"xkoord", "ykoord", "egyediAzonosito"}) {
                if (unit.isNull(key)) {
                    stored.remove(key);
                } else {
                    stored.put(key, unit.get(key));
                }
            }
        }
        save();
        return "Mentve: " + uploaded.length() + " befoglaló egység.";
    }

    private String saveMovements(JSONArray uploaded) throws Exception {
        List<JSONObject[]> accepted = new ArrayList<>();
        for (int i = 0; i < uploaded.length(); i++) {
            JSONObject movement = uploaded.getJSONObject(i);
            JSONObject unit = findUnit(movement.getLong("keszlethelyid"), text(movement, "befoglaloEgysegAzonosito"));
            if (unit == null) {
                throw new Refusal("Ismeretlen befoglaló egység: " + text(movement, "befoglaloEgysegAzonosito"));
            }
            if (!OPERATIONS.contains(text(movement, "tipus"))) {
                throw new Refusal("Ismeretlen mozgástípus: " + text(movement, "tipus"));
            }
            JSONObject stored = copy(movement);
            if (stored.has("sztornozottBizonylatszam")) {
                stored.put("sztornBizszam", stored.remove("sztornozottBizonylatszam"));
            }
            if (stored.has("keszletmozgasTetelek")) {
                JSONArray items = new JSONArray(stored.getString("keszletmozgasTetelek"));
                JSONArray storedItems = new JSONArray();
                for (int j = 0; j < items.length(); j++) {
                    storedItems.put(copy(items.getJSONObject(j)));
                }
                stored.put("keszletmozgasTetelek", storedItems);
            }
            accepted.add(new JSONObject[]{unit, stored});
        }
        // A copy sent again after a lost reply matches a row stored before this request.
        Map<JSONObject, Integer> storedBefore = new IdentityHashMap<>();
        int added = 0;
        for (JSONObject[] pair : accepted) {
            JSONArray movements = pair[0].getJSONArray("keszletmozgasok");
            storedBefore.putIfAbsent(pair[0], movements.length());
            boolean resent = false;
            for (int j = 0; j < storedBefore.get(pair[0]) && !resent; j++) {
                resent = canonical(movements.get(j)).equals(canonical(pair[1]));
            }
            if (!resent) {
                movements.put(pair[1]);
                added++;
            }
        }
        save();
        return "Mentve: " + added + " készletmozgás.";
    }

    /** The non-null values of an upload object, without the upload-only keys. */
    private static JSONObject copy(JSONObject source) throws JSONException {
        JSONObject result = new JSONObject();
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!source.isNull(key) && !UPLOAD_ONLY.contains(key)) {
                result.put(key, source.get(key));
            }
        }
        return result;
    }

    /** A text form that does not depend on key order or number types. */
    private static String canonical(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, String> sorted = new TreeMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                sorted.put(key, canonical(object.get(key)));
            }
            return sorted.toString();
        }
        if (value instanceof JSONArray) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(canonical(((JSONArray) value).get(i)));
            }
            return list.toString();
        }
        return value instanceof Number ? JSONObject.numberToString((Number) value) : String.valueOf(value);
    }

    private boolean hasPlace(long id) throws JSONException {
        JSONArray places = seed.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            if (places.getJSONObject(i).getLong("id") == id) {
                return true;
            }
        }
        return false;
    }

    private JSONObject findUnit(long placeId, String identifier) throws JSONException {
        JSONArray units = state.getJSONArray("units");
        for (int i = 0; i < units.length(); i++) {
            JSONObject unit = units.getJSONObject(i);
            if (unit.getLong("keszlethelyid") == placeId && unit.getString("azonosito").equals(identifier)) {
                return unit;
            }
        }
        return null;
    }

    /** The value as text, or null when absent or JSON null (org.json flavours differ on optString). */
    private static String text(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? null : object.get(key).toString();
    }

    private static int number(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void save() {
        if (stateFile != null) {
            try {
                Files.write(stateFile.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                System.err.println("EtaServer: cannot save " + stateFile + ": " + e);
            }
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
