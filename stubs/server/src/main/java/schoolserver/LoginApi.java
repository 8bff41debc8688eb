/*
 * Registers the login-related API methods in a name-to-handler map and serves two HTML pages on
 * the HttpServer. Each login path (password, a parent's one-time code, or a single sign-on code)
 * finds a User in the school's JSON lists and then goes through signIn. signIn refuses students
 * unless the school's enable_student_logins is "1", stores the device token and app version on the
 * person, and builds the answer with loginData. loginData reshapes sessionData by user type and
 * opens a session through Auth.start, while check_login reuses sessionData for the current
 * session's user. The /api_sdk.php page adds each code it issues to the root's sso_codes list
 * while holding a lock on state, and login_sso removes a code once it finds it with a matching
 * method. Student totals, attendance and unread-conversation counts are worked out on each call by
 * scanning the school's lists.
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Signing in and out: the session a login opens, and the user data the app keeps for it. Logins by password,
 * by a parent's one-time code (get_login_token prints it to the server's log, as no mail can be sent here) and
 * by single sign-on. The sign-in service is a plain stand-in served here: /sso asks for the e-mail address the
 * service knows the user by, and the result page /api_sdk.php shows, in a pre block, the code login_sso accepts
 * for the user of that address.
 */
public class LoginApi implements Api {

    /** The school keys School.updateSiteSettings reads that the seed keeps on the school object. */
    private static final String[] SCHOOL_KEYS = {"full_name", "lea", "short_name", "sso_method", "parent_sso_option",
            "student_sso_option", "teacher_sso_option"};
    private static final String[] STUDENT_KEYS = {"first_name", "last_name", "year_group", "tutor_group", "house", "gender"};
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A user a login names, with their school and type. */
    private record User(JsonObject school, String type, JsonObject person) {
    }

    @Override
    public void register(Map<String, Method> methods) {
        methods.put("login", this::login);
        methods.put("get_login_token", this::getLoginToken);
        methods.put("login_with_token", this::loginWithToken);
        methods.put("get_sso_auth_url", (state, request) -> Api.data(new JsonPrimitive(state.baseUrl + "sso?method="
                + request.get("method") + "&school=" + State.str(school(state, request), "short_name"))));
        methods.put("login_sso", this::loginSso);
        methods.put("check_login", this::checkLogin);
        methods.put("logout", (state, request) -> {
            Auth.end(state, request);
            return Api.done("");
        });
        methods.put("change_password", this::changePassword);
        methods.put("update_device_notification_token", (state, request) -> {
            device(Auth.user(state, request).person(), request);
            return Api.done("");
        });
    }

    /** The sign-in service stand-in: its sign-in page and the result page the app reads the code from. */
    @Override
    public void serve(HttpServer server, State state) {
        server.createContext("/sso", exchange -> {
            Map<String, String> query = query(exchange);
            page(exchange, "<h2>Sign in with " + query.get("method") + "</h2><form action=\"/api_sdk.php\">"
                    + "<input type=\"hidden\" name=\"method\" value=\"" + query.get("method") + "\">"
                    + "<input type=\"hidden\" name=\"school\" value=\"" + query.get("school") + "\">"
                    + "<input type=\"email\" name=\"email\" placeholder=\"E-mail\"><button>Sign in</button></form>");
        });
        server.createContext("/api_sdk.php", exchange -> {
            Map<String, String> query = query(exchange);
            JsonObject issued = new JsonObject();
            issued.addProperty("code", UUID.randomUUID().toString().replace("-", ""));
            for (String key : new String[]{"method", "school", "email"}) {
                issued.addProperty(key, query.getOrDefault(key, ""));
            }
            synchronized (state) {
                State.list(state.root, "sso_codes").add(issued);
            }
            JsonObject data = new JsonObject();
            data.add(State.str(issued, "method").equals("FIREFLY") ? "ffauth_secret" : "code", issued.get("code"));
            data.add("school", issued.get("school"));
            JsonObject result = new JsonObject();
            result.add("data", data);
            page(exchange, "<pre>" + result + "</pre>");
        });
    }

    JsonObject login(State state, Request request) {
        boolean parent = request.get("is_parent").equals("1");
        User user = user(school(state, request), parent ? "parent" : "student_or_teacher", parent ? "email" : "username", request.get("username"));
        if (user == null || !State.str(user.person(), "password").equals(request.get("password"))) {
            throw new ApiError(parent ? "Incorrect e-mail or password" : "Incorrect username or password");
        }
        return signIn(state, user, request);
    }

