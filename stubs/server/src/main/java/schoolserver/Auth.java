package schoolserver;

import com.google.gson.JsonObject;

import java.util.UUID;

/** Sessions: the auth_token a login hands out, and the signed-in user it stands for. */
public final class Auth {

    /** A signed-in user: their school object, type ("teacher" | "student" | "parent") and seed object. */
    public record Session(String token, JsonObject school, String type, JsonObject person) {
    }

    private Auth() {
    }

    /** Opens a session and returns its new token. */
    public static String start(State state, JsonObject school, String type, JsonObject person) {
        String token = UUID.randomUUID().toString().replace("-", "");
        state.sessions.put(token, new Session(token, school, type, person));
        return token;
    }

    /** The user of the request's token; an unknown token, or one of another school, fails the call. */
    public static Session user(State state, Request request) {
        Session session = request.authToken == null ? null : state.sessions.get(request.authToken);
        if (session == null || !State.str(session.school(), "short_name").equals(request.school)) {
            throw new ApiError("Your session has ended. Please log in again.");
        }
        return session;
    }

    /** Ends the request's session. */
    public static void end(State state, Request request) {
        if (request.authToken != null) {
            state.sessions.remove(request.authToken);
        }
    }
}
