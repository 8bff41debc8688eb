package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A teacher's groups and their students, awards of points and demerits, and search. */
public class TeacherApi implements Api {

    private static final DateTimeFormatter SLOT_LABEL = DateTimeFormatter.ofPattern("EEE d MMM HH:mm");

    @Override
    public void register(Map<String, Method> methods) {
        methods.put("get_teacher_classes", (state, request) -> classes(state, request, c -> State.str(c, "teacher").equals(me(state, request))));
        methods.put("get_tutor_groups", this::getTutorGroups);
        methods.put("get_class_students", (state, request) -> members(state, request, ids(school(state, request), "classes", "id", request.get("class_id"))));
        methods.put("get_tutor_group_students", (state, request) -> members(state, request, s -> State.str(s, "tutor_group").equals(request.get("tutor_group"))));
        methods.put("get_activity_signups", (state, request) -> members(state, request, ids(school(state, request), "activities", "id", request.get("activity"))));
        methods.put("get_subjects", (state, request) -> Api.data(State.list(school(state, request), "subjects").deepCopy()));
        methods.put("get_interventions", this::getInterventions);
        methods.put("check_student_availability_for_intervention", this::checkAvailability);
        methods.put("award_points", (state, request) -> award(state, request, "points"));
        methods.put("award_demerits", (state, request) -> award(state, request, "demerits"));
        methods.put("student_search", (state, request) -> members(state, request, s -> (State.str(s, "first_name") + " " + State.str(s, "last_name")).toLowerCase().contains(request.get("query").toLowerCase())));
        methods.put("class_search", (state, request) -> classes(state, request, c -> (State.str(c, "name") + " " + State.str(c, "subject")).toLowerCase().contains(request.get("query").toLowerCase())));
    }

    /** A student's points total: points given, less demerits where the school deducts them. */
    public static int studentPoints(JsonObject school, String studentId) {
        int total = sum(school, "points", p -> State.str(p, "student").equals(studentId));
        if (State.str(school.getAsJsonObject("site_settings"), "demerits_deduct_points").equals("1")) {
            total -= sum(school, "demerits", d -> State.str(d, "student").equals(studentId));
        }
        return total;
    }

    /** A teacher's points left to award: the quota less the points given since quota_start_date. */
    public static int quotaRemaining(JsonObject school, JsonObject teacher) {
        long since = Long.parseLong(State.str(school.getAsJsonObject("site_settings"), "quota_start_date"));
        return Integer.parseInt(State.str(teacher, "quota")) - sum(school, "points",
                p -> State.str(p, "teacher").equals(State.str(teacher, "id")) && Long.parseLong(State.str(p, "timestamp")) >= since);
    }

    private static int sum(JsonObject school, String list, Predicate<JsonObject> filter) {
        int total = 0;
        for (JsonElement element : State.list(school, list)) {
            if (filter.test(element.getAsJsonObject())) {
                total += Integer.parseInt(State.str(element.getAsJsonObject(), "value"));
            }
        }
        return total;
    }

    private static JsonObject school(State state, Request request) {
        return Auth.user(state, request).school();
    }

    private static String me(State state, Request request) {
        return State.str(Auth.user(state, request).person(), "id");
    }

    /** Students whose id is in the "students" or "signups" list of the item with this key value. */
    private static Predicate<JsonObject> ids(JsonObject school, String list, String key, String value) {
        JsonObject item = State.find(State.list(school, list), key, value);
        if (item == null) {
            throw new ApiError("Not found");
        }
        JsonArray ids = item.has("students") ? item.getAsJsonArray("students") : item.getAsJsonArray("signups");
        return s -> ids.contains(s.get("id"));
    }

    /** The students that pass the filter, in the shape GroupMember (and ConversationMember for student_search) reads, with their points totals. */
    private JsonObject members(State state, Request request, Predicate<JsonObject> filter) {
        JsonObject school = school(state, request);
        JsonArray members = new JsonArray();
        for (JsonElement element : State.list(school, "students")) {
            JsonObject student = element.getAsJsonObject();
            if (filter.test(student)) {
                JsonObject member = new JsonObject();
                member.addProperty("id", State.str(student, "id"));
                for (String key : new String[]{"first_name", "last_name", "year_group", "tutor_group", "house", "upn"}) {
                    member.addProperty(key, State.str(student, key));
                }
                member.addProperty("points", String.valueOf(studentPoints(school, State.str(student, "id"))));
                member.addProperty("photo_url", state.baseUrl + "images/photo.png?student=" + State.str(student, "id"));
                members.add(member);
            }
        }
        return Api.data(members);
    }

