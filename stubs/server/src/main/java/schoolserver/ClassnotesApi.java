package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLConnection;
import java.util.Base64;
import java.util.Map;

/**
 * Class notes (a group's notes, the student planner), homework hand-ins and forms and quizzes.
 * A student's done / handed-in state of a note is a "homework_status" row; a form answer is a
 * "form_responses" row of the user ("t101", "s201", "p401").
 */
public class ClassnotesApi implements Api {

    /** The post keys that name a note's group, as ClassnoteActivity and GroupActivity send them. */
    private static final String[] GROUP_KEYS = {"class_id", "tutor_group", "activity"};
    private static final String[] NOTE_KEYS = {"type", "subject", "topic", "content", "due_date", "set_date", "online_submission_type"};

    @Override
    public void register(Map<String, Method> methods) {
        methods.put("get_classnotes_for_group", this::getClassnotesForGroup);
        methods.put("get_classnotes", this::getClassnotes);
        methods.put("add_classnote", this::addClassnote);
        methods.put("update_classnote", this::updateClassnote);
        methods.put("delete_classnote", this::deleteClassnote);
        methods.put("mark_homework_complete", (state, request) -> markHomework(state, request, "1"));
        methods.put("mark_homework_incomplete", (state, request) -> markHomework(state, request, "0"));
        methods.put("upload_file", this::uploadFile);
        methods.put("get_form", this::getForm);
        methods.put("add_form_response", this::addFormResponse);
    }

    JsonObject getClassnotesForGroup(State state, Request request) {
        Auth.Session user = teacher(state, request);
        String key = groupKey(request);
        JsonArray notes = new JsonArray();
        for (JsonElement element : State.list(user.school(), "classnotes")) {
            JsonObject note = element.getAsJsonObject();
            if (State.str(note, key).equals(request.get(key))) {
                notes.add(item(user.school(), note, null));
            }
        }
        return Api.data(notes);
    }

    /** The planner of the signed-in student, or of a parent's child (student_id). */
    JsonObject getClassnotes(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject student = plannerStudent(user, request);
        JsonArray notes = new JsonArray();
        for (JsonElement element : State.list(user.school(), "classnotes")) {
            if (visible(user.school(), element.getAsJsonObject(), student)) {
                notes.add(item(user.school(), element.getAsJsonObject(), student));
            }
        }
        return Api.data(notes);
    }

    /** A teacher's note for a group, or a student's personal note (type PE, student = them). */
    JsonObject addClassnote(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonArray notes = State.list(user.school(), "classnotes");
        JsonObject note = new JsonObject();
        note.addProperty("id", State.nextId(notes));
        for (String key : GROUP_KEYS) {
            note.addProperty(key, "");
        }
        note.addProperty("class_id", "0");
        if (user.type().equals("teacher")) {
            String key = groupKey(request);
            note.addProperty(key, request.get(key));
            note.addProperty("teacher", State.str(user.person(), "id"));
            note.addProperty("student", "0");
        } else if (user.type().equals("student")) {
            note.addProperty("teacher", "0");
            note.addProperty("student", State.str(user.person(), "id"));
        } else {
            throw new ApiError("Only teachers and students can add notes.");
        }
        note.addProperty("online_submission_id", "0");
        note.add("attachments", new JsonArray());
        setFields(note, request, user);
        notes.add(note);
        return Api.done("");
    }

    JsonObject updateClassnote(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        setFields(editableNote(user, request), request, user);
        return Api.done("");
    }

    JsonObject deleteClassnote(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject note = editableNote(user, request);
        State.list(user.school(), "classnotes").remove(note);
        State.list(user.school(), "homework_status").asList().removeIf(row -> State.str(row.getAsJsonObject(), "classnote").equals(State.str(note, "id")));
        return Api.done("");
    }

    JsonObject markHomework(State state, Request request, String complete) {
        Auth.Session user = student(state, request);
        status(user.school(), visibleNote(user, request.get("classnote")), user.person(), true).addProperty("complete_status", complete);
        return Api.done("");
    }

    /** Hands in a file for a "file upload" homework (location HOMEWORK_SUBMISSIONS, location_ref = note id). */
    JsonObject uploadFile(State state, Request request) {
        Auth.Session user = student(state, request);
        if (!request.get("location").equals("HOMEWORK_SUBMISSIONS")) {
            throw new ApiError("Files cannot be uploaded here.");
        }
        JsonObject note = visibleNote(user, request.get("location_ref"));
        if (!State.str(note, "online_submission_type").equals("file_upload")) {
            throw new ApiError("This homework is not handed in as a file.");
        }
        byte[] content = Base64.getMimeDecoder().decode(request.get("content"));
        String name = request.get("filename");
        String mimeType = URLConnection.guessContentTypeFromName(name);
        JsonArray files = State.list(user.school(), "files");
        JsonObject file = new JsonObject();
        file.addProperty("id", State.nextId(files));
        file.addProperty("name", name);
        file.addProperty("mime_type", mimeType == null ? "application/octet-stream" : mimeType);
        file.addProperty("added", State.now());
        file.addProperty("content", Base64.getEncoder().encodeToString(content));
        files.add(file);
        JsonObject status = status(user.school(), note, user.person(), true);
        status.addProperty("file", State.str(file, "id"));
        status.addProperty("handed_in_status", "1");
        return Api.done("");
    }

