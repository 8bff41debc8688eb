package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/** Signing in and out: the session a login opens, and the user data the app keeps for it. */
public class LoginApi implements Api {

    /** The school keys School.updateSiteSettings reads that the seed keeps on the school object. */
    private static final String[] SCHOOL_KEYS = {"full_name", "lea", "short_name", "sso_method", "parent_sso_option",
            "student_sso_option", "teacher_sso_option"};
    private static final String[] STUDENT_KEYS = {"first_name", "last_name", "year_group", "tutor_group", "house", "gender"};

    @Override
    public void register(Map<String, Method> methods) {
        methods.put("login", this::login);
        methods.put("check_login", this::checkLogin);
        methods.put("logout", (state, request) -> {
            Auth.end(state, request);
            return Api.done("");
        });
    }

    JsonObject login(State state, Request request) {
        JsonObject school = state.school(request.get("school"));
        if (school == null) {
            throw new ApiError("School not found");
        }
        boolean parent = request.get("is_parent").equals("1");
        String name = request.get("username");
        String type = parent ? "parent" : "teacher";
        JsonObject person = parent ? State.find(State.list(school, "parents"), "email", name)
                : State.find(State.list(school, "teachers"), "username", name);
        if (person == null && !parent) {
            type = "student";
            person = State.find(State.list(school, "students"), "username", name);
        }
        if (person == null || !State.str(person, "password").equals(request.get("password"))) {
            throw new ApiError(parent ? "Incorrect e-mail or password" : "Incorrect username or password");
        }
        return Api.data(loginData(state, school, type, person));
    }

    /** Opens a session; the answer of every login method (User.didReceiveAPIResponse "login"). */
    public static JsonObject loginData(State state, JsonObject school, String type, JsonObject person) {
        JsonObject data = sessionData(school, type, person);
        JsonObject details = new JsonObject();
        String id = State.str(person, "id");
        if (type.equals("teacher")) {
            details.addProperty("teacher_id", id);
            for (String key : new String[]{"username", "title", "surname", "role", "permissions", "subject",
                    "allowance_adjustment", "show_classes_for"}) {
                details.add(key, person.get(key));
                data.remove(key);
            }
        } else if (type.equals("student")) {
            details = data.remove("student_details").getAsJsonObject();
            details.remove("id");
            details.addProperty("student_id", id);
            details.addProperty("username", State.str(person, "username"));
        } else {
            details.addProperty("id", id);
            details.addProperty("email", State.str(person, "email"));
            details.addProperty("name", State.str(person, "name"));
            details.add("children", data.remove("parent_details").getAsJsonObject().get("children"));
        }
        if (!type.equals("teacher")) {
            details.addProperty("role", type);
        }
        data.add("details", details);
        data.addProperty("type", type);
        data.addProperty("auth_token", Auth.start(state, school, type, person));
        return data;
    }

    JsonObject checkLogin(State state, Request request) {
        Auth.Session session = Auth.user(state, request);
        return Api.data(sessionData(session.school(), session.type(), session.person()));
    }

    /** The answer of check_login: the user's own data by type, their counts and the school's settings. */
    static JsonObject sessionData(JsonObject school, String type, JsonObject person) {
        JsonObject data = new JsonObject();
        if (type.equals("teacher")) {
            for (String key : new String[]{"subject", "permissions", "allowance_adjustment", "show_classes_for", "quota"}) {
                data.add(key, person.get(key));
            }
            JsonObject settings = school.getAsJsonObject("site_settings");
            long start = Long.parseLong(State.str(settings, "quota_start_date"));
            long awarded = 0;
            for (JsonElement point : State.list(school, "points")) {
                JsonObject p = point.getAsJsonObject();
                if (State.str(p, "teacher").equals(State.str(person, "id")) && Long.parseLong(State.str(p, "timestamp")) >= start) {
                    awarded += Long.parseLong(State.str(p, "value"));
                }
            }
            data.addProperty("quota_remaining", String.valueOf(Math.max(0, Long.parseLong(State.str(person, "quota")) - awarded)));
            data.addProperty("quota_reset", String.valueOf(start + 7 * 86400));
        } else if (type.equals("student")) {
            data.add("student_details", student(school, person));
        } else {
            JsonArray children = new JsonArray();
            for (JsonElement id : person.getAsJsonArray("children")) {
                JsonObject child = student(school, State.find(State.list(school, "students"), "id", id.getAsString()));
                child.addProperty("attendance", attendance(school, id.getAsString()));
                children.add(child);
            }
            JsonObject details = new JsonObject();
            details.add("children", children);
            data.add("parent_details", details);
        }
        data.add("notification_counts", notificationCounts(school, type, person));
        JsonObject siteSettings = school.getAsJsonObject("site_settings").deepCopy();
        for (String key : SCHOOL_KEYS) {
            siteSettings.add(key, school.get(key));
        }
        data.add("site_settings", siteSettings);
        return data;
    }