    /** Makes a parent's one-time login code and prints it to the log, where mail would send it. */
    JsonObject getLoginToken(State state, Request request) {
        JsonObject school = school(state, request);
        String email = request.get("username");
        JsonObject parent = State.find(State.list(school, "parents"), "email", email);
        if (parent == null) {
            throw new ApiError("No parent account at this school uses that e-mail address");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        parent.addProperty("login_token", code);
        System.out.println("Login code for " + email + " at " + State.str(school, "short_name") + ": " + code);
        return Api.done("A login code has been sent to " + email);
    }

    JsonObject loginWithToken(State state, Request request) {
        JsonObject school = school(state, request);
        JsonObject parent = State.find(State.list(school, "parents"), "email", request.get("username"));
        if (parent == null || !parent.has("login_token") || !State.str(parent, "login_token").equals(request.get("token"))) {
            throw new ApiError("Incorrect login code");
        }
        parent.remove("login_token");
        return signIn(state, new User(school, "parent", parent), request);
    }

    /** Takes a code the sign-in service issued (once) and signs in its user of the given user_type by e-mail. */
    JsonObject loginSso(State state, Request request) {
        JsonObject school = school(state, request);
        JsonArray codes = State.list(state.root, "sso_codes");
        JsonObject issued = State.find(codes, "code", request.get("code"));
        if (issued == null || !State.str(issued, "method").equals(request.get("method"))) {
            throw new ApiError("Your sign-in has expired. Please try again.");
        }
        codes.remove(issued);
        User user = user(school, request.get("user_type"), "email", State.str(issued, "email"));
        if (user == null) {
            throw new ApiError("No account at this school matches your " + request.get("method") + " login");
        }
        return signIn(state, user, request);
    }

    JsonObject changePassword(State state, Request request) {
        JsonObject person = Auth.user(state, request).person();
        String password = request.get("password");
        if (password.isEmpty() || !password.equals(request.get("password_confirm"))) {
            throw new ApiError(password.isEmpty() ? "Please enter a new password" : "The passwords you entered do not match");
        }
        person.addProperty("password", password);
        return Api.done("Your password has been changed");
    }

    private static JsonObject school(State state, Request request) {
        JsonObject school = state.school(request.get("school"));
        if (school == null) {
            throw new ApiError("School not found");
        }
        return school;
    }

    /** The user whose key has this value: a parent for user type "parent", else a teacher or a student; or null. */
    private static User user(JsonObject school, String userType, String key, String value) {
        String[] types = userType.equals("parent") ? new String[]{"parent"}
                : userType.equals("student_or_teacher") ? new String[]{"teacher", "student"} : new String[0];
        for (String type : types) {
            JsonObject person = State.find(State.list(school, type + "s"), key, value);
            if (person != null) {
                return new User(school, type, person);
            }
        }
        return null;
    }

    /** A login's answer; students are refused while the school's student logins are off. */
    private static JsonObject signIn(State state, User user, Request request) {
        if (user.type().equals("student") && !State.str(user.school(), "enable_student_logins").equals("1")) {
            throw new ApiError("Student logins are not currently enabled at this school.");
        }
        device(user.person(), request);
        return Api.data(loginData(state, user.school(), user.type(), user.person()));
    }

    /** Keeps the device's push token and app version on the user, as check_login gives them back. */
    private static void device(JsonObject person, Request request) {
        person.addProperty("device_notification_token", request.get("device_notification_token"));
        person.addProperty("app_version", request.get("app_version"));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void page(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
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
        JsonObject data = sessionData(session.school(), session.type(), session.person());
        data.addProperty("device_notification_token", State.str(session.person(), "device_notification_token"));
        data.addProperty("app_version", State.str(session.person(), "app_version"));
        return Api.data(data);
    }

    /** The answer of check_login: the user's own data by type, their counts and the school's settings. */
    static JsonObject sessionData(JsonObject school, String type, JsonObject person) {
        JsonObject data = new JsonObject();
        if (type.equals("teacher")) {
            for (String key : new String[]{"subject", "permissions", "allowance_adjustment", "show_classes_for", "quota"}) {
                data.add(key, person.get(key));
            }
            long start = Long.parseLong(State.str(school.getAsJsonObject("site_settings"), "quota_start_date"));
            data.addProperty("quota_remaining", String.valueOf(Math.max(0, TeacherApi.quotaRemaining(school, person))));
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
        details.addProperty("points", String.valueOf(points));
        details.addProperty("demerits", String.valueOf(demerits));
        details.addProperty("demerit_count", String.valueOf(sum(school, "demerits", id, null, null)));
        // the points earned to spend: the app takes spent, donated and (where the school deducts them) demerits off itself
        details.addProperty("to_spend", String.valueOf(points));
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
