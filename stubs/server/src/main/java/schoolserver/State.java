package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server's data for one run: seed.json as a Gson tree, which the calls read and change, plus
 * the open sessions.
 */
public final class State {

    /** "@day", "@day+7", "@day-3 09:30": local midnight of today plus days, plus hours:minutes. */
    private static final Pattern DAY = Pattern.compile("@day([+-]\\d+)?(?: (\\d{1,2}):(\\d{2}))?");

    public final JsonObject root;
    public final Map<String, Auth.Session> sessions = new HashMap<>();
    /** This server's own address, e.g. for image URLs the app fetches. */
    public final String baseUrl;

    State(int port) {
        baseUrl = "http://127.0.0.1:" + port + "/";
        try (Reader reader = new InputStreamReader(State.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        resolveDays(root);
    }

    public JsonArray schools() {
        return root.getAsJsonArray("schools");
    }

    /** The school with this short name, or null. */
    public JsonObject school(String shortName) {
        return find(schools(), "short_name", shortName);
    }

    /** The list under this name, made empty if the seed has none. */
    public static JsonArray list(JsonObject owner, String name) {
        if (!owner.has(name)) {
            owner.add(name, new JsonArray());
        }
        return owner.getAsJsonArray(name);
    }

    /** The first object of the list whose key has this value, or null. */
    public static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement element : list) {
            JsonObject object = element.getAsJsonObject();
            if (str(object, key).equals(value)) {
                return object;
            }
        }
        return null;
    }

    /** A string value, "" when absent. */
    public static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** One more than the highest "id" in the list, as a string. */
    public static String nextId(JsonArray list) {
        long max = 0;
        for (JsonElement element : list) {
            max = Math.max(max, Long.parseLong(str(element.getAsJsonObject(), "id")));
        }
        return String.valueOf(max + 1);
    }

    /** Now in unix seconds, as a string. */
    public static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static void resolveDays(JsonElement element) {
        if (element.isJsonObject()) {
            for (Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (isDay(value)) {
                    entry.setValue(day(value.getAsString()));
                } else {
                    resolveDays(value);
                }
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                if (isDay(array.get(i))) {
                    array.set(i, day(array.get(i).getAsString()));
                } else {
                    resolveDays(array.get(i));
                }
            }
        }
    }

    private static boolean isDay(JsonElement value) {
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && DAY.matcher(value.getAsString()).matches();
    }

    private static JsonPrimitive day(String text) {
        Matcher m = DAY.matcher(text);
        m.matches();
        long days = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        int hours = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        int minutes = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        long seconds = LocalDate.now().plusDays(days).atTime(hours, minutes).atZone(ZoneId.systemDefault()).toEpochSecond();
        return new JsonPrimitive(String.valueOf(seconds));
    }
}