    JsonObject getForm(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject form = form(user.school(), request.get("form_id"));
        JsonObject formItem = new JsonObject();
        for (String key : new String[]{"id", "title", "introduction", "audience", "subject", "enable_closing_date", "closing_date"}) {
            formItem.addProperty(key, State.str(form, key));
        }
        String last = "";
        String mine = "";
        int count = 0;
        JsonArray answeredChildren = new JsonArray();
        for (JsonElement element : State.list(user.school(), "form_responses")) {
            JsonObject response = element.getAsJsonObject();
            if (State.str(response, "form").equals(State.str(form, "id"))) {
                count++;
                last = State.str(response, "submitted");
                if (State.str(response, "user").equals(userKey(user))) {
                    mine = last;
                    answeredChildren.add(response.get("about_child"));
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("form", formItem);
        data.add("questions", form.get("questions"));
        data.addProperty("last_response", last);
        data.addProperty("my_last_response", mine);
        data.addProperty("num_responses", String.valueOf(count));
        if (user.type().equals("parent") && State.str(form, "audience").equals("PARENTS_CHILD_SELECT")) {
            JsonArray children = new JsonArray();
            for (JsonElement child : user.person().getAsJsonArray("children")) {
                if (!answeredChildren.contains(child)) {
                    children.add(Integer.parseInt(child.getAsString()));
                }
            }
            data.add("my_children_without_responses", children);
        }
        return Api.data(data);
    }

    /** Stores the answers (questions: id -> answer); a quiz of a homework hands that homework in. */
    JsonObject addFormResponse(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject form = form(user.school(), request.get("form_id"));
        String audience = State.str(form, "audience");
        // TEACHERS, PARENTS, PARENTS_CHILD_SELECT, STUDENTS, STUDENTS_QUIZ begin with the user type.
        if (!audience.equals("ANY") && !audience.startsWith(user.type().toUpperCase())) {
            throw new ApiError("You are not part of the intended audience for this form.");
        }
        if (State.str(form, "enable_closing_date").equals("1") && Long.parseLong(State.now()) >= Long.parseLong(State.str(form, "closing_date"))) {
            throw new ApiError("This form has now closed.");
        }
        JsonObject answers = request.post.getAsJsonObject("questions");
        for (JsonElement element : form.getAsJsonArray("questions")) {
            JsonObject question = element.getAsJsonObject();
            JsonElement answer = answers.get(State.str(question, "id"));
            if (State.str(question, "required").equals("1") && (answer == null || answer.getAsString().isEmpty())) {
                throw new ApiError("Please answer every required question.");
            }
        }
        String child = audience.equals("PARENTS_CHILD_SELECT") ? request.get("about_child") : "";
        if (audience.equals("PARENTS_CHILD_SELECT") && !user.person().getAsJsonArray("children").contains(new JsonPrimitive(child))) {
            throw new ApiError("Please choose one of your children.");
        }
        JsonArray responses = State.list(user.school(), "form_responses");
        for (JsonElement element : responses) {
            JsonObject response = element.getAsJsonObject();
            if (State.str(response, "form").equals(State.str(form, "id")) && State.str(response, "user").equals(userKey(user))
                    && State.str(response, "about_child").equals(child)) {
                throw new ApiError("You have already completed this form.");
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("id", State.nextId(responses));
        response.addProperty("form", State.str(form, "id"));
        response.addProperty("classnote", request.get("classnote_id"));
        response.addProperty("user", userKey(user));
        response.addProperty("about_child", child);
        response.add("answers", answers);
        response.addProperty("submitted", State.now());
        responses.add(response);
        JsonObject note = State.find(State.list(user.school(), "classnotes"), "id", request.get("classnote_id"));
        if (user.type().equals("student") && note != null && visible(user.school(), note, user.person())
                && State.str(note, "online_submission_type").equals("quiz") && State.str(note, "online_submission_id").equals(State.str(form, "id"))) {
            status(user.school(), note, user.person(), true).addProperty("handed_in_status", "1");
        }
        return Api.done("");
    }

    /** A note as the app reads it; with a student, that student's done / handed-in state. */
    private static JsonObject item(JsonObject school, JsonObject note, JsonObject student) {
        JsonObject item = new JsonObject();
        for (String key : new String[]{"id", "type", "subject", "topic", "content", "due_date", "set_date", "online_submission_type",
                "online_submission_id", "teacher", "student"}) {
            item.addProperty(key, State.str(note, key));
        }
        JsonArray attachments = note.getAsJsonArray("attachments");
        item.addProperty("has_attachments", attachments.isEmpty() ? "0" : "1");
        item.addProperty("attachment", attachments.size() == 1 ? attachments.get(0).getAsString() : "0");
        if (student != null) {
            JsonObject status = status(school, note, student, false);
            item.addProperty("complete_status", State.str(status, "complete_status"));
            item.addProperty("handed_in_status", State.str(status, "handed_in_status"));
        }
        return item;
    }

    /** A student's own notes, and their groups' notes other than planning. */
    private static boolean visible(JsonObject school, JsonObject note, JsonObject student) {
        String id = State.str(student, "id");
        if (!State.str(note, "student").equals("0")) {
            return State.str(note, "student").equals(id);
        }
        if (State.str(note, "type").equals("PL")) {
            return false;
        }
        JsonPrimitive member = new JsonPrimitive(id);
        JsonObject group = State.find(State.list(school, "classes"), "id", State.str(note, "class_id"));
        JsonObject activity = State.find(State.list(school, "activities"), "id", State.str(note, "activity"));
        return (group != null && group.getAsJsonArray("students").contains(member))
                || (activity != null && activity.getAsJsonArray("signups").contains(member))
                || (!State.str(note, "tutor_group").isEmpty() && State.str(note, "tutor_group").equals(State.str(student, "tutor_group")));
    }

    /** The student's homework_status row of the note; when they have none, a new one (kept if add). */
    private static JsonObject status(JsonObject school, JsonObject note, JsonObject student, boolean add) {
        JsonArray rows = State.list(school, "homework_status");
        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject();
            if (State.str(row, "classnote").equals(State.str(note, "id")) && State.str(row, "student").equals(State.str(student, "id"))) {
                return row;
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("classnote", State.str(note, "id"));
        row.addProperty("student", State.str(student, "id"));
        row.addProperty("complete_status", "0");
        row.addProperty("handed_in_status", "0");
        row.addProperty("file", "0");
        if (add) {
            rows.add(row);
        }
        return row;
    }

    private static void setFields(JsonObject note, Request request, Auth.Session user) {
        for (String key : NOTE_KEYS) {
            note.addProperty(key, request.get(key));
        }
        if (user.type().equals("student")) {
            note.addProperty("type", "PE");
            note.addProperty("online_submission_type", "");
        }
        if (!request.get("online_submission_type").equals("quiz")) {
            note.addProperty("online_submission_id", "0");
        } else if (!request.get("online_submission_id").isEmpty()) {
            note.addProperty("online_submission_id", request.get("online_submission_id"));
        }
    }

    /** The note of post "note", if this user may change it (its student, or a senior leader or its or its group's teacher). */
    private static JsonObject editableNote(Auth.Session user, Request request) {
        JsonObject note = note(user.school(), request.get("note"));
        String id = State.str(user.person(), "id");
        boolean allowed;
        if (user.type().equals("student")) {
            allowed = State.str(note, "student").equals(id);
        } else {
            JsonObject group = State.find(State.list(user.school(), "classes"), "id", State.str(note, "class_id"));
            JsonObject tutorGroup = State.find(State.list(user.school(), "tutor_groups"), "name", State.str(note, "tutor_group"));
            JsonObject activity = State.find(State.list(user.school(), "activities"), "id", State.str(note, "activity"));
            allowed = user.type().equals("teacher") && (State.str(user.person(), "role").equals("senior_leader") || State.str(note, "teacher").equals(id)
                    || (group != null && State.str(group, "teacher").equals(id)) || (tutorGroup != null && State.str(tutorGroup, "tutor").equals(id))
                    || (activity != null && State.str(activity, "teacher").equals(id)));
        }
        if (!allowed) {
            throw new ApiError("You cannot change this note.");
        }
        return note;
    }

    private static JsonObject visibleNote(Auth.Session user, String id) {
        JsonObject note = note(user.school(), id);
        if (!visible(user.school(), note, user.person())) {
            throw new ApiError("Note not found.");
        }
        return note;
    }

    private static JsonObject note(JsonObject school, String id) {
        JsonObject note = State.find(State.list(school, "classnotes"), "id", id);
        if (note == null) {
            throw new ApiError("Note not found.");
        }
        return note;
    }

    private static JsonObject form(JsonObject school, String id) {
        JsonObject form = State.find(State.list(school, "forms"), "id", id);
        if (form == null) {
            throw new ApiError("Form not found.");
        }
        return form;
    }

    /** The student whose planner is asked for: the signed-in student, or the parent's child of post student_id. */
    private static JsonObject plannerStudent(Auth.Session user, Request request) {
        if (user.type().equals("student")) {
            return user.person();
        }
        if (user.type().equals("parent") && user.person().getAsJsonArray("children").contains(new JsonPrimitive(request.get("student_id")))) {
            return State.find(State.list(user.school(), "students"), "id", request.get("student_id"));
        }
        throw new ApiError("No planner to show.");
    }

    private static String groupKey(Request request) {
        for (String key : GROUP_KEYS) {
            if (!request.get(key).isEmpty()) {
                return key;
            }
        }
        throw new ApiError("No group given.");
    }

    private static String userKey(Auth.Session user) {
        return user.type().charAt(0) + State.str(user.person(), "id");
    }

    private static Auth.Session teacher(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        if (!user.type().equals("teacher")) {
            throw new ApiError("Only teachers can do this.");
        }
        return user;
    }

    private static Auth.Session student(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        if (!user.type().equals("student")) {
            throw new ApiError("Only students can do this.");
        }
        return user;
    }
}
