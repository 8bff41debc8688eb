/*
 * Registers messenger handlers that read and change conversations held as JSON on the school
 * object, each resolving its caller through Auth.user first. Members are named by key: the session
 * type's first letter followed by the person's id, which kind, person and name turn back into a
 * record and a display name. Listing keeps the caller's conversations that are completed (for
 * teachers only) or archived by the caller, or the rest, newest last message first; opening or
 * replying to a thread stamps the caller's last_read time. Starting a conversation turns any
 * recipient id containing "-" into member keys through group, which also gives the recipient
 * counts, and parents are held to the school's weekly quota, counted from the first messages they
 * sent since Monday.
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The messenger: conversations between members of a school, their recipients, and the files messages carry.
 * A seed conversation is {id, subject, category, completed (0 or unix time), members [key], about [student id],
 * archived_by [key], last_read {key: unix time}, messages [{id, from: key, sent, content, for_info, attachment,
 * form}]}, where a member's key is its type letter and id ("t101", "s201", "p401"). Each member sees it in
 * their own lists; a recipient group picked when starting one ("class-301", "year-7", "staff-all") becomes
 * its members.
 */
public class MessagesApi implements Api {

    @Override
    public void register(Map<String, Method> methods) {
        methods.put("get_conversations", (state, request) -> list(state, request, false));
        methods.put("get_conversations_completed", (state, request) -> list(state, request, true));
        methods.put("get_conversations_archived", (state, request) -> list(state, request, true));
        methods.put("update_conversation_completed_status", this::complete);
        methods.put("update_conversation_archived_status", this::archive);
        methods.put("get_conversation", (state, request) -> thread(state, request, null));
        methods.put("send_conversation_message", (state, request) -> thread(state, request, request.get("content")));
        methods.put("start_conversation", this::start);
        methods.put("get_conversations_quota", this::quota);
        methods.put("teacher_search", (state, request) -> people(state, request, "teachers", this::teacher));
        methods.put("parent_search", (state, request) -> people(state, request, "parents", MessagesApi::parent));
        methods.put("get_students_teachers", this::studentsTeachers);
        methods.put("get_recipient_groups", this::groups);
        methods.put("get_file", this::file);
    }

    // Conversations

