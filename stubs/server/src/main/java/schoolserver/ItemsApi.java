package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Activities and their signups and sessions, charitable causes, draws, the shop, school information
 * and a student's badges. Donations, draw entries and shop purchases are rows of the school's
 * "purchases" list (type DONATION, DRAW or SHOP), from which causes' totals, a student's entries and
 * points to spend are computed.
 */
public class ItemsApi implements Api {

    private static final String[] ACTIVITY_KEYS = {"id", "title", "description", "location", "type", "weekly_day",
            "regular_time", "regular_end_time", "start_time", "end_time", "deadline", "what_to_bring", "point_given",
            "allow_student_signups", "allow_parent_signups", "teacher", "years", "house", "num_students", "points",
            "enable_sessions"};
    private static final String[] CAUSE_KEYS = {"id", "title", "description", "price", "penceperpoint", "targetamount",
            "hard_limit", "available"};
    private static final String[] DRAW_KEYS = {"id", "title", "description", "price", "method", "draw_date", "years",
            "house", "gender", "min_points", "min_attendance", "max_demerits", "number_of_winners", "multiple_entries"};
    private static final String[] SHOP_KEYS = {"id", "title", "description", "price", "stock", "available", "years",
            "house", "admin_only"};
    private static final String[] INFO_KEYS = {"id", "title", "description", "link", "years", "parents", "teachers",
            "students", "governors", "added", "added_by"};

    @Override
    public void register(Map<String, Method> methods) {
        methods.put("get_activities", (state, request) -> activities(state, request, false));
        methods.put("get_my_activities", (state, request) -> activities(state, request, true));
        methods.put("activity_signup", (state, request) -> signup(state, request, true));
        methods.put("activity_cancel_signup", (state, request) -> signup(state, request, false));
        methods.put("get_activity_sessions", this::sessions);
        methods.put("get_charitable_causes", this::causes);
        methods.put("donate_to_cause", this::donate);
        methods.put("get_draw_items", this::draws);
        methods.put("enter_draw", this::enterDraw);
        methods.put("get_shop_items", this::shopItems);
        methods.put("purchase_shop_item", this::purchase);
        methods.put("get_school_information", (state, request) -> Api.data(copies(state, Auth.user(state, request).school(), "school_information", INFO_KEYS)));
        methods.put("get_student_accolades", (state, request) -> badges(state, request, "accolades"));
        methods.put("get_student_achievements", (state, request) -> badges(state, request, "achievements"));
        methods.put("get_student_milestones", (state, request) -> badges(state, request, "milestones"));
    }

    /** Every activity, or the user's own (a student's or a child's signups, a teacher's leading), as the user sees it. */
    JsonObject activities(State state, Request request, boolean mine) {
        Auth.Session user = Auth.user(state, request);
        List<String> students = students(user);
        JsonArray answer = new JsonArray();
        for (JsonElement element : State.list(user.school(), "activities")) {
            JsonObject seeded = element.getAsJsonObject();
            JsonObject activity = copy(state, seeded, ACTIVITY_KEYS);
            List<String> signedUp = signedUp(seeded, students);
            boolean leading = State.str(seeded, "teacher").equals(State.str(user.person(), "id")) && user.type().equals("teacher");
            if (!mine || leading || !signedUp.isEmpty()) {
                JsonObject teacher = State.find(State.list(user.school(), "teachers"), "id", State.str(seeded, "teacher"));
                activity.addProperty("teacher_name", teacher == null ? "" : State.str(teacher, "title") + " " + State.str(teacher, "surname"));
                activity.addProperty("signups", String.valueOf(seeded.getAsJsonArray("signups").size()));
                activity.addProperty("signed_up", signedUp.isEmpty() ? "0" : "1");
                activity.addProperty("signed_up_students", user.type().equals("parent") ? String.join(",", signedUp) : "");
                answer.add(activity);
            }
        }
        return Api.data(answer);
    }

