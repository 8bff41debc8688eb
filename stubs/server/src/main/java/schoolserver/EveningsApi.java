package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Parents' evenings: the evenings a user may attend, their appointments (a teacher's break has student "0"),
 * the pickers of the booking form, and booking, changing and deleting appointments. The appointment list's
 * "parent" is "0" for a parent typed by name, whose name is then kept in "parent_name". An evening's
 * "not_attending" lists users as "p401" (parent) or "s201" (student).
 */
public class EveningsApi implements Api {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    @Override
    public void register(Map<String, Method> methods) {
        methods.put("get_parents_evenings", this::evenings);
        methods.put("get_parents_evening_appointments", this::appointments);
        methods.put("get_parents_children_for_select", this::children);
        methods.put("get_students_for_select", this::students);
        methods.put("get_parents_for_student_for_select", this::parents);
        methods.put("get_teachers_for_parents_evening_for_select", this::teachers);
        methods.put("get_parents_evening_time_slots_for_select", this::timeSlots);
        methods.put("book_parents_evening_appointment", this::book);
        methods.put("update_parents_evening_appointment", this::update);
        methods.put("delete_parents_evening_appointment", this::delete);
    }

    /** Teachers see every evening; parents and students those of their (children's) year groups. */
    JsonObject evenings(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        List<String> years = new ArrayList<>();
        for (JsonObject student : ownStudents(user)) {
            years.add(State.str(student, "year_group"));
        }
        JsonArray data = new JsonArray();
        for (JsonElement element : State.list(user.school(), "parents_evenings")) {
            JsonObject evening = element.getAsJsonObject();
            if (!user.type().equals("teacher") && years.stream().noneMatch(Arrays.asList(State.str(evening, "year_groups").split(","))::contains)) {
                continue;
            }
            JsonObject item = evening.deepCopy();
            item.remove("room");
            item.remove("meeting_link");
            int booked = 0;
            int breaks = 0;
            for (JsonObject appointment : appointments(user, evening)) {
                if (isBreak(appointment)) {
                    breaks++;
                } else {
                    booked++;
                }
            }
            item.addProperty("appointments_booked", String.valueOf(booked));
            item.addProperty("breaks_booked", String.valueOf(breaks));
            boolean notAttending = evening.getAsJsonArray("not_attending").contains(new JsonPrimitive(user.type().charAt(0) + id(user.person())));
            item.addProperty("not_attending", notAttending ? "1" : "0");
            data.add(item);
        }
        return Api.data(data);
    }

    JsonObject appointments(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject school = user.school();
        JsonObject evening = evening(school, request.get("parents_evening"));
        JsonArray data = new JsonArray();
        for (JsonObject appointment : appointments(user, evening)) {
            JsonObject item = new JsonObject();
            for (String key : new String[]{"id", "teacher", "student", "parent", "start_time", "parent_note", "teacher_note",
                    "booked_by", "online_appointment"}) {
                item.add(key, appointment.get(key));
            }
            item.addProperty("teacher_name", teacherName(find(school, "teachers", State.str(appointment, "teacher"))));
            item.addProperty("student_name", isBreak(appointment) ? "" : name(find(school, "students", State.str(appointment, "student"))));
            String parent = State.str(appointment, "parent");
            item.addProperty("parent_name", parent.equals("0") ? State.str(appointment, "parent_name") : State.str(find(school, "parents", parent), "name"));
            JsonObject schoolClass = State.find(State.list(school, "classes"), "id", State.str(appointment, "class_id"));
            item.addProperty("class_name", schoolClass == null ? "" : State.str(schoolClass, "name"));
            item.addProperty("class_subject", schoolClass == null ? "" : State.str(schoolClass, "subject"));
            boolean online = State.str(appointment, "online_appointment").equals("1");
            item.addProperty("room", online ? "" : State.str(evening, "room"));
            item.addProperty("meeting_link", online ? State.str(evening, "meeting_link") : "");
            data.add(item);
        }
        return Api.data(data);
    }

    /** A parent's children in the evening's year groups; value the child's id. */
    JsonObject children(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        if (!request.post.has("year_groups")) {
            return MessagesApi.children(user); // the messenger's About picker asks for all of them
        }
        List<String> years = Arrays.asList(request.get("year_groups").split(","));
        JsonArray options = new JsonArray();
        for (JsonObject child : ownStudents(user)) {
            if (years.contains(State.str(child, "year_group"))) {
                options.add(option(id(child), name(child)));
            }
        }
        return group("Children", options);
    }