    /** A student's details with their totals (check_login's student_details; a parent's children add attendance). */
    public static JsonObject student(JsonObject school, JsonObject student) {
        String id = State.str(student, "id");
        JsonObject details = new JsonObject();
        details.addProperty("id", id);
        for (String key : STUDENT_KEYS) {
            details.add(key, student.get(key));
        }
        long points = sum(school, "points", id, "value", null);
        long demerits = sum(school, "demerits", id, "value", null);
        long donated = sum(school, "purchases", id, "points_spent", "DONATION");
        long spent = sum(school, "purchases", id, "points_spent", null) - donated;
        long deducted = State.str(school.getAsJsonObject("site_settings"), "demerits_deduct_points").equals("1") ? demerits : 0;
        details.addProperty("points", String.valueOf(points));
        details.addProperty("demerits", String.valueOf(demerits));
        details.addProperty("demerit_count", String.valueOf(sum(school, "demerits", id, null, null)));
        details.addProperty("to_spend", String.valueOf(points - spent - donated - deducted));
        details.addProperty("donated", String.valueOf(donated));
        details.addProperty("spent", String.valueOf(spent));
        return details;
    }

    /** The percentage of the student's marked sessions not absent, "" when none are marked. */
    public static String attendance(JsonObject school, String id) {
        long sessions = 0;
        long present = 0;
        for (JsonElement element : State.list(school, "attendance")) {
            JsonObject mark = element.getAsJsonObject();
            if (State.str(mark, "student").equals(id)) {
                sessions++;
                present += State.str(mark, "description").startsWith("Absent") ? 0 : 1;
            }
        }
        return sessions == 0 ? "" : String.valueOf(Math.round(1000.0 * present / sessions) / 10.0);
    }

    /** The sum of the key's values (or the count, key null) of the student's rows, of one type when given. */
    private static long sum(JsonObject school, String list, String student, String key, String type) {
        long total = 0;
        for (JsonElement element : State.list(school, list)) {
            JsonObject row = element.getAsJsonObject();
            if (State.str(row, "student").equals(student) && (type == null || State.str(row, "type").equals(type))) {
                total += key == null ? 1 : Long.parseLong(State.str(row, key));
            }
        }
        return total;
    }

    /** Unread conversations ("conversations", a ContentType name); parents also get an entry per child. */
    static JsonObject notificationCounts(JsonObject school, String type, JsonObject person) {
        String member = type.charAt(0) + State.str(person, "id");
        long unread = 0;
        for (JsonElement element : State.list(school, "conversations")) {
            JsonObject conversation = element.getAsJsonObject();
            JsonArray messages = conversation.getAsJsonArray("messages");
            if (conversation.getAsJsonArray("members").contains(new JsonPrimitive(member)) && !messages.isEmpty()) {
                JsonObject last = messages.get(messages.size() - 1).getAsJsonObject();
                String read = State.str(conversation.getAsJsonObject("last_read"), member);
                if (!State.str(last, "from").equals(member) && (read.isEmpty() || Long.parseLong(State.str(last, "sent")) > Long.parseLong(read))) {
                    unread++;
                }
            }
        }
        JsonObject counts = new JsonObject();
        counts.addProperty("conversations", unread);
        if (type.equals("parent")) {
            JsonObject children = new JsonObject();
            for (JsonElement id : person.getAsJsonArray("children")) {
                children.add(id.getAsString(), new JsonObject());
            }
            counts.add("childNotificationCounts", children);
        }
        return counts;
    }
}