    /** The classes that pass the filter, in the shape Group.classesWithAPIResponse reads. */
    private JsonObject classes(State state, Request request, Predicate<JsonObject> filter) {
        JsonObject school = school(state, request);
        JsonArray classes = new JsonArray();
        for (JsonElement element : State.list(school, "classes")) {
            JsonObject group = element.getAsJsonObject();
            if (filter.test(group)) {
                JsonObject item = new JsonObject();
                JsonObject teacher = State.find(State.list(school, "teachers"), "id", State.str(group, "teacher"));
                for (String key : new String[]{"id", "name", "subject", "teacher"}) {
                    item.addProperty(key, State.str(group, key));
                }
                for (String key : new String[]{"title", "initials", "surname"}) {
                    item.addProperty(key, State.str(teacher, key));
                }
                classes.add(item);
            }
        }
        return Api.data(classes);
    }

    JsonObject getTutorGroups(State state, Request request) {
        JsonArray names = new JsonArray();
        for (JsonElement element : State.list(school(state, request), "tutor_groups")) {
            if (State.str(element.getAsJsonObject(), "tutor").equals(me(state, request))) {
                names.add(State.str(element.getAsJsonObject(), "name"));
            }
        }
        return Api.data(names);
    }

    JsonObject getInterventions(State state, Request request) {
        JsonArray types = new JsonArray();
        for (JsonElement element : State.list(school(state, request), "intervention_types")) {
            JsonObject type = new JsonObject();
            type.addProperty("id", State.str(element.getAsJsonObject(), "id"));
            type.addProperty("title", State.str(element.getAsJsonObject(), "title"));
            types.add(type);
        }
        return Api.data(types);
    }

    /** The type's slots on the next five school days; a slot is taken when a student has an intervention then. */
    JsonObject checkAvailability(State state, Request request) {
        JsonObject school = school(state, request);
        JsonObject type = State.find(State.list(school, "intervention_types"), "id", request.get("intervention_type"));
        if (type == null) {
            throw new ApiError("Not found");
        }
        List<String> students = studentIds(request);
        JsonArray slots = new JsonArray();
        LocalDate day = LocalDate.now();
        while (slots.size() < 5) {
            day = day.plusDays(1);
            if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
                continue;
            }
            ZonedDateTime time = day.atTime(LocalTime.parse(State.str(type, "time"))).atZone(ZoneId.systemDefault());
            String timestamp = String.valueOf(time.toEpochSecond());
            List<String> blocking = new ArrayList<>();
            for (JsonElement element : State.list(school, "interventions")) {
                JsonObject booked = element.getAsJsonObject();
                if (students.contains(State.str(booked, "student")) && State.str(booked, "date").equals(timestamp)) {
                    JsonObject student = State.find(State.list(school, "students"), "id", State.str(booked, "student"));
                    JsonObject bookedType = State.find(State.list(school, "intervention_types"), "id", State.str(booked, "type"));
                    blocking.add(State.str(student, "first_name") + " " + State.str(student, "last_name") + ": " + State.str(bookedType, "title"));
                }
            }
            JsonObject slot = new JsonObject();
            slot.addProperty("timestamp", timestamp);
            slot.addProperty("label", time.format(SLOT_LABEL));
            slot.addProperty("available", blocking.isEmpty());
            if (!blocking.isEmpty()) {
                slot.addProperty("is_holiday", "false");
                slot.addProperty("blocking_interventions", String.join(", ", blocking));
            }
            slots.add(slot);
        }
        return Api.data(slots);
    }

    /** One point or demerit per student, and for a demerit with a slot, the intervention booked then. */
    JsonObject award(State state, Request request, String list) {
        Auth.Session session = Auth.user(state, request);
        JsonObject school = session.school();
        List<String> students = studentIds(request);
        int value = Integer.parseInt(request.get("value"));
        if (list.equals("points") && value * students.size() > quotaRemaining(school, session.person())) {
            throw new ApiError("You do not have enough points left to award");
        }
        for (String student : students) {
            JsonObject award = new JsonObject();
            award.addProperty("id", State.nextId(State.list(school, list)));
            award.addProperty("student", student);
            award.addProperty("teacher", State.str(session.person(), "id"));
            for (String key : new String[]{"class_id", "subject", "reason", "value", "comments"}) {
                award.addProperty(key, request.get(key));
            }
            award.addProperty("timestamp", State.now());
            State.list(school, list).add(award);
            if (!request.get("intervention_type").isEmpty() && !request.get("intervention_date").isEmpty()) {
                JsonObject intervention = new JsonObject();
                intervention.addProperty("id", State.nextId(State.list(school, "interventions")));
                intervention.addProperty("student", student);
                intervention.addProperty("teacher", State.str(session.person(), "id"));
                intervention.addProperty("type", request.get("intervention_type"));
                intervention.addProperty("subject", request.get("subject"));
                intervention.addProperty("comments", request.get("comments"));
                intervention.addProperty("date", request.get("intervention_date"));
                intervention.addProperty("added", State.now());
                State.list(school, "interventions").add(intervention);
            }
        }
        return Api.done(list.equals("points") ? "Points awarded" : "Demerits recorded");
    }

    /** The post's "students", written by the app as "[201, 202]". */
    private static List<String> studentIds(Request request) {
        List<String> ids = new ArrayList<>();
        for (String id : request.get("students").replaceAll("[\\[\\] ]", "").split(",")) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }
}
