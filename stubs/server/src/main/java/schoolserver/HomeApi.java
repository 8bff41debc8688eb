package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The home screens: the dashboards (get_profile, own or a student's with student_id) and the timetable. Every
 * number is computed from the school's lists at the time of the call, so what other areas add (points,
 * demerits, interventions, badges, purchases, homework) shows on the next call. Since is
 * site_settings.show_points_from.
 */
public class HomeApi implements Api {

    private static final long DAY = 86400;

    @Override
    public void register(Map<String, Method> methods) {
        methods.put("get_profile", this::getProfile);
        methods.put("get_timetable", this::getTimetable);
    }

    JsonObject getProfile(State state, Request request) {
        Auth.Session session = Auth.user(state, request);
        JsonObject student = student(session, request);
        return Api.data(student == null ? teacherProfile(session.school(), session.person())
                : studentProfile(state, session.school(), student));
    }

    JsonObject getTimetable(State state, Request request) {
        Auth.Session session = Auth.user(state, request);
        JsonObject student = student(session, request);
        JsonObject school = session.school();
        List<JsonObject> lessons = items(school, "timetable", null, null);
        lessons.sort(Comparator.comparing(l -> State.str(l, "day_order") + State.str(l, "start_time")));
        JsonArray all = new JsonArray();
        for (JsonObject lesson : lessons) {
            JsonObject group = State.find(State.list(school, "classes"), "id", State.str(lesson, "class_id"));
            if (student == null ? !State.str(group, "teacher").equals(State.str(session.person(), "id"))
                    : !group.getAsJsonArray("students").contains(student.get("id"))) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("code", State.str(group, "name"));
            item.addProperty("subject", State.str(group, "subject"));
            for (String key : new String[]{"start_time", "end_time", "day_order", "day_name", "period_name", "room"}) {
                item.addProperty(key, State.str(lesson, key));
            }
            if (student != null) {
                JsonObject teacher = State.find(State.list(school, "teachers"), "id", State.str(group, "teacher"));
                item.addProperty("teacher_name", State.str(teacher, "title") + " " + State.str(teacher, "surname"));
            }
            all.add(item);
        }
        JsonObject today = new JsonObject();
        today.addProperty("day_name", LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
        JsonObject data = new JsonObject();
        data.add("all", all);
        data.add("today", today);
        return Api.data(data);
    }

    private static JsonObject teacherProfile(JsonObject school, JsonObject teacher) {
        String id = State.str(teacher, "id");
        long from = setting(school, "show_points_from");
        List<JsonObject> points = items(school, "points", "teacher", id);
        List<JsonObject> demerits = since(items(school, "demerits", "teacher", id), "timestamp", from);
        Set<JsonElement> students = new HashSet<>();
        List<JsonObject> classes = items(school, "classes", "teacher", id);
        classes.forEach(c -> c.getAsJsonArray("students").forEach(students::add));
        JsonObject data = new JsonObject();
        // the allowance as check_login gives it and award_points keeps to: since quota_start_date, for a week
        data.addProperty("quota", State.str(teacher, "quota"));
        data.addProperty("quota_remaining", String.valueOf(TeacherApi.quotaRemaining(school, teacher)));
        data.addProperty("quota_reset", String.valueOf(setting(school, "quota_start_date") + 7 * DAY));
        data.addProperty("num_points_awarded", String.valueOf(sum(points, from)));
        data.addProperty("num_points_awarded_7_days", String.valueOf(sum(points, now() - 7 * DAY)));
        data.addProperty("num_points_awarded_today", String.valueOf(sum(points, today())));
        data.addProperty("num_classes", String.valueOf(classes.size()));
        data.addProperty("num_teacher_students", String.valueOf(students.size()));
        data.addProperty("interventions_count", String.valueOf(since(items(school, "interventions", "teacher", id), "added", from).size()));
        data.addProperty("homework_due_soon", String.valueOf(dueSoon(items(school, "classnotes", "teacher", id)).size()));
        data.addProperty("demerits_count", String.valueOf(demerits.size()));
        data.addProperty("latest_accolade", "");
        data.addProperty("latest_achievement", "");
        data.add("points_by_category", chart(since(points, "timestamp", from), "reason"));
        data.add("demerits_by_category", chart(demerits, "reason"));
        return data;
    }

    private static JsonObject studentProfile(State state, JsonObject school, JsonObject student) {
        String id = State.str(student, "id");
        long from = setting(school, "show_points_from");
        List<JsonObject> points = items(school, "points", "student", id);
        List<JsonObject> demerits = items(school, "demerits", "student", id);
        JsonObject data = LoginApi.student(school, student);
        for (String key : new String[]{"id", "first_name", "last_name", "year_group", "tutor_group", "house", "gender"}) {
            data.remove(key);
        }
        // to_spend is the points earned since spend_points_from; the app takes spent and donated off itself.
        data.addProperty("to_spend", String.valueOf(sum(points, setting(school, "spend_points_from"))));
        data.addProperty("attendance", LoginApi.attendance(school, id));
        data.addProperty("last_point", String.valueOf(latest(points, "timestamp")));
        data.addProperty("last_demerit", String.valueOf(latest(demerits, "timestamp")));
        data.addProperty("points_7_days", String.valueOf(sum(points, now() - 7 * DAY)));
        data.add("points_by_category", chart(since(points, "timestamp", from), "reason"));
        data.add("points_by_subject", chart(since(points, "timestamp", from), "subject"));
        data.addProperty("homework_due_soon", String.valueOf(homeworkDue(school, student)));
        data.add("next_or_latest_intervention", intervention(school, id));
        data.add("latest_milestone", badge(state, school, "milestones", id, "timestamp"));
        data.add("latest_accolade", badge(state, school, "accolades", id, "timestamp"));
        data.add("latest_achievement", badge(state, school, "achievements", id, "achieved"));
        data.add("attendance_breakdown", chart(items(school, "attendance", "student", id), "description", 1));
        return data;
    }

    /** The student the call is about: student_id if sent (own, a parent's child, or any for staff), else the caller if a student. */
    private static JsonObject student(Auth.Session session, Request request) {
        String id = request.get("student_id");
        if (id.isEmpty()) {
            return session.type().equals("student") ? session.person() : null;
        }
        JsonObject student = State.find(State.list(session.school(), "students"), "id", id);
        boolean allowed = switch (session.type()) {
            case "teacher" -> true;
            case "parent" -> session.person().getAsJsonArray("children").contains(new JsonPrimitive(id));
            default -> State.str(session.person(), "id").equals(id);
        };
        if (student == null || !allowed) {
            throw new ApiError("Student not found");
        }
        return student;
    }

    /** Homework (HW) not marked complete, for the student's classes, tutor group or the student, due from now to the end of the 7th day. */
    private static int homeworkDue(JsonObject school, JsonObject student) {
        JsonElement id = student.get("id");
        int due = 0;
        for (JsonObject note : dueSoon(items(school, "classnotes", null, null))) {
            JsonObject group = State.find(State.list(school, "classes"), "id", State.str(note, "class_id"));
            boolean forStudent = note.get("student").equals(id)
                    || group != null && group.getAsJsonArray("students").contains(id)
                    || !State.str(note, "tutor_group").isEmpty() && State.str(note, "tutor_group").equals(State.str(student, "tutor_group"));
            boolean complete = State.list(school, "homework_status").asList().stream().map(JsonElement::getAsJsonObject)
                    .anyMatch(s -> s.get("classnote").equals(note.get("id")) && s.get("student").equals(id) && State.str(s, "complete_status").equals("1"));
            if (forStudent && !complete) {
                due++;
            }
        }
        return due;
    }

    private static List<JsonObject> dueSoon(List<JsonObject> classnotes) {
        classnotes.removeIf(n -> !State.str(n, "type").equals("HW") || num(n, "due_date") < now() || num(n, "due_date") >= today() + 8 * DAY);
        return classnotes;
    }

    /** The student's next intervention, or the latest one if none is coming: {date, title}; "" without any. */
    private static JsonElement intervention(JsonObject school, String id) {
        JsonObject next = null;
        JsonObject last = null;
        for (JsonObject intervention : items(school, "interventions", "student", id)) {
            long date = num(intervention, "date");
            if (date >= now() && (next == null || date < num(next, "date"))) {
                next = intervention;
            } else if (date < now() && (last == null || date > num(last, "date"))) {
                last = intervention;
            }
        }
        JsonObject chosen = next != null ? next : last;
        if (chosen == null) {
            return new JsonPrimitive("");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("date", State.str(chosen, "date"));
        answer.addProperty("title", State.str(State.find(State.list(school, "intervention_types"), "id", State.str(chosen, "type")), "title"));
        return answer;
    }

    /** The student's latest badge of a list, as the seed keeps it, with the full URL of its placeholder image; "" without any. */
    private static JsonElement badge(State state, JsonObject school, String list, String id, String timeKey) {
        JsonObject latest = null;
        for (JsonObject badge : items(school, list, "student", id)) {
            if (latest == null || num(badge, timeKey) > num(latest, timeKey)) {
                latest = badge;
            }
        }
        if (latest == null) {
            return new JsonPrimitive("");
        }
        JsonObject answer = latest.deepCopy();
        answer.remove("student");
        answer.addProperty("image", state.baseUrl + State.str(latest, "image"));
        return answer;
    }

    /** {label: total value} of the items, by the label key. */
    private static JsonObject chart(List<JsonObject> items, String labelKey) {
        JsonObject chart = new JsonObject();
        for (JsonObject item : items) {
            add(chart, State.str(item, labelKey).isEmpty() ? "Other" : State.str(item, labelKey), num(item, "value"));
        }
        return chart;
    }

    /** {label: count} of the items, by the label key. */
    private static JsonObject chart(List<JsonObject> items, String labelKey, int each) {
        JsonObject chart = new JsonObject();
        items.forEach(item -> add(chart, State.str(item, labelKey), each));
        return chart;
    }

    private static void add(JsonObject chart, String label, long value) {
        chart.addProperty(label, (chart.has(label) ? chart.get(label).getAsLong() : 0) + value);
    }

    /** The objects of a school list, those whose key has the value (all when key is null), as a new list. */
    static List<JsonObject> items(JsonObject school, String list, String key, String value) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement element : State.list(school, list)) {
            if (key == null || State.str(element.getAsJsonObject(), key).equals(value)) {
                items.add(element.getAsJsonObject());
            }
        }
        return items;
    }

    private static List<JsonObject> since(List<JsonObject> items, String timeKey, long from) {
        items.removeIf(item -> num(item, timeKey) < from);
        return items;
    }

    private static long sum(List<JsonObject> items, long from) {
        return since(new ArrayList<>(items), "timestamp", from).stream().mapToLong(item -> num(item, "value")).sum();
    }

    private static long latest(List<JsonObject> items, String timeKey) {
        return items.stream().mapToLong(item -> num(item, timeKey)).max().orElse(0);
    }

    private static long setting(JsonObject school, String key) {
        return num(school.getAsJsonObject("site_settings"), key);
    }

    private static long num(JsonObject object, String key) {
        String value = State.str(object, key);
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    private static long now() {
        return Long.parseLong(State.now());
    }

    private static long today() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }
}