    /** A teacher's students in the evening's year groups, grouped by class; value "studentId.classId". */
    JsonObject students(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        List<String> years = Arrays.asList(request.get("year_groups").split(","));
        JsonObject data = new JsonObject();
        for (JsonElement element : State.list(user.school(), "classes")) {
            JsonObject schoolClass = element.getAsJsonObject();
            if (!State.str(schoolClass, "teacher").equals(id(user.person()))) {
                continue;
            }
            JsonArray options = new JsonArray();
            for (JsonElement studentId : schoolClass.getAsJsonArray("students")) {
                JsonObject student = find(user.school(), "students", studentId.getAsString());
                if (years.contains(State.str(student, "year_group"))) {
                    options.add(option(id(student) + "." + id(schoolClass), name(student)));
                }
            }
            data.add(State.str(schoolClass, "name"), options);
        }
        return Api.data(data);
    }

    /** The student's parents (a student asks for their own), then "Other" (value "0") for a parent typed by name. */
    JsonObject parents(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        String student = user.type().equals("student") ? id(user.person()) : request.get("student_id");
        JsonArray options = new JsonArray();
        for (JsonElement element : State.list(user.school(), "parents")) {
            JsonObject parent = element.getAsJsonObject();
            if (parent.getAsJsonArray("children").contains(new JsonPrimitive(student))) {
                options.add(option(id(parent), State.str(parent, "name")));
            }
        }
        options.add(option("0", "Other"));
        return group("Parents", options);
    }

    /** The teachers of the student's classes; value "teacherId.classId". */
    JsonObject teachers(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        evening(user.school(), request.get("parents_evening"));
        String student = user.type().equals("student") ? id(user.person()) : request.get("student_id");
        JsonArray options = new JsonArray();
        for (JsonElement element : State.list(user.school(), "classes")) {
            JsonObject schoolClass = element.getAsJsonObject();
            if (schoolClass.getAsJsonArray("students").contains(new JsonPrimitive(student))) {
                JsonObject teacher = find(user.school(), "teachers", State.str(schoolClass, "teacher"));
                options.add(option(id(teacher) + "." + id(schoolClass), teacherName(teacher) + " (" + State.str(schoolClass, "subject") + ")"));
            }
        }
        return group("Teachers", options);
    }

    /** The evening's slots when the teacher, the student and the parent are all free; value the slot's unix seconds. */
    JsonObject timeSlots(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject evening = evening(user.school(), request.get("parents_evening"));
        JsonObject wanted = people(user, request);
        JsonArray options = new JsonArray();
        long step = Long.parseLong(State.str(evening, "timeslot_lengths")) * 60;
        for (long slot = seconds(evening, "start_time"); slot + step <= seconds(evening, "end_time"); slot += step) {
            wanted.addProperty("start_time", String.valueOf(slot));
            if (clash(user.school(), wanted) == null) {
                options.add(option(String.valueOf(slot), TIME.format(Instant.ofEpochSecond(slot))));
            }
        }
        return group("Times", options);
    }

    JsonObject book(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject evening = evening(user.school(), request.get("parents_evening"));
        JsonArray list = State.list(user.school(), "parents_evening_appointments");
        JsonObject appointment = people(user, request);
        appointment.addProperty("id", State.nextId(list));
        appointment.addProperty("class_id", zeroIfEmpty(request.get("class_id")));
        appointment.addProperty("parent_name", appointment.get("parent").getAsString().equals("0") ? request.get("parent_name") : "");
        appointment.addProperty("parent_note", request.get("parent_note"));
        appointment.addProperty("teacher_note", request.get("teacher_note"));
        appointment.addProperty("booked_by", user.type().substring(0, 1));
        if (isBreak(appointment) && appointments(user, evening).stream().filter(EveningsApi::isBreak).count()
                >= Long.parseLong(State.str(evening, "max_breaks"))) {
            throw new ApiError("No more breaks can be booked for this evening");
        }
        setTime(user.school(), evening, appointment, request);
        list.add(appointment);
        return Api.done(isBreak(appointment) ? "Break booked" : "Appointment booked");
    }

    JsonObject update(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject appointment = own(user, request.get("appointment_id"));
        JsonObject evening = evening(user.school(), State.str(appointment, "parents_evening"));
        setTime(user.school(), evening, appointment, request);
        for (String note : new String[]{"parent_note", "teacher_note"}) {
            if (request.post.has(note)) {
                appointment.addProperty(note, request.get(note));
            }
        }
        return Api.done("Appointment updated");
    }

    JsonObject delete(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject appointment = own(user, request.get("appointment_id"));
        State.list(user.school(), "parents_evening_appointments").remove(appointment);
        return Api.done(isBreak(appointment) ? "Break cancelled" : "Appointment deleted");
    }

