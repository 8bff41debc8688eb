package schoolserver;

import static schoolserver.State.find;
import static schoolserver.State.list;
import static schoolserver.State.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Lists and summaries (ListSummaryActivity): points, demerits and interventions of a student (post student_id) or of
 * the signed-in teacher's own awards (the *_teacher calls), attendance, assessment marks, documents, a classnote's
 * attachments, the live stream, the student leaderboard and the signed-in student's purchases.
 */
public class ListsApi implements Api {

    @Override
    public void register(Map<String, Method> methods) {
        for (String kind : new String[]{"points", "demerits", "interventions"}) {
            methods.put("get_" + kind + "_history", (state, request) -> history(state, request, kind, false));
            methods.put("get_" + kind + "_history_teacher", (state, request) -> history(state, request, kind, true));
            methods.put("get_" + kind + "_summary", (state, request) -> summary(state, request, kind, false));
            methods.put("get_" + kind + "_summary_teacher", (state, request) -> summary(state, request, kind, true));
        }
        methods.put("get_attendance_history", this::attendanceHistory);
        methods.put("get_attendance_summary", this::attendanceSummary);
        methods.put("get_documents", this::documents);
        methods.put("get_student_assessment_mark_count_by_subject", this::markCounts);
        methods.put("get_student_assessment_marks", this::marks);
        methods.put("get_classnote_attachments", this::attachments);
        methods.put("get_live_stream_school", this::liveStream);
        methods.put("get_student_leaderboard", this::leaderboard);
        methods.put("get_purchase_history", this::purchases);
    }

    /** The school's records of a list that pass the filter, newest first by the time key. */
    static List<JsonObject> newest(JsonObject school, String name, String timeKey, Predicate<JsonObject> keep) {
        List<JsonObject> records = new ArrayList<>();
        for (JsonElement element : list(school, name)) {
            if (keep.test(element.getAsJsonObject())) {
                records.add(element.getAsJsonObject());
            }
        }
        records.sort(Comparator.comparingLong((JsonObject r) -> Long.parseLong(str(r, timeKey))).reversed());
        return records;
    }

    /** Points, demerits or interventions of post student_id, or those the signed-in teacher gave. */
    static List<JsonObject> records(Auth.Session user, Request request, String kind, boolean teacherOwn) {
        String key = teacherOwn ? "teacher" : "student";
        String id = teacherOwn ? str(user.person(), "id") : request.get("student_id");
        return newest(user.school(), kind, kind.equals("interventions") ? "date" : "timestamp", r -> str(r, key).equals(id));
    }

    JsonObject history(State state, Request request, String kind, boolean teacherOwn) {
        Auth.Session user = Auth.user(state, request);
        boolean teacher = user.type().equals("teacher");
        JsonArray rows = new JsonArray();
        for (JsonObject record : records(user, request, kind, teacherOwn)) {
            JsonObject row = new JsonObject();
            JsonObject student = find(list(user.school(), "students"), "id", str(record, "student"));
            row.addProperty("id", str(record, "id"));
            row.addProperty("subject", str(record, "subject"));
            row.addProperty("comments", str(record, "comments"));
            if (kind.equals("interventions")) {
                row.addProperty("title", interventionType(user.school(), record));
                row.addProperty("added", str(record, "added"));
                row.addProperty("date", str(record, "date"));
                if (teacher) {
                    row.addProperty("student_name", str(student, "first_name") + " " + str(student, "last_name"));
                } else {
                    row.addProperty("teacher_name", teacherName(user.school(), str(record, "teacher")));
                }
            } else {
                row.addProperty("category", category(record));
                row.addProperty("reason", subCategory(record));
                row.addProperty("value", str(record, "value"));
                row.addProperty(kind.equals("points") ? "claimed" : "timestamp", str(record, "timestamp"));
                JsonObject awarder = find(list(user.school(), "teachers"), "id", str(record, "teacher"));
                for (String field : teacher ? new String[]{"first_name", "last_name", "tutor_group"} : new String[]{"title", "initials", "surname"}) {
                    row.addProperty(field, teacher ? str(student, field) : awarder == null ? "" : str(awarder, field));
                }
            }
            rows.add(row);
        }
        return Api.data(rows);
    }

    JsonObject summary(State state, Request request, String kind, boolean teacherOwn) {
        Auth.Session user = Auth.user(state, request);
        List<JsonObject> records = records(user, request, kind, teacherOwn);
        boolean points = kind.equals("points");
        JsonObject data = new JsonObject();
        if (kind.equals("interventions")) {
            data.add("interventions_by_type", tally(records, r -> interventionType(user.school(), r), false));
        } else {
            data.add(kind + "_by_category", tally(records, ListsApi::category, points));
        }
        data.add(kind + "_by_subject", tally(records, r -> str(r, "subject"), points));
        if (teacherOwn) {
            data.add(kind + "_by_year_group", tally(records,
                    r -> "Year " + str(find(list(user.school(), "students"), "id", str(r, "student")), "year_group"), points));
        }
        return Api.data(data);
    }