    /** A student signs up or cancels for themself, a parent for the child in student_id. */
    JsonObject signup(State state, Request request, boolean join) {
        Auth.Session user = Auth.user(state, request);
        JsonObject activity = item(user.school(), "activities", request.get("activity"));
        JsonObject student = student(user, request);
        JsonArray signups = activity.getAsJsonArray("signups");
        JsonPrimitive id = new JsonPrimitive(State.str(student, "id"));
        if (past(activity, "deadline")) {
            throw new ApiError("Signups for this activity have closed");
        }
        if (join && !signups.contains(id)) {
            boolean allowed = user.type().equals("parent")
                    ? flag(activity, "allow_parent_signups") && flag(user.school().getAsJsonObject("site_settings"), "enable_parental_activity_signups")
                    : flag(activity, "allow_student_signups");
            if (!allowed) {
                throw new ApiError("Signups for this activity are managed by staff");
            }
            eligible(activity, student);
            int places = Integer.parseInt(State.str(activity, "num_students"));
            if (places > 0 && signups.size() >= places) {
                throw new ApiError("Sorry, no places left");
            }
            signups.add(id);
        } else if (!join) {
            signups.remove(id);
        }
        JsonObject answer = Api.done(State.str(student, "first_name") + (join ? " is signed up to " : " is no longer signed up to ") + State.str(activity, "title"));
        JsonObject data = new JsonObject();
        data.addProperty("signed_up_students", String.join(",", signedUp(activity, students(user))));
        data.addProperty("signups", String.valueOf(signups.size()));
        answer.add("data", data);
        return answer;
    }

    /** The activity's sessions; on_teamsheet names the user's students (student_id's, or all they see) picked. */
    JsonObject sessions(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        List<String> students = request.get("student_id").isEmpty() ? students(user) : List.of(State.str(student(user, request), "id"));
        JsonArray answer = new JsonArray();
        for (JsonElement element : item(user.school(), "activities", request.get("activity")).getAsJsonArray("sessions")) {
            JsonObject session = element.getAsJsonObject().deepCopy();
            List<String> names = new ArrayList<>();
            for (JsonElement picked : session.remove("teamsheet").getAsJsonArray()) {
                if (students == null || students.contains(picked.getAsString())) {
                    names.add(State.str(item(user.school(), "students", picked.getAsString()), "first_name"));
                }
            }
            session.addProperty("on_teamsheet", names.isEmpty() ? "" : String.join(", ", names) + " on the teamsheet");
            answer.add(session);
        }
        return Api.data(answer);
    }

    JsonObject causes(State state, Request request) {
        JsonObject school = Auth.user(state, request).school();
        JsonArray answer = new JsonArray();
        for (JsonElement element : State.list(school, "charitable_causes")) {
            JsonObject cause = copy(state, element.getAsJsonObject(), CAUSE_KEYS);
            cause.addProperty("total_spent", String.valueOf(spent(school, null, "DONATION", State.str(cause, "id"))));
            answer.add(cause);
        }
        return Api.data(answer);
    }

    JsonObject donate(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject cause = item(user.school(), "charitable_causes", request.get("item"));
        long target = (long) (Long.parseLong(State.str(cause, "targetamount")) * 100 / Float.parseFloat(State.str(cause, "penceperpoint")));
        if (!flag(cause, "available")) {
            throw new ApiError("This cause is currently unavailable");
        }
        if (flag(cause, "hard_limit") && spent(user.school(), null, "DONATION", request.get("item")) >= target) {
            throw new ApiError("This cause has already reached its target");
        }
        return record(user, cause, "DONATION", "Thank you for your donation");
    }

    JsonObject draws(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        String id = State.str(user.person(), "id");
        JsonArray answer = new JsonArray();
        for (JsonElement element : State.list(user.school(), "draw_items")) {
            JsonObject draw = copy(state, element.getAsJsonObject(), DRAW_KEYS);
            draw.addProperty("entries", String.valueOf(entries(user.school(), id, State.str(draw, "id"))));
            draw.addProperty("is_winner", element.getAsJsonObject().getAsJsonArray("winners").contains(new JsonPrimitive(id)) ? "1" : "0");
            answer.add(draw);
        }
        return Api.data(answer);
    }

