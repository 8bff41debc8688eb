package schoolserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * The school server replacement: a small HTTP server on 127.0.0.1 (port 8780 unless given) that
 * answers the app's calls from its own state, loaded from seed.json at start and changed by the
 * calls for the rest of the run.
 *
 * Wire format (shared with the app's model.APIController):
 *   request:  POST http://127.0.0.1:<port>/api/<method>
 *             body {"auth_token": "...", "school_short_name": "...", "username": "...", "post": {...}}
 *             (the first three are left out when the app sends none; post is {} when the app sends
 *             no post map; its values are strings, or nested objects and arrays)
 *   answer:   HTTP 200, {"status": true|false, "message": "...", "data": ...}
 *             data calls answer with message "" (the app toasts a non-empty message); numbers are
 *             mostly strings, flags "0"/"1", and no value is JSON null.
 *
 * Methods: each area of the app has an Api class that registers its methods by name (SchoolApi:
 * get_school_list). A new area writes its own XxxApi class and adds one line to AREAS below.
 *
 * Seed (src/main/resources/schoolserver/seed.json): {"schools": [school, ...]}. A school object
 * holds the keys of the school list, its site_settings, and all its data (teachers, students,
 * parents, classes, tutor_groups, points, classnotes, ...), each a list of plain objects with
 * string values. site_settings holds the keys School.updateSiteSettings reads except those on the
 * school object itself (full_name, lea, short_name, sso_method and the three sso options), which
 * a login answer adds from there. A string "@day+N HH:MM" ("@day-3", "@day 09:00") becomes, at
 * load, the unix seconds of that local time N days from today.
 *
 * Seeded accounts (school "greenfield", Greenfield Academy):
 *   teachers  jsmith / teacher1 (Mr John Smith, teacher, Maths; tutor of 7A)
 *             kpatel / teacher2 (Mrs Kavita Patel, senior_leader, English; tutor of 8B)
 *   students  abrown / student1 (Amy Brown, 7A)      bcarter / student2 (Ben Carter, 7A)
 *             cdavies / student3 (Chloe Davies, 7A)  dbrown / student4 (Daniel Brown, 8B)
 *             efisher / student5 (Ella Fisher, 8B)   fgreen / student6 (Finn Green, 8B)
 *   parents   sarah.brown@example.com / parent1 (children Amy and Daniel Brown)
 *             tom.carter@example.com / parent2 (child Ben Carter)
 * A second school, "riverside" (Riverside Primary School), is in the school list only.
 */
public final class SchoolServer {

    /** Every area whose methods this server answers. */
    static final List<Api> AREAS = List.of(
            new SchoolApi(),
            new LoginApi(),
            new PlaceholderImages(),
            new TeacherApi(),
            new EveningsApi(),
            new HomeApi(),
            new StudentCodeApi(),
            new MessagesApi(),
            new ItemsApi(),
            new ClassnotesApi(),
            new ListsApi()
    );

    private static HttpServer server;
    /** The running server's state, for tests that look at what the calls changed. */
    public static State state;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
        start(port);
        System.out.println("School server replacement on http://127.0.0.1:" + port + "/");
    }

    /** Starts a server with a fresh state from the seed. */
    public static synchronized State start(int port) throws IOException {
        State newState = new State(port);
        Map<String, Api.Method> methods = new HashMap<>();
        for (Api area : AREAS) {
            area.register(methods);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", exchange -> answer(exchange, newState, methods));
        for (Api area : AREAS) {
            area.serve(http, newState);
        }
        http.start();
        server = http;
        state = newState;
        return newState;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            state = null;
        }
    }

    private static void answer(HttpExchange exchange, State state, Map<String, Api.Method> methods) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        JsonObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request request = new Request(name, body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject());
            Api.Method method = methods.get(name);
            if (method == null) {
                throw new ApiError("Unknown method " + name);
            }
            synchronized (state) {
                answer = method.answer(state, request);
            }
        } catch (ApiError e) {
            answer = Api.failed(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = Api.failed("Server error: " + e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