    /** Label -> sum of values (or count of records), as strings; records with an empty label are left out. */
    static JsonObject tally(List<JsonObject> records, Function<JsonObject, String> label, boolean sumValues) {
        Map<String, Long> totals = new TreeMap<>();
        for (JsonObject record : records) {
            if (!label.apply(record).isEmpty()) {
                totals.merge(label.apply(record), sumValues ? Long.parseLong(str(record, "value")) : 1, Long::sum);
            }
        }
        JsonObject chart = new JsonObject();
        totals.forEach((key, value) -> chart.addProperty(key, String.valueOf(value)));
        return chart;
    }

    /** A stored reason "Helping others - Teamwork" is category "Helping others", sub-category "Teamwork". */
    static String category(JsonObject record) {
        return str(record, "reason").split(" - ", 2)[0];
    }

    static String subCategory(JsonObject record) {
        String[] parts = str(record, "reason").split(" - ", 2);
        return parts.length > 1 ? parts[1] : "";
    }

    static String interventionType(JsonObject school, JsonObject record) {
        return str(find(list(school, "intervention_types"), "id", str(record, "type")), "title");
    }

    /** "Mr J Smith", or "" for no teacher. */
    static String teacherName(JsonObject school, String id) {
        JsonObject teacher = find(list(school, "teachers"), "id", id);
        return teacher == null ? "" : str(teacher, "title") + " " + str(teacher, "initials") + " " + str(teacher, "surname");
    }

    List<JsonObject> attendance(Request request, Auth.Session user) {
        return newest(user.school(), "attendance", "timestamp", r -> str(r, "student").equals(request.get("student_id")));
    }

    JsonObject attendanceHistory(State state, Request request) {
        JsonArray rows = new JsonArray();
        for (JsonObject mark : attendance(request, Auth.user(state, request))) {
            JsonObject row = new JsonObject();
            for (String key : new String[]{"timestamp", "description", "session"}) {
                row.addProperty(key, str(mark, key));
            }
            rows.add(row);
        }
        return Api.data(rows);
    }

    /** attendance: the share of marks that are not an absence; attendance_breakdown: each mark's share, in percent. */
    JsonObject attendanceSummary(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        List<JsonObject> marks = attendance(request, user);
        Map<String, Integer> counts = new TreeMap<>();
        marks.forEach(mark -> counts.merge(str(mark, "description"), 1, Integer::sum));
        JsonObject breakdown = new JsonObject();
        counts.forEach((key, count) -> breakdown.addProperty(key, String.valueOf(Math.round(1000.0 * count / marks.size()) / 10.0)));
        JsonObject data = new JsonObject();
        data.addProperty("attendance", LoginApi.attendance(user.school(), request.get("student_id")));
        data.add("attendance_breakdown", breakdown);
        return Api.data(data);
    }

    /** The student's documents available now. */
    JsonObject documents(State state, Request request) {
        long now = Long.parseLong(State.now());
        JsonArray rows = new JsonArray();
        for (JsonObject document : newest(Auth.user(state, request).school(), "documents", "available_from",
                r -> str(r, "student").equals(request.get("student_id")) && Long.parseLong(str(r, "available_from")) <= now
                        && Long.parseLong(str(r, "available_to")) >= now)) {
            JsonObject row = new JsonObject();
            for (String key : new String[]{"id", "name", "type", "last_upload", "available_from", "available_to"}) {
                row.addProperty(key, str(document, key));
            }
            row.addProperty("file_upload_id", str(document, "file"));
            rows.add(row);
        }
        return Api.data(rows);
    }

    List<JsonObject> studentMarks(State state, Request request, Predicate<JsonObject> keep) {
        return newest(Auth.user(state, request).school(), "assessment_marks", "last_updated",
                r -> str(r, "student").equals(request.get("student_id")) && keep.test(r));
    }

    /** The subjects of the student's marks: how many, and the newest mark's time. */
    JsonObject markCounts(State state, Request request) {
        Map<String, JsonObject> subjects = new TreeMap<>();
        for (JsonObject mark : studentMarks(state, request, r -> true)) {
            JsonObject row = subjects.computeIfAbsent(str(mark, "subject"), subject -> {
                JsonObject first = new JsonObject();
                first.addProperty("subject", subject);
                first.addProperty("mark_count", "0");
                first.addProperty("last_updated", str(mark, "last_updated"));
                return first;
            });
            row.addProperty("mark_count", String.valueOf(Integer.parseInt(str(row, "mark_count")) + 1));
        }
        JsonArray rows = new JsonArray();
        subjects.values().forEach(rows::add);
        return Api.data(rows);
    }

