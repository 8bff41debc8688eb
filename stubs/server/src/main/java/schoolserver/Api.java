package schoolserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

/**
 * One area of the app's calls. Each area registers its methods by name; SchoolServer.AREAS lists
 * the areas.
 */
public interface Api {

    /** Answers one call from the state and the request; throws ApiError to answer a failure. */
    interface Method {
        JsonObject answer(State state, Request request);
    }

    void register(Map<String, Method> methods);

    /** Paths other than /api/ that this area serves (e.g. placeholder images); none by default. */
    default void serve(HttpServer server, State state) {
    }

    /** A data answer: status true, message "" (so the app shows no toast). */
    static JsonObject data(JsonElement data) {
        JsonObject answer = done("");
        answer.add("data", data);
        return answer;
    }

    /** An action's answer: status true and the message the app shows. */
    static JsonObject done(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        answer.addProperty("message", message);
        return answer;
    }

    static JsonObject failed(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", false);
        answer.addProperty("message", message);
        return answer;
    }
}