    /**
     * The teacher, student and parent a booking or slot request is for: the user in their own role, the
     * request's ids in the others ("" is none and becomes "0", as does the "OTHER" parent).
     */
    private static JsonObject people(Auth.Session user, Request request) {
        JsonObject people = new JsonObject();
        people.addProperty("parents_evening", request.get("parents_evening"));
        for (String role : new String[]{"teacher", "student", "parent"}) {
            String value = user.type().equals(role) ? id(user.person()) : request.get(role + "_id");
            people.addProperty(role, zeroIfEmpty(value.equals("OTHER") ? "" : value));
        }
        return people;
    }

    /** Sets the requested slot and online flag (only where the format lets the attendee choose); a slot must be free. */
    private static void setTime(JsonObject school, JsonObject evening, JsonObject appointment, Request request) {
        JsonObject wanted = appointment.deepCopy();
        wanted.addProperty("start_time", request.get("start_time"));
        long offset = seconds(wanted, "start_time") - seconds(evening, "start_time");
        long step = Long.parseLong(State.str(evening, "timeslot_lengths")) * 60;
        if (offset < 0 || offset % step != 0 || seconds(wanted, "start_time") + step > seconds(evening, "end_time") || clash(school, wanted) != null) {
            throw new ApiError("That time is not available");
        }
        String format = State.str(evening, "format");
        String online = format.equals("ATTENDEE_CHOICE") ? request.get("online_appointment") : format.equals("ONLINE_ONLY") ? "1" : "0";
        appointment.add("start_time", wanted.get("start_time"));
        appointment.addProperty("online_appointment", online);
    }

    /** Another appointment of the same evening at the same time with the same teacher, student or parent; or null. */
    private static JsonObject clash(JsonObject school, JsonObject wanted) {
        for (JsonElement element : State.list(school, "parents_evening_appointments")) {
            JsonObject other = element.getAsJsonObject();
            if (!id(other).equals(id(wanted)) && State.str(other, "parents_evening").equals(State.str(wanted, "parents_evening"))
                    && State.str(other, "start_time").equals(State.str(wanted, "start_time"))) {
                for (String role : new String[]{"teacher", "student", "parent"}) {
                    String who = State.str(wanted, role);
                    if (!who.equals("0") && State.str(other, role).equals(who)) {
                        return other;
                    }
                }
            }
        }
        return null;
    }

    /** The user's appointments (and a teacher's breaks) of the evening, by start time. */
    private static List<JsonObject> appointments(Auth.Session user, JsonObject evening) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : State.list(user.school(), "parents_evening_appointments")) {
            JsonObject appointment = element.getAsJsonObject();
            if (State.str(appointment, "parents_evening").equals(id(evening)) && State.str(appointment, user.type()).equals(id(user.person()))) {
                list.add(appointment);
            }
        }
        list.sort(Comparator.comparingLong(appointment -> seconds(appointment, "start_time")));
        return list;
    }

    /** One of the user's own appointments; any other fails. */
    private static JsonObject own(Auth.Session user, String id) {
        JsonObject appointment = State.find(State.list(user.school(), "parents_evening_appointments"), "id", id);
        if (appointment == null || !State.str(appointment, user.type()).equals(id(user.person()))) {
            throw new ApiError("Appointment not found");
        }
        return appointment;
    }

    private static JsonObject evening(JsonObject school, String id) {
        JsonObject evening = State.find(State.list(school, "parents_evenings"), "id", id);
        if (evening == null) {
            throw new ApiError("Parents' evening not found");
        }
        return evening;
    }

    /** A student user's own record, or a parent's children. */
    private static List<JsonObject> ownStudents(Auth.Session user) {
        List<JsonObject> students = new ArrayList<>();
        if (user.type().equals("student")) {
            students.add(user.person());
        } else if (user.type().equals("parent")) {
            for (JsonElement child : user.person().getAsJsonArray("children")) {
                students.add(find(user.school(), "students", child.getAsString()));
            }
        }
        return students;
    }

    private static boolean isBreak(JsonObject appointment) {
        return State.str(appointment, "student").equals("0");
    }

    private static JsonObject find(JsonObject school, String list, String id) {
        return State.find(State.list(school, list), "id", id);
    }

    private static String id(JsonObject object) {
        return State.str(object, "id");
    }

    private static String name(JsonObject student) {
        return State.str(student, "first_name") + " " + State.str(student, "last_name");
    }

    private static String teacherName(JsonObject teacher) {
        return State.str(teacher, "title") + " " + State.str(teacher, "surname");
    }

    private static long seconds(JsonObject object, String key) {
        return Long.parseLong(State.str(object, key));
    }

    private static String zeroIfEmpty(String value) {
        return value.isEmpty() ? "0" : value;
    }

    private static JsonObject option(String value, String label) {
        JsonObject option = new JsonObject();
        option.addProperty("value", value);
        option.addProperty("label", label);
        return option;
    }

    private static JsonObject group(String label, JsonArray options) {
        JsonObject data = new JsonObject();
        data.add(label, options);
        return Api.data(data);
    }
}
