package schoolserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** One call: its method name, the caller's credentials (null when not sent) and its post object. */
public final class Request {
    public final String method;
    public final String authToken;
    public final String school;
    public final String username;
    public final JsonObject post;

    Request(String method, JsonObject body) {
        this.method = method;
        this.authToken = body.has("auth_token") ? body.get("auth_token").getAsString() : null;
        this.school = body.has("school_short_name") ? body.get("school_short_name").getAsString() : null;
        this.username = body.has("username") ? body.get("username").getAsString() : null;
        this.post = body.has("post") ? body.getAsJsonObject("post") : new JsonObject();
    }

    /** A post value as a string, "" when absent. */
    public String get(String key) {
        JsonElement value = post.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
