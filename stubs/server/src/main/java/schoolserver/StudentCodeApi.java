package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A student's own actions: claiming a point with a teacher's code (the school's point_codes, each claimed once),
 * and reporting a concern (incident_report_settings, stored in incident_reports).
 */
public class StudentCodeApi implements Api {

    private static final String[] TEACHER_KEYS = {"id", "title", "initials", "surname", "subject"};
    private static final String[] REPORT_KEYS = {"type", "time", "location", "involving", "comments"};

    @Override
    public void register(Map<String, Method> methods) {
        methods.put("check_code", (state, request) -> {
            code(Auth.user(state, request), request);
            return Api.done("");
        });
        methods.put("get_teachers", this::getTeachers);
        methods.put("claim_point_with_code", this::claimPoint);
        methods.put("get_incident_report_settings", (state, request) -> Api.data(Auth.user(state, request).school().get("incident_report_settings").deepCopy()));
        methods.put("add_incident_report", this::addIncidentReport);
    }

    /** The request's code, if it is the school's and not claimed yet. */
    private static JsonObject code(Auth.Session session, Request request) {
        JsonObject code = State.find(State.list(session.school(), "point_codes"), "code", request.get("code"));
        if (code == null) {
            throw new ApiError("This code is not valid");
        }
        if (!State.str(code, "claimed_by").isEmpty()) {
            throw new ApiError("This code has already been claimed");
        }
        return code;
    }

    JsonObject getTeachers(State state, Request request) {
        JsonArray teachers = new JsonArray();
        for (JsonElement element : State.list(Auth.user(state, request).school(), "teachers")) {
            JsonObject teacher = new JsonObject();
            for (String key : TEACHER_KEYS) {
                teacher.addProperty(key, State.str(element.getAsJsonObject(), key));
            }
            teachers.add(teacher);
        }
        return Api.data(teachers);
    }

    /** Gives the student the code's point, from the teacher they picked, and uses the code up. */
    JsonObject claimPoint(State state, Request request) {
        Auth.Session session = Auth.user(state, request);
        JsonObject code = code(session, request);
        JsonArray points = State.list(session.school(), "points");
        JsonObject point = new JsonObject();
        point.addProperty("id", State.nextId(points));
        point.addProperty("student", State.str(session.person(), "id"));
        point.addProperty("teacher", request.get("teacher"));
        point.addProperty("class_id", "0");
        point.addProperty("subject", request.get("subject"));
        point.addProperty("reason", request.get("category"));
        point.add("value", code.get("value"));
        point.addProperty("comments", "");
        point.addProperty("timestamp", State.now());
        points.add(point);
        code.add("claimed_by", session.person().get("id"));
        code.addProperty("claimed", State.now());
        return Api.done("");
    }

    /** Stores the report with the form's values, the student and the time it was sent. */
    JsonObject addIncidentReport(State state, Request request) {
        Auth.Session session = Auth.user(state, request);
        JsonArray reports = State.list(session.school(), "incident_reports");
        JsonObject report = new JsonObject();
        report.addProperty("id", State.nextId(reports));
        report.add("student", session.person().get("id"));
        for (String key : REPORT_KEYS) {
            report.addProperty(key, request.get(key));
        }
        report.addProperty("is_anonymous", request.get("is_anonymous").equals("true") ? "1" : "0");
        report.addProperty("added", State.now());
        reports.add(report);
        return Api.done("");
    }
}