    JsonObject list(State state, Request request, boolean other) {
        Auth.Session user = Auth.user(state, request);
        String me = key(user);
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject c : conversations(user.school())) {
            boolean completed = user.type().equals("teacher") && !State.str(c, "completed").equals("0");
            if (has(c, "members", me) && other == (completed || has(c, "archived_by", me))) {
                shown.add(c);
            }
        }
        shown.sort(Comparator.comparingLong((JsonObject c) -> -lastMessage(c)));
        JsonArray data = new JsonArray();
        for (JsonObject c : shown) {
            JsonObject item = head(c, me);
            item.addProperty("subject", State.str(c, "subject"));
            item.addProperty("category", State.str(c, "category"));
            JsonArray to = new JsonArray();
            for (JsonElement member : c.getAsJsonArray("members")) {
                to.add(member(user.school(), member.getAsString(), me));
            }
            item.add("to", to);
            JsonArray about = new JsonArray();
            for (JsonElement student : State.list(c, "about")) {
                about.add(member(user.school(), "s" + student.getAsString(), me));
            }
            item.add("about", about);
            item.addProperty("last_response", String.valueOf(lastFrom(c, me)));
            JsonElement read = c.getAsJsonObject("last_read").get(me);
            item.addProperty("last_read", read == null ? "0" : read.getAsString());
            data.add(item);
        }
        return Api.data(data);
    }

    JsonObject complete(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject c = conversation(user, request.get("conversation_id"));
        boolean done = request.get("completed_status").equals("1");
        String now = State.now();
        c.addProperty("completed", done ? now : "0");
        JsonObject data = new JsonObject();
        data.addProperty("conversation_id", State.str(c, "id"));
        data.addProperty("completed_status", done ? "1" : "0");
        data.addProperty("server_time", now);
        JsonObject answer = Api.done(done ? "Conversation marked as complete" : "Conversation marked as active");
        answer.add("data", data);
        return answer;
    }

    JsonObject archive(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject c = conversation(user, request.get("conversation_id"));
        boolean archived = request.get("archived_status").equals("1");
        JsonArray by = State.list(c, "archived_by");
        by.remove(new JsonPrimitive(key(user)));
        if (archived) {
            by.add(key(user));
        }
        JsonObject data = new JsonObject();
        data.addProperty("conversation_id", State.str(c, "id"));
        JsonObject answer = Api.done(archived ? "Conversation archived" : "Conversation marked as active");
        answer.add("data", data);
        return answer;
    }

    /** The whole thread, read by its asker now; a reply is added to it first. */
    JsonObject thread(State state, Request request, String reply) {
        Auth.Session user = Auth.user(state, request);
        JsonObject c = conversation(user, request.get("conversation_id"));
        if (reply != null) {
            if (!State.str(c, "completed").equals("0")) {
                throw new ApiError("This conversation has been marked as complete.");
            }
            add(user.school(), c, key(user), reply);
        }
        return answerThread(user, c);
    }

    JsonObject start(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        if (user.type().equals("parent") && remaining(user) < 1) {
            throw new ApiError("You have no conversations left in your quota.");
        }
        String me = key(user);
        Set<String> members = new LinkedHashSet<>(List.of(me));
        for (JsonElement element : request.post.getAsJsonArray("to")) {
            JsonObject to = element.getAsJsonObject();
            String type = State.str(to, "type");
            String id = State.str(to, "id");
            if (id.contains("-")) {
                for (String person : group(user.school(), type, id)) {
                    members.add(type + person);
                }
            } else {
                members.add(type + id);
            }
        }
        JsonArray list = State.list(user.school(), "conversations");
        JsonObject c = new JsonObject();
        c.addProperty("id", State.nextId(list));
        c.addProperty("subject", request.get("subject"));
        c.addProperty("category", request.get("category"));
        c.addProperty("completed", "0");
        JsonArray memberList = new JsonArray();
        members.forEach(memberList::add);
        c.add("members", memberList);
        c.add("about", request.post.has("about") ? request.post.getAsJsonArray("about") : new JsonArray());
        c.add("archived_by", new JsonArray());
        c.add("last_read", new JsonObject());
        c.add("messages", new JsonArray());
        list.add(c);
        add(user.school(), c, me, request.get("content"));
        return answerThread(user, c);
    }

    JsonObject quota(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject data = new JsonObject();
        data.addProperty("remaining", String.valueOf(remaining(user)));
        data.addProperty("next_reset", String.valueOf(weekStart(1)));
        return Api.data(data);
    }

    private JsonObject answerThread(Auth.Session user, JsonObject c) {
        String me = key(user);
        String now = State.now();
        c.getAsJsonObject("last_read").addProperty(me, now);
        JsonObject data = head(c, me);
        data.addProperty("server_time", now);
        data.addProperty("is_allowed_replies", State.str(c, "completed").equals("0") ? "1" : "0");
        JsonArray messages = new JsonArray();
        for (JsonElement element : c.getAsJsonArray("messages")) {
            JsonObject m = element.getAsJsonObject();
            String from = State.str(m, "from");
            JsonObject message = new JsonObject();
            for (String k : new String[]{"id", "sent", "content", "for_info", "attachment", "form"}) {
                message.addProperty(k, State.str(m, k));
            }
            message.addProperty("user_type", from.substring(0, 1));
            message.addProperty("user_class", from.equals(me) ? "self" : kind(from));
            message.addProperty("from", name(user.school(), from));
            message.addProperty("hidden", "0");
            JsonObject form = State.find(State.list(user.school(), "forms"), "id", State.str(m, "form"));
            message.addProperty("form_title", form == null ? "" : State.str(form, "title"));
            messages.add(message);
        }
        data.add("messages", messages);
        return Api.data(data);
    }

    /** The keys a list item and a thread share. */
    private static JsonObject head(JsonObject c, String me) {
        JsonObject item = new JsonObject();
        item.addProperty("id", State.str(c, "id"));
        item.addProperty("updated", String.valueOf(lastMessage(c)));
        item.addProperty("archived", has(c, "archived_by", me) ? "1" : "0");
        item.addProperty("completed", State.str(c, "completed"));
        item.addProperty("last_message", String.valueOf(lastMessage(c)));
        return item;
    }

    private static void add(JsonObject school, JsonObject c, String from, String content) {
        long id = 0;
        for (JsonObject other : conversations(school)) {
            id = Math.max(id, Long.parseLong(State.nextId(other.getAsJsonArray("messages"))));
        }
        JsonObject message = new JsonObject();
        message.addProperty("id", String.valueOf(id));
        message.addProperty("from", from);
        message.addProperty("sent", State.now());
        message.addProperty("content", content);
        message.addProperty("for_info", "0");
        message.addProperty("attachment", "0");
        message.addProperty("form", "0");
        c.getAsJsonArray("messages").add(message);
    }

    /** Conversations this parent started this week, taken from the school's weekly quota. */
    private static int remaining(Auth.Session user) {
        int started = 0;
        for (JsonObject c : conversations(user.school())) {
            JsonObject first = c.getAsJsonArray("messages").get(0).getAsJsonObject();
            if (State.str(first, "from").equals(key(user)) && Long.parseLong(State.str(first, "sent")) >= weekStart(0)) {
                started++;
            }
        }
        return Integer.parseInt(State.str(user.school().getAsJsonObject("site_settings"), "messenger_conversation_quota")) - started;
    }

    /** Monday 00:00 of this week (0) or of a later one, in unix seconds. */
    private static long weekStart(int weeks) {
        return LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(weeks)
                .atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    private static JsonObject conversation(Auth.Session user, String id) {
        JsonObject c = State.find(State.list(user.school(), "conversations"), "id", id);
        if (c == null || !has(c, "members", key(user))) {
            throw new ApiError("Conversation not found");
        }
        return c;
    }

    private static List<JsonObject> conversations(JsonObject school) {
        List<JsonObject> list = new ArrayList<>();
        State.list(school, "conversations").forEach(c -> list.add(c.getAsJsonObject()));
        return list;
    }

    private static long lastMessage(JsonObject c) {
        return lastFrom(c, null);
    }

    /** The time of the last message, or of the last one from this member. */
    private static long lastFrom(JsonObject c, String from) {
        long last = 0;
        for (JsonElement m : c.getAsJsonArray("messages")) {
            if (from == null || State.str(m.getAsJsonObject(), "from").equals(from)) {
                last = Math.max(last, Long.parseLong(State.str(m.getAsJsonObject(), "sent")));
            }
        }
        return last;
    }

    private static boolean has(JsonObject c, String list, String key) {
        return State.list(c, list).contains(new JsonPrimitive(key));
    }

    // Members

    private static String key(Auth.Session user) {
        return user.type().charAt(0) + State.str(user.person(), "id");
    }

    private static String kind(String key) {
        return switch (key.charAt(0)) {
            case 't' -> "teacher";
            case 's' -> "student";
            default -> "parent";
        };
    }

    private static JsonObject person(JsonObject school, String key) {
        return State.find(State.list(school, kind(key) + "s"), "id", key.substring(1));
    }

    private static String name(JsonObject school, String key) {
        JsonObject p = person(school, key);
        return switch (key.charAt(0)) {
            case 't' -> State.str(p, "title") + " " + State.str(p, "initials") + " " + State.str(p, "surname");
            case 's' -> State.str(p, "first_name") + " " + State.str(p, "last_name");
            default -> State.str(p, "name");
        };
    }

    /** A member as a conversation's to and about lists give it. */
    private static JsonObject member(JsonObject school, String key, String me) {
        JsonObject m = new JsonObject();
        m.addProperty("type", key.substring(0, 1));
        m.addProperty("name", name(school, key));
        m.addProperty("class", key.equals(me) ? "self" : kind(key));
        m.addProperty("recipient_count", "1");
        return m;
    }

    private JsonObject teacher(JsonObject t) {
        return copy(t, "id", "title", "initials", "surname", "subject");
    }

    private static JsonObject student(JsonObject s) {
        return copy(s, "id", "first_name", "last_name", "tutor_group");
    }

    private static JsonObject parent(JsonObject p) {
        return copy(p, "id", "name");
    }

    private static JsonObject copy(JsonObject from, String... keys) {
        JsonObject to = new JsonObject();
        for (String k : keys) {
            to.addProperty(k, State.str(from, k));
        }
        return to;
    }

    interface Shape {
        JsonObject of(JsonObject person);
    }

    /** The people of a list whose name holds the query (any case). */
    JsonObject people(State state, Request request, String list, Shape shape) {
        Auth.Session user = Auth.user(state, request);
        String query = request.get("query").toLowerCase();
        JsonArray data = new JsonArray();
        for (JsonElement element : State.list(user.school(), list)) {
            JsonObject p = element.getAsJsonObject();
            if (name(user.school(), list.charAt(0) + State.str(p, "id")).toLowerCase().contains(query)) {
                data.add(shape.of(p));
            }
        }
        return Api.data(data);
    }

    /** A parent's children as the About picker reads them (EveningsApi's get_parents_children_for_select without year groups). */
    static JsonObject children(Auth.Session user) {
        JsonArray data = new JsonArray();
        for (JsonElement child : State.list(user.person(), "children")) {
            data.add(student(person(user.school(), "s" + child.getAsString())));
        }
        return Api.data(data);
    }

    /** A student's own teachers; for a parent, the teachers of each of the given children. */
    JsonObject studentsTeachers(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        if (user.type().equals("student")) {
            return Api.data(teachersOf(user.school(), State.str(user.person(), "id")));
        }
        JsonArray data = new JsonArray();
        for (JsonElement id : request.post.getAsJsonArray("students")) {
            if (State.list(user.person(), "children").contains(id)) {
                JsonObject s = copy(person(user.school(), "s" + id.getAsString()), "first_name", "last_name");
                s.add("teachers", teachersOf(user.school(), id.getAsString()));
                data.add(s);
            }
        }
        return Api.data(data);
    }

    /** The tutor and class teachers of a student. */
    private JsonArray teachersOf(JsonObject school, String student) {
        JsonObject s = person(school, "s" + student);
        Set<String> ids = new LinkedHashSet<>();
        ids.add(State.str(State.find(State.list(school, "tutor_groups"), "name", State.str(s, "tutor_group")), "tutor"));
        for (JsonElement element : State.list(school, "classes")) {
            if (State.list(element.getAsJsonObject(), "students").contains(new JsonPrimitive(student))) {
                ids.add(State.str(element.getAsJsonObject(), "teacher"));
            }
        }
        JsonArray teachers = new JsonArray();
        ids.forEach(id -> teachers.add(teacher(person(school, "t" + id))));
        return teachers;
    }

    // Recipient groups: "class-<id>" (a class's students, or their parents), "year-<n>", "staff-all".

    JsonObject groups(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject school = user.school();
        JsonObject data = new JsonObject();
        for (String type : new String[]{"s", "p"}) {
            JsonArray classes = new JsonArray();
            for (JsonElement element : State.list(school, "classes")) {
                JsonObject c = element.getAsJsonObject();
                if (State.str(c, "teacher").equals(State.str(user.person(), "id"))) {
                    classes.add(group(school, type, "class-" + State.str(c, "id"), State.str(c, "name")));
                }
            }
            JsonArray years = new JsonArray();
            new LinkedHashSet<>(values(school, "students", "year_group"))
                    .forEach(y -> years.add(group(school, type, "year-" + y, "Year " + y)));
            JsonObject groups = new JsonObject();
            groups.add("My classes", classes);
            groups.add("Year groups", years);
            data.add(type.equals("s") ? "students" : "parents", groups);
        }
        JsonObject staff = new JsonObject();
        JsonArray all = new JsonArray();
        all.add(group(school, "t", "staff-all", "All staff"));
        staff.add("All staff", all);
        data.add("teachers", staff);
        return Api.data(data);
    }

    private static JsonObject group(JsonObject school, String type, String id, String name) {
        JsonObject g = new JsonObject();
        g.addProperty("id", id);
        g.addProperty("name", name);
        g.addProperty("recipient_count", String.valueOf(group(school, type, id).size()));
        return g;
    }

    /** The ids of a group's people of this type. */
    private static Set<String> group(JsonObject school, String type, String id) {
        String ref = id.substring(id.indexOf('-') + 1);
        Set<String> students = new LinkedHashSet<>();
        if (id.startsWith("staff-")) {
            return new LinkedHashSet<>(values(school, "teachers", "id"));
        } else if (id.startsWith("class-")) {
            State.list(State.find(State.list(school, "classes"), "id", ref), "students").forEach(s -> students.add(s.getAsString()));
        } else {
            pick(school, "students", s -> State.str(s, "year_group").equals(ref)).forEach(s -> students.add(State.str(s, "id")));
        }
        if (type.equals("s")) {
            return students;
        }
        Set<String> parents = new LinkedHashSet<>();
        pick(school, "parents", p -> State.list(p, "children").asList().stream().anyMatch(c -> students.contains(c.getAsString())))
                .forEach(p -> parents.add(State.str(p, "id")));
        return parents;
    }

    private static List<JsonObject> pick(JsonObject school, String list, Predicate<JsonObject> test) {
        List<JsonObject> picked = new ArrayList<>();
        State.list(school, list).forEach(e -> {
            if (test.test(e.getAsJsonObject())) {
                picked.add(e.getAsJsonObject());
            }
        });
        return picked;
    }

    private static List<String> values(JsonObject school, String list, String key) {
        List<String> values = new ArrayList<>();
        State.list(school, list).forEach(e -> values.add(State.str(e.getAsJsonObject(), key)));
        return values;
    }

    // Files

    JsonObject file(State state, Request request) {
        Auth.Session user = Auth.user(state, request);
        JsonObject f = State.find(State.list(user.school(), "files"), "id", request.get("id"));
        if (f == null) {
            throw new ApiError("File not found");
        }
        return Api.data(copy(f, "name", "content", "mime_type"));
    }
}
