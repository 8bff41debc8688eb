package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** The school list, asked before anyone signs in. */
public class SchoolApi implements Api {

    /** The keys School.schoolsWithAPIResponse reads. */
    private static final String[] LIST_KEYS = {"short_name", "full_name", "lea", "enable_student_logins",
            "enable_parental_logins", "sso_method", "parent_sso_option", "student_sso_option", "teacher_sso_option",
            "firefly_domain"};

    @Override
    public void register(Map<String, Method> methods) {
        methods.put("get_school_list", this::getSchoolList);
    }

    JsonObject getSchoolList(State state, Request request) {
        JsonArray schools = new JsonArray();
        for (JsonElement element : state.schools()) {
            JsonObject school = element.getAsJsonObject();
            JsonObject item = new JsonObject();
            for (String key : LIST_KEYS) {
                item.addProperty(key, school.get(key).getAsString());
            }
            schools.add(item);
        }
        return Api.data(schools);
    }
}