    JsonObject enterDraw(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject draw = item(user.school(), "draw_items", request.get("item"));
        JsonObject student = user.person();
        if (!State.str(draw, "method").equals("BUYIN") || past(draw, "draw_date")) {
            throw new ApiError("This draw cannot be entered");
        }
        if (!flag(draw, "multiple_entries") && entries(user.school(), State.str(student, "id"), State.str(draw, "id")) > 0) {
            throw new ApiError("You have already entered this draw");
        }
        eligible(draw, student);
        if (!State.str(draw, "gender").isEmpty() && !State.str(draw, "gender").equals(State.str(student, "gender"))) {
            throw new ApiError("Not eligible");
        }
        if (total(user.school(), "points", student, 0) < Integer.parseInt(State.str(draw, "min_points"))
                || rows(user.school(), "demerits", row -> State.str(row, "student").equals(State.str(student, "id"))).size() > Integer.parseInt(State.str(draw, "max_demerits"))) {
            throw new ApiError("Not eligible");
        }
        return record(user, draw, "DRAW", "You have entered the draw");
    }

    JsonObject shopItems(State state, Request request) {
        return Api.data(copies(state, Auth.user(state, request).school(), "shop_items", SHOP_KEYS));
    }

    JsonObject purchase(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject item = item(user.school(), "shop_items", request.get("item"));
        int stock = Integer.parseInt(State.str(item, "stock"));
        if (!flag(item, "available") || flag(item, "admin_only")) {
            throw new ApiError("This item cannot be purchased");
        }
        if (stock == 0) {
            throw new ApiError("Out of stock");
        }
        eligible(item, user.person());
        JsonObject answer = record(user, item, "SHOP", "Thank you for your purchase");
        if (stock > 0) {
            item.addProperty("stock", String.valueOf(stock - 1));
        }
        return answer;
    }

    /** The student's (student_id's, for a parent) badges of one list, with full image URLs. */
    JsonObject badges(State state, Request request, String list) {
        Auth.Session user = Auth.user(state, request);
        String id = State.str(student(user, request), "id");
        JsonArray answer = new JsonArray();
        for (JsonElement element : State.list(user.school(), list)) {
            if (State.str(element.getAsJsonObject(), "student").equals(id)) {
                JsonObject badge = element.getAsJsonObject().deepCopy();
                badge.remove("student");
                badge.addProperty("image", state.baseUrl + State.str(badge, "image"));
                answer.add(badge);
            }
        }
        return Api.data(answer);
    }

    /** Copies of a list's items, as copy() makes them. */
    private static JsonArray copies(State state, JsonObject school, String list, String[] keys) {
        JsonArray copies = new JsonArray();
        for (JsonElement element : State.list(school, list)) {
            copies.add(copy(state, element.getAsJsonObject(), keys));
        }
        return copies;
    }

    /** A copy of an item with the given keys, plus its image as a full URL. */
    private static JsonObject copy(State state, JsonObject item, String[] keys) {
        JsonObject copy = new JsonObject();
        for (String key : keys) {
            copy.addProperty(key, State.str(item, key));
        }
        copy.addProperty("image", state.baseUrl + State.str(item, "image"));
        return copy;
    }

    private static JsonObject item(JsonObject school, String list, String id) {
        JsonObject item = State.find(State.list(school, list), "id", id);
        if (item == null) {
            throw new ApiError("Not found");
        }
        return item;
    }

    /** The ids of the students a user acts for: a student themself, a parent's children; null (everyone) for staff. */
    private static List<String> students(Auth.Session user) {
        if (user.type().equals("teacher")) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        if (user.type().equals("parent")) {
            user.person().getAsJsonArray("children").forEach(child -> ids.add(child.getAsString()));
        } else {
            ids.add(State.str(user.person(), "id"));
        }
        return ids;
    }