    JsonObject marks(State state, Request request) {
        JsonObject school = Auth.user(state, request).school();
        JsonArray rows = new JsonArray();
        for (JsonObject mark : studentMarks(state, request, r -> str(r, "subject").equals(request.get("subject")))) {
            JsonObject row = new JsonObject();
            for (String key : new String[]{"id", "name", "mark", "type", "last_updated"}) {
                row.addProperty(key, str(mark, key));
            }
            row.addProperty("teacher_name", teacherName(school, str(mark, "teacher")));
            rows.add(row);
        }
        return Api.data(rows);
    }

    /** The files attached to post classnote; size in KB to a tenth, rounded up. */
    JsonObject attachments(State state, Request request) {
        JsonObject school = Auth.user(state, request).school();
        JsonObject classnote = find(list(school, "classnotes"), "id", request.get("classnote"));
        if (classnote == null) {
            throw new ApiError("This note no longer exists.");
        }
        JsonArray rows = new JsonArray();
        for (JsonElement id : list(classnote, "attachments")) {
            JsonObject file = find(list(school, "files"), "id", id.getAsString());
            JsonObject row = new JsonObject();
            for (String key : new String[]{"id", "name", "type", "added"}) {
                row.addProperty(key, str(file, key));
            }
            row.addProperty("size", String.valueOf(Math.ceil(Base64.getDecoder().decode(str(file, "content")).length / 102.4) / 10));
            rows.add(row);
        }
        return Api.data(rows);
    }

    JsonObject liveStream(State state, Request request) {
        JsonArray rows = new JsonArray();
        for (JsonObject item : newest(Auth.user(state, request).school(), "live_stream", "timestamp", r -> true)) {
            JsonObject row = item.deepCopy();
            row.addProperty("image", state.baseUrl + str(item, "image"));
            rows.add(row);
        }
        return Api.data(rows);
    }

    /** Every student by total points, highest first, with their latest milestone's image as badge. */
    JsonObject leaderboard(State state, Request request) {
        JsonObject school = Auth.user(state, request).school();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : list(school, "students")) {
            JsonObject student = element.getAsJsonObject();
            String id = str(student, "id");
            JsonObject row = new JsonObject();
            for (String key : new String[]{"first_name", "last_name", "tutor_group"}) {
                row.addProperty(key, str(student, key));
            }
            long total = 0;
            for (JsonElement point : list(school, "points")) {
                total += str(point.getAsJsonObject(), "student").equals(id) ? Long.parseLong(str(point.getAsJsonObject(), "value")) : 0;
            }
            row.addProperty("display_total", String.valueOf(total));
            List<JsonObject> milestones = newest(school, "milestones", "timestamp", r -> str(r, "student").equals(id));
            row.addProperty("badge", milestones.isEmpty() ? "" : state.baseUrl + str(milestones.get(0), "image"));
            rows.add(row);
        }
        rows.sort(Comparator.comparingLong((JsonObject r) -> -Long.parseLong(str(r, "display_total"))));
        JsonArray ranked = new JsonArray();
        for (JsonObject row : rows) {
            row.addProperty("rank", String.valueOf(ranked.size() + 1));
            ranked.add(row);
        }
        return Api.data(ranked);
    }

    /** The signed-in student's shop purchases and draw entries, and their donations. */
    JsonObject purchases(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonArray shopAndDraws = new JsonArray();
        JsonArray donations = new JsonArray();
        for (JsonObject purchase : newest(user.school(), "purchases", "time_purchased", r -> str(r, "student").equals(str(user.person(), "id")))) {
            String type = str(purchase, "type");
            String items = type.equals("DRAW") ? "draw_items" : type.equals("DONATION") ? "charitable_causes" : "shop_items";
            JsonObject row = new JsonObject();
            row.addProperty("item_title", str(find(list(user.school(), items), "id", str(purchase, "item")), "title"));
            row.addProperty("points_spent", str(purchase, "points_spent"));
            row.addProperty("time_purchased", str(purchase, "time_purchased"));
            if (type.equals("DONATION")) {
                donations.add(row);
            } else {
                row.addProperty("type", type);
                shopAndDraws.add(row);
            }
        }
        JsonObject data = new JsonObject();
        data.add("shop_and_draws", shopAndDraws);
        data.add("donations", donations);
        return Api.data(data);
    }
}