    /** The student a call is about: student_id (one of a parent's children, or any for staff), else the user. */
    private static JsonObject student(Auth.Session user, Request request) {
        String id = request.get("student_id");
        List<String> allowed = students(user);
        if (id.isEmpty() && user.type().equals("student")) {
            return user.person();
        }
        if (allowed != null && !allowed.contains(id)) {
            throw new ApiError("Not found");
        }
        return item(user.school(), "students", id);
    }

    /** Which of the students (none for staff, null) are signed up to the activity. */
    private static List<String> signedUp(JsonObject activity, List<String> students) {
        List<String> ids = new ArrayList<>();
        for (JsonElement id : activity.getAsJsonArray("signups")) {
            if (students != null && students.contains(id.getAsString())) {
                ids.add(id.getAsString());
            }
        }
        return ids;
    }

    /** Fails unless the student's year is in the item's years ("" = all) and house matches ("" = any). */
    private static void eligible(JsonObject item, JsonObject student) {
        String years = State.str(item, "years");
        String house = State.str(item, "house");
        if ((!years.isEmpty() && !Arrays.asList(years.split(",")).contains(State.str(student, "year_group")))
                || (!house.isEmpty() && !house.equals(State.str(student, "house")))) {
            throw new ApiError("Not eligible");
        }
    }

    /** Records the student's spending of the item's price, if their points to spend cover it. */
    private static JsonObject record(Auth.Session user, JsonObject item, String type, String message) {
        JsonObject school = user.school();
        JsonObject student = user.person();
        int price = Integer.parseInt(State.str(item, "price"));
        long since = Long.parseLong(State.str(school.getAsJsonObject("site_settings"), "spend_points_from"));
        long balance = total(school, "points", student, since) - spent(school, State.str(student, "id"), null, null)
                - (flag(school.getAsJsonObject("site_settings"), "demerits_deduct_points") ? total(school, "demerits", student, 0) : 0);
        if (price > balance) {
            throw new ApiError("Not enough points");
        }
        JsonArray purchases = State.list(school, "purchases");
        JsonObject purchase = new JsonObject();
        purchase.addProperty("id", State.nextId(purchases));
        purchase.addProperty("student", State.str(student, "id"));
        purchase.addProperty("type", type);
        purchase.addProperty("item", State.str(item, "id"));
        purchase.addProperty("points_spent", String.valueOf(price));
        purchase.addProperty("time_purchased", State.now());
        purchases.add(purchase);
        return Api.done(message);
    }

    /** Points spent in purchases, narrowed to a student, a type and an item where these are not null. */
    private static long spent(JsonObject school, String student, String type, String item) {
        return rows(school, "purchases", row -> (student == null || State.str(row, "student").equals(student))
                && (type == null || State.str(row, "type").equals(type)) && (item == null || State.str(row, "item").equals(item)))
                .stream().mapToLong(row -> Long.parseLong(State.str(row, "points_spent"))).sum();
    }

    private static long entries(JsonObject school, String student, String draw) {
        return rows(school, "purchases", row -> State.str(row, "student").equals(student) && State.str(row, "type").equals("DRAW")
                && State.str(row, "item").equals(draw)).size();
    }

    /** The sum of the student's values in a list (points, demerits) since a time. */
    private static long total(JsonObject school, String list, JsonObject student, long since) {
        return rows(school, list, row -> State.str(row, "student").equals(State.str(student, "id")) && Long.parseLong(State.str(row, "timestamp")) >= since)
                .stream().mapToLong(row -> Long.parseLong(State.str(row, "value"))).sum();
    }

    private static List<JsonObject> rows(JsonObject school, String list, Predicate<JsonObject> filter) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : State.list(school, list)) {
            if (filter.test(element.getAsJsonObject())) {
                rows.add(element.getAsJsonObject());
            }
        }
        return rows;
    }

    private static boolean flag(JsonObject object, String key) {
        return State.str(object, key).equals("1");
    }

    private static boolean past(JsonObject object, String key) {
        long time = Long.parseLong(State.str(object, key));
        return time > 0 && time <= System.currentTimeMillis() / 1000;
    }
}
