/*
 * Holds the signed-in account's state and runs its lifecycle. It sends password, token and SSO
 * login requests, plus session checks, profile refreshes and logout, through APIController. As the
 * APIResponseInterface callback, it parses each reply into account fields and a Teacher, Student
 * or Parent object chosen by the returned type. Outcomes go to loginDelegate, and profile
 * refreshes to profileRefreshDelegate. Credentials and school names are kept in a private
 * SharedPreferences file, so loadUserFromPreferences can restore a session on the next start and
 * confirm it with check_login. Badge counts are stored per user type and totalled, and the can*
 * and checkPermissions methods gate features using School settings and the user's role.
 */
package com.zenmevel.epraise.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.zenmevel.epraise.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable session object with public fields. Login or loadUserFromPreferences fills them, later
 * responses change them in place, and logout clears them; type decides which of teacher, student
 * or parent is populated.
 */
public class User implements APIResponseInterface {
    /**
     * Content types left out of a teacher's badge total; skipNotificationCount returns true for
     * each entry here.
     */
    private static final ContentType[] TEACHER_TYPES = {ContentType.classnotes,ContentType.conversations};
    /**
     * Students skip the same two types as teachers.
     */
    private static final ContentType[] STUDENT_TYPES = {ContentType.classnotes,ContentType.conversations};
    /**
     * Parents skip only conversations, so class notes do add to a parent's badge total, unlike for
     * staff and students.
     */
    private static final ContentType[] PARENT_TYPES = {ContentType.conversations};

    /**
     * The application context is kept, so this object holds no reference to an Activity passed to
     * the constructor.
     */
    private final Context context;
    /**
     * Every read and write uses the same private preferences file; reopening it by name in several
     * methods returns that same file.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Receives the success flag and message for login, check_login, loadUserFromPreferences and
     * the session-expired paths of check_login() and getProfileDataUpdate.
     */
    public LoginResponseInterface loginDelegate;
    /**
     * Called after a get_profile reply is parsed, so it must be assigned before
     * getProfileDataUpdate is used.
     */
    public ProfileUpdateInterface profileRefreshDelegate;

    public School school;
    public String username;
    /**
     * A non-null token marks a live session: check_login, getProfileDataUpdate and
     * updateNotificationToken test it before sending, and logout sets it back to null.
     */
    public String auth_token;
    /**
     * type is the account kind from the server (teacher, student or parent) and selects which
     * detail object is built; role is the finer role string that checkPermissions and the comment
     * checks compare.
     */
    public String type;
    public String role;
    /**
     * Holds the teacher, student or parent id depending on type; 0 after logout or when
     * preferences lack it.
     */
    public int id;
    public String name;
    /**
     * Only the object matching type is filled by a login reply.
     */
    public Student student;
    public Parent parent;
    public Teacher teacher;

    public int last_login_check; // timestamp of the last successful login or login check
    /**
     * Stamped on every get_profile reply and reset to 0 by each successful check_login.
     */
    public int last_profile_update;

    /**
     * Stores the application context and opens the preferences file at once, so login can read the
     * saved notification token.
     */
    public User(Context context, LoginResponseInterface loginDelegateInterface) {
        super();
        this.context = context.getApplicationContext();
        sharedPreferences = context.getSharedPreferences("com.zenmevel.epraise", Context.MODE_PRIVATE);
        loginDelegate = loginDelegateInterface;
    }

    /**
     * Returns true when a count should stay out of a badge total. A null or unrecognised user type
     * skips every type. For example, ("parent", classnotes) returns false and is counted, while
     * ("teacher", classnotes) returns true.
     */
    public static boolean skipNotificationCount(String userType, ContentType notificationType) {
        if (userType == null) {
            return true;
        }
        if (userType.equals("teacher")) {
            return Arrays.asList(TEACHER_TYPES).contains(notificationType);
        }
        if (userType.equals("student")) {
            return Arrays.asList(STUDENT_TYPES).contains(notificationType);
        }
        if (userType.equals("parent")) {
            return Arrays.asList(PARENT_TYPES).contains(notificationType);
        }
        return true;
    }

    // Log In
    public void login(String school_short_name, String username, String password, boolean parent_login) {
        // The reply comes back through didReceiveAPIResponse under the method name "login".
        APIController apiController = new APIController(context, this);
        Map<String, String> postData = new HashMap<>();
        postData.put("username", username);
        postData.put("password", password);
        postData.put("school", school_short_name);
        // The flag is sent as the string "1" or "0".
        postData.put("is_parent", parent_login ? "1" : "0");
        postData.put("device_os", "Android");
        postData.put("app_version", Util.getVersionNumber(this.context));
        // An empty string is sent when no push token has been saved yet.
        postData.put("device_notification_token", sharedPreferences.getString("device_notification_token", ""));
        apiController.request("login", postData);


        // The school and request time are recorded as crash-report keys, so a later crash shows
        // which school was being logged into.
        FirebaseCrashlytics.getInstance().setCustomKey("school", school_short_name);
        FirebaseCrashlytics.getInstance().setCustomKey("User:lastLoginRequest", Util.getCurrentTimestamp());
    }
    /**
     * SSO login posts a method name and code instead of a username and password. The reply is
     * handled by the same branch as password login.
     */
    public void login_sso(String method,String code,String school_short_name,String user_type) {
        APIController apiController = new APIController(context, this);
        Map<String, String> postData = new HashMap<>();
        postData.put("method", method);
        postData.put("code", code);
        postData.put("user_type", user_type);
        postData.put("school", school_short_name);
        postData.put("device_os", "Android");
        postData.put("app_version", Util.getVersionNumber(this.context));
        postData.put("device_notification_token", sharedPreferences.getString("device_notification_token", ""));
        apiController.request("login_sso", postData);


        FirebaseCrashlytics.getInstance().setCustomKey("school", school_short_name);
        FirebaseCrashlytics.getInstance().setCustomKey("User:lastLoginSSORequest", Util.getCurrentTimestamp());
    }
    /**
     * Login with a username and token rather than a password. The reply is parsed by the shared
     * login branch.
     */
    public void login_with_token(String school_short_name, String username, String token, boolean parent_login) {
        APIController apiController = new APIController(context, this);
        Map<String, String> postData = new HashMap<>();
        postData.put("username", username);
        postData.put("token", token);
        postData.put("school", school_short_name);
        postData.put("is_parent", parent_login ? "1" : "0");
        postData.put("device_os", "Android");
        postData.put("app_version", Util.getVersionNumber(this.context));
        postData.put("device_notification_token", sharedPreferences.getString("device_notification_token", ""));
        apiController.request("login_with_token", postData);


        FirebaseCrashlytics.getInstance().setCustomKey("school", school_short_name);
        FirebaseCrashlytics.getInstance().setCustomKey("User:lastLoginWithTokenRequest", Util.getCurrentTimestamp());
    }
    /**
     * Single callback for every request this class sends. Only the three login methods,
     * check_login and get_profile are handled; replies to logout or
     * update_device_notification_token fall through the switch with no effect.
     */
    @Override
    public void didReceiveAPIResponse(String method, APIResponse response) {
        switch (method) {
            case "login":
            case "login_sso":
            case "login_with_token":
                // Time, method and status of the latest login reply are stored as crash-report
                // keys before any parsing.
                FirebaseCrashlytics.getInstance().setCustomKey("User:lastLoginResponse", Util.getCurrentTimestamp());
                FirebaseCrashlytics.getInstance().setCustomKey("User:lastLoginResponseMethod", method);
                FirebaseCrashlytics.getInstance().setCustomKey("User:lastLoginStatus", response.status);

                // On success, data holds type, auth_token, site_settings and notification_counts,
                // and data.details holds the per-type fields. A missing key throws JSONException
                // and reaches the catch below.
                if (response.status) {
                    try {
                        // Stamped before parsing, so it is set even if parsing then fails.
                        last_login_check = Util.getCurrentTimestamp();

                        JSONObject responseData = response.json.getJSONObject("data");
                        JSONObject responseDetails = responseData.getJSONObject("details");
                        type = responseData.getString("type");
                        role = responseDetails.getString("role");
                        auth_token = responseData.getString("auth_token");

                        // Teacher quota figures are read from data, while the other teacher fields
                        // come from details.
                        if (type.equals("teacher")) {
                            id = Integer.parseInt(responseDetails.getString("teacher_id"));
                            username = responseDetails.getString("username");
                            name = responseDetails.getString("title") + " " + responseDetails.getString("surname");
                            String teacher_permissions = responseDetails.getString("permissions");
                            // Permissions arrive as one comma-separated string, e.g. "a,b" becomes
                            // ["a","b"]; an empty string gives a one-element array holding "".
                            String[] teacher_permissions_array = teacher_permissions.split(",");
                            String teacher_subject = responseDetails.getString("subject");
                            float teacher_allowance_adjustment = Float.parseFloat(responseDetails.getString("allowance_adjustment"));
                            int teacher_show_classes_for = Util.getIntFromString(responseDetails.getString("show_classes_for"));
                            int quota = Util.getIntFromString(responseData.getString("quota"));
                            int quota_remaining = Util.getIntFromString(responseData.getString("quota_remaining"));
                            int quota_reset = Util.getIntFromString(responseData.getString("quota_reset"));
                            teacher = new Teacher(quota, quota_remaining, quota_reset, teacher_allowance_adjustment, teacher_show_classes_for, teacher_subject, teacher_permissions_array);
                        } else if (type.equals("student")) {
                            id = Integer.parseInt(responseDetails.getString("student_id"));
                            username = responseDetails.getString("username");
                            name = responseDetails.getString("first_name") + " " + responseDetails.getString("last_name");
                            String student_first_name = responseDetails.getString("first_name");
                            String student_last_name = responseDetails.getString("last_name");
                            int student_year = Integer.parseInt(responseDetails.getString("year_group"));
                            String student_tutor_group = responseDetails.getString("tutor_group");
                            String student_house = responseDetails.getString("house");
                            String student_gender = responseDetails.getString("gender");
                            int student_points = Util.getIntFromString(responseDetails.getString("points"));
                            int student_demerits = Util.getIntFromString(responseDetails.getString("demerits"));
                            int student_demerit_count = Util.getIntFromString(responseDetails.getString("demerit_count"));
                            int student_to_spend = Util.getIntFromString(responseDetails.getString("to_spend"));
                            int student_donated = Util.getIntFromString(responseDetails.getString("donated"));
                            int student_spent = Util.getIntFromString(responseDetails.getString("spent"));
                            student = new Student(id, student_first_name, student_last_name, student_year, student_tutor_group,
                                    student_house, student_gender, student_points, student_demerits, student_demerit_count, student_to_spend, student_donated, student_spent, 0);
                        } else if (type.equals("parent")) {
                            id = Integer.parseInt(responseDetails.getString("id"));
                            username = responseDetails.getString("email");
                            name = responseDetails.getString("name");
                            parent = new Parent();
                            JSONArray childrenArray = responseDetails.getJSONArray("children");
                            parent.updateChildren(childrenArray);
                        }

                        JSONObject schoolSiteSettings = responseData.getJSONObject("site_settings");

                        // School starts with only its names; its other settings are filled by
                        // updateSiteSettings further down.
                        school = new School(schoolSiteSettings.getString("full_name"),
                                schoolSiteSettings.getString("lea"),
                                schoolSiteSettings.getString("short_name"));
                        Log.i("DEBUG", "User: user is now logged in");

                        // Save school in list of logged in schools
                        String loggedIn = sharedPreferences.getString("logged_in_schools", "");
                        // logged_in_schools is a comma-separated list. The split regex trims
                        // spaces around commas, so "abc, def" gives ["abc","def"]; adding "ghi"
                        // stores "abc, def,ghi". A school already present is not added twice.
                        if (loggedIn.isEmpty()) {
                            sharedPreferences.edit().putString("logged_in_schools", school.short_name).apply();
                        } else {
                            List<String> loggedInList = Arrays.asList(loggedIn.split("\\s*,\\s*"));
                            if (!loggedInList.contains(school.short_name)) {
                                sharedPreferences.edit().putString("logged_in_schools", loggedIn + "," + school.short_name).apply();
                            }
                        }

                        // A failed site-settings read reports failure and returns before
                        // saveUserPreferences, so nothing from this login is persisted. The school
                        // list above has already been updated by then.
                        if (!school.updateSiteSettings(responseData.getJSONObject("site_settings"))) {
                            loginDelegate.didReceiveLoginResponse(false, "Error reading site settings");
                            return;
                        }

                        // This must run after the detail object is built, because the badge code
                        // writes into teacher, student or parent according to type.
                        JSONObject notificationCounts = responseData.getJSONObject("notification_counts");
                        updateNotificationBadgesFromAPIResponse(this.type, notificationCounts);

                        // Credentials are saved before the delegate hears of success. If the
                        // device has no secure lock screen, nothing is saved and only a toast is
                        // shown.
                        saveUserPreferences();
                        loginDelegate.didReceiveLoginResponse(true, "");


                        // Crashlytics
                        FirebaseCrashlytics.getInstance().setCustomKey("school", school.short_name);
                        FirebaseCrashlytics.getInstance().setCustomKey("user_type", type);
                        FirebaseCrashlytics.getInstance().setCustomKey("user_id", id);

                    } catch (JSONException e) {
                        e.printStackTrace();

                        // Any missing or mistyped field turns the whole login into a failure with
                        // a fixed message.
                        loginDelegate.didReceiveLoginResponse(false, "Error creating user");
                        return;
                    }

                    // These checks run only when the try block finished normally. Each one records
                    // a crash-report key if the detail object for the returned type is still null.
                    if (this.type.equals("teacher") && this.teacher == null) {
                        FirebaseCrashlytics.getInstance().setCustomKey("Crash:User:Login:teacherObjectNotCreated", Util.getCurrentTimestamp());
                    }
                    if (this.type.equals("student") && this.student == null) {
                        FirebaseCrashlytics.getInstance().setCustomKey("Crash:User:Login:studentObjectNotCreated", Util.getCurrentTimestamp());
                    }
                    if (this.type.equals("parent") && this.parent == null) {
                        FirebaseCrashlytics.getInstance().setCustomKey("Crash:User:Login:parentObjectNotCreated", Util.getCurrentTimestamp());
                    }

                } else {
                    // On a failed status the server's own message is passed through.
                    loginDelegate.didReceiveLoginResponse(false, response.message);
                }
                break;


            // Update User
            case "check_login":
                // Handles replies to a session check sent by loadUserFromPreferences or
                // check_login().
                Log.i("DEBUG", "User: checkLogin");

                FirebaseCrashlytics.getInstance().setCustomKey("User:lastCheckLoginResponse", Util.getCurrentTimestamp());
                FirebaseCrashlytics.getInstance().setCustomKey("User:lastCheckLoginStatus", response.status);

                // A reply is ignored as a failure if logout has already cleared the token. school
                // and type must also be set here, which both entry points ensure before sending.
                if (response.status && this.auth_token != null) {
                    // User logged in

                    last_login_check = Util.getCurrentTimestamp();
                    // Unlike login, a successful check zeroes the profile timestamp.
                    last_profile_update = 0;

                    try {
                        JSONObject responseData = response.json.getJSONObject("data");

                        // For teachers the fields sit directly in data, not in a details object. A
                        // Teacher is built only when none exists, e.g. after a restart from
                        // preferences; otherwise the existing one is updated in place.
                        if (this.type.equals("teacher")) {
                            if (this.teacher == null) {
                                String teacher_subject = responseData.getString("subject");
                                String teacher_permissions = responseData.getString("permissions");
                                String[] teacher_permissions_array = teacher_permissions.split(",");
                                float teacher_allowance_adjustment = Float.parseFloat(responseData.getString("allowance_adjustment"));
                                int teacher_show_classes_for = Util.getIntFromString(responseData.getString("show_classes_for"));
                                int quota = Util.getIntFromString(responseData.getString("quota"));
                                int quota_remaining = Util.getIntFromString(responseData.getString("quota_remaining"));
                                int quota_reset = Util.getIntFromString(responseData.getString("quota_reset"));

                                teacher = new Teacher(quota, quota_remaining, quota_reset, teacher_allowance_adjustment, teacher_show_classes_for, teacher_subject, teacher_permissions_array);
                            } else {
                                // Updating in place keeps the same Teacher instance, so code
                                // holding a reference to it sees the new values.
                                teacher.subject = responseData.getString("subject");
                                teacher.allowance_adjustment = Float.parseFloat(responseData.getString("allowance_adjustment"));
                                teacher.show_classes_for = Util.getIntFromString(responseData.getString("show_classes_for"));
                                teacher.quota = Util.getIntFromString(responseData.getString("quota"));
                                teacher.quota_remaining = Util.getIntFromString(responseData.getString("quota_remaining"));
                                teacher.quota_reset = Util.getIntFromString(responseData.getString("quota_reset"));
                                String teacher_permissions = responseData.getString("permissions");
                                teacher.permissions = teacher_permissions.split(",");
                            }
                            if (this.teacher == null) {
                                FirebaseCrashlytics.getInstance().setCustomKey("Crash:User:CheckLogin:teacherObjectNotCreated", Util.getCurrentTimestamp());
                            }
                        } else if (this.type.equals("student")) {
                            // Student fields come from data.student_details, and id is read from
                            // its "id" key.
                            JSONObject details = responseData.getJSONObject("student_details");

                            if (this.student == null) {
                                int student_id = Integer.parseInt(details.getString("id"));
                                String student_first_name = details.getString("first_name");
                                String student_last_name = details.getString("last_name");
                                int student_year = Integer.parseInt(details.getString("year_group"));
                                String student_tutor_group = details.getString("tutor_group");
                                String student_gender = details.getString("gender");
                                String student_house = details.getString("house");
                                int student_points = Util.getIntFromString(details.getString("points"));
                                int student_demerits = Util.getIntFromString(details.getString("demerits"));
                                int student_demerit_count = Util.getIntFromString(details.getString("demerit_count"));
                                int student_to_spend = Util.getIntFromString(details.getString("to_spend"));
                                int student_donated = Util.getIntFromString(details.getString("donated"));
                                int student_spent = Util.getIntFromString(details.getString("spent"));

                                student = new Student(student_id, student_first_name, student_last_name, student_year, student_tutor_group, student_house, student_gender, student_points, student_demerits, student_demerit_count, student_to_spend, student_donated, student_spent, 0);
                            } else {
                                // The in-place update leaves id, first and last name unchanged;
                                // only the listed fields are refreshed.
                                student.year_group = Integer.parseInt(details.getString("year_group"));
                                student.tutor_group = details.getString("tutor_group");
                                student.gender = details.getString("gender");
                                student.house = details.getString("house");
                                student.points = Util.getIntFromString(details.getString("points"));
                                student.demerits = Util.getIntFromString(details.getString("demerits"));
                                student.demerit_count = Util.getIntFromString(details.getString("demerit_count"));
                                student.to_spend = Util.getIntFromString(details.getString("to_spend"));
                                student.donated = Util.getIntFromString(details.getString("donated"));
                                student.spent = Util.getIntFromString(details.getString("spent"));
                            }
                            if (this.student == null) {
                                FirebaseCrashlytics.getInstance().setCustomKey("Crash:User:CheckLogin:studentObjectNotCreated", Util.getCurrentTimestamp());
                            }
                        } else if (this.type.equals("parent")) {
                            // Parent details come from data.parent_details. An existing Parent is
                            // kept and only its children are refreshed through updateChildren.
                            JSONObject details = responseData.getJSONObject("parent_details");
                            JSONArray children = details.getJSONArray("children");

                            if (this.parent == null) {
                                this.parent = new Parent();
                            }

                            parent.updateChildren(children);
                            if (this.parent == null) {
                                FirebaseCrashlytics.getInstance().setCustomKey("Crash:User:CheckLogin:parentObjectNotCreated", Util.getCurrentTimestamp());
                            }
                        }

                        // Badges run after the detail object exists, then the push-token check,
                        // then site settings. The delegate is told last, so listeners see updated
                        // counts.
                        JSONObject notificationCounts = responseData.getJSONObject("notification_counts");
                        updateNotificationBadgesFromAPIResponse(this.type, notificationCounts);
                        // optString yields "" when the server omits either value, and the token
                        // check treats that as a mismatch.
                        checkNotificationTokenIsUpToDate(responseData.optString("device_notification_token", ""), responseData.optString("app_version", ""));

                        // Unlike the login branch, a settings failure here does not return, so the
                        // crash-report keys below are still set.
                        if (!school.updateSiteSettings(responseData.getJSONObject("site_settings"))) {
                            loginDelegate.didReceiveLoginResponse(false, "Error reading site settings");
                        } else {
                            loginDelegate.didReceiveLoginResponse(true, "");
                        }

                        // Crashlytics
                        FirebaseCrashlytics.getInstance().setCustomKey("school", this.school.short_name);
                        FirebaseCrashlytics.getInstance().setCustomKey("userType", this.type);
                        FirebaseCrashlytics.getInstance().setCustomKey("userID", this.id);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        loginDelegate.didReceiveLoginResponse(false, "Error creating user");
                        return;
                    }
                } else {
                    // User not logged in
                    loginDelegate.didReceiveLoginResponse(false, "Error updating user");
                }
                break;

            case "get_profile":
                // Stamped before the status check, so failed replies also update the timestamp.
                last_profile_update = Util.getCurrentTimestamp();
                if (response.status && this.auth_token != null) {
                    try {
                        JSONObject responseData = response.json.getJSONObject("data");

                        if (this.type.equals("teacher")) {
                            // Teachers also get chart data for points and demerits by category,
                            // read from the same data object by APIResponse.
                            this.teacher.updateProfile(responseData);

                            this.teacher.points_by_category = response.getChartDataFromDataAttribute("points_by_category");
                            this.teacher.demerits_by_category = response.getChartDataFromDataAttribute("demerits_by_category");
                        } else if (this.type.equals("student")) {
                            // Parents have no profile branch, but the refresh delegate is still
                            // called for them.
                            this.student.updateProfile(responseData);
                        }

                        // This is reached only when parsing succeeded.
                        profileRefreshDelegate.didReceiveProfileDataUpdate();
                    } catch (JSONException e) {
                        // A parse error is only printed, and neither delegate is told.
                        e.printStackTrace();
                    }
                }
                break;

        }
    }

    /**
     * Persists the fields that loadUserFromPreferences needs to restore a session. It runs only
     * when the device has a secure lock screen, so on an unlocked device the session lasts only
     * while this object lives.
     */
    void saveUserPreferences() {
        Log.i("DEBUG", "User: saveUserPreferences");

        if (Util.keyguardIsSecure(context)) {
            FirebaseCrashlytics.getInstance().setCustomKey("User:lastSaveUserToPreferences", Util.getCurrentTimestamp());

            // Each key is written with its own edit().apply() call.
            sharedPreferences = context.getSharedPreferences("com.zenmevel.epraise", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("username", this.username).apply();
            sharedPreferences.edit().putString("school_short_name", this.school.short_name).apply();
            sharedPreferences.edit().putString("school_full_name", this.school.full_name).apply();
            sharedPreferences.edit().putString("school_lea", this.school.lea).apply();
            sharedPreferences.edit().putString("auth_token", this.auth_token).apply();
            sharedPreferences.edit().putString("type", this.type).apply();
            sharedPreferences.edit().putString("role", this.role).apply();
            sharedPreferences.edit().putInt("id", this.id).apply();
            sharedPreferences.edit().putString("name", this.name).apply();
        } else {
            // Without a secure keyguard nothing is written, so the next loadUserFromPreferences
            // finds no username and reports not logged in.
            Toast.makeText(context, "Please set a PIN, pattern or password on your device to stay logged in", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restores the saved session and confirms it with the server. The outcome reaches
     * loginDelegate only when the check_login reply arrives.
     */
    public void loadUserFromPreferences() {
        Log.i("DEBUG", "User: loadUserFromPreferences");
        FirebaseCrashlytics.getInstance().log("User: loadUserFromPreferences");

        sharedPreferences = context.getSharedPreferences("com.zenmevel.epraise", Context.MODE_PRIVATE);
        String username_local = sharedPreferences.getString("username", "");
        // All three of username, auth token and school short name must be non-empty; otherwise the
        // user counts as logged out.
        if (!username_local.equals("") && !sharedPreferences.getString("auth_token", "").equals("") && !sharedPreferences.getString("school_short_name", "").equals("")) {
            FirebaseCrashlytics.getInstance().setCustomKey("User:lastLoadUserFromPreferences", Util.getCurrentTimestamp());

            this.username = sharedPreferences.getString("username", "");
            // The restored School has only its names; its site settings are filled by the
            // check_login reply.
            this.school = new School(sharedPreferences.getString("school_full_name", ""), sharedPreferences.getString("school_lea", ""), sharedPreferences.getString("school_short_name", ""));
            this.auth_token = sharedPreferences.getString("auth_token", "");
            this.type = sharedPreferences.getString("type", "");
            this.role = sharedPreferences.getString("role", "");
            this.id = sharedPreferences.getInt("id", 0);
            this.name = sharedPreferences.getString("name", "");
            // Detail objects are not restored here, so the check_login branch builds teacher,
            // student or parent from the reply.
            new APIController(context, this).request("check_login", null, this.auth_token, this.school.short_name, this.username);
        } else {
            // An empty message separates a plain "not logged in" from the error messages used
            // elsewhere.
            loginDelegate.didReceiveLoginResponse(false, "");
        }
    }

    /**
     * Clears the stored session while keeping two keys, tells the server, and replaces the device
     * push token.
     */
    public void logout() {
        Log.i("DEBUG", "User: logout");
        FirebaseCrashlytics.getInstance().log("User: logout");

        FirebaseCrashlytics.getInstance().setCustomKey("User:lastLogout", Util.getCurrentTimestamp());

        // Get skip_school_list_to_school and preserve logged in schools while deleting everything else
        String skip_school_list_to_school = sharedPreferences.getString("skip_school_list_to_school", "");
        // Both kept values are read before the clear below, since clear would erase them.
        String logged_in_schools = sharedPreferences.getString("logged_in_schools", "");
        sharedPreferences = context.getSharedPreferences("com.zenmevel.epraise", Context.MODE_PRIVATE);
        // The clear and the two restores are applied in that order, so logged_in_schools and
        // skip_school_list_to_school survive the wipe.
        sharedPreferences.edit().clear().apply();
        sharedPreferences.edit().putString("logged_in_schools", logged_in_schools).apply();
        sharedPreferences.edit().putString("skip_school_list_to_school", skip_school_list_to_school).apply();

        if (school != null) {
            // The request takes the token, school and username now, before the fields are nulled
            // below, and so carries the old credentials.
            new APIController(context, this).request("logout", null, this.auth_token, this.school.short_name, this.username);
            // When a school was set, it replaces the restored skip_school_list_to_school value.
            sharedPreferences.edit().putString("skip_school_list_to_school", this.school.short_name).apply();
            Log.i("DEBUG", "User: saving school");
        }

        // teacher, student and parent are not reset here; a later login or check_login replaces or
        // updates them.
        school = null;
        username = null;
        auth_token = null;
        type = null;
        role = null;
        id = 0;
        name = null;

        // Crashlytics
        FirebaseCrashlytics.getInstance().setCustomKey("school", "null");
        FirebaseCrashlytics.getInstance().setCustomKey("userType", "null");
        FirebaseCrashlytics.getInstance().setCustomKey("userID", 0);

        // Refresh notification token to prevent notification sending to logged out phone
        EpraiseMessagingService.deregisterNotificationId()
                .continueWithTask(task -> {
                    // A failed deregistration rethrows its exception, so the chained task fails
                    // and the listener below returns without saving a token.
                    if (!task.isSuccessful()) {
                        throw Objects.requireNonNull(task.getException());
                    }
                    // Register a new token
                    return EpraiseMessagingService.registerNotificationId();
                }).addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        return;
                    }

                    // auth_token was cleared above, so unless a new login has set it before this
                    // runs, the new token is only saved locally and not sent.
                    updateNotificationToken(task.getResult());
                });
    }

    /**
     * Sends a session check using the current in-memory credentials. With no token, it reports
     * "Session expired" without contacting the server.
     */
    public void check_login() {
        FirebaseCrashlytics.getInstance().log("User: checkLogin");

        if (auth_token == null) {
            loginDelegate.didReceiveLoginResponse(false, "Session expired");
        } else {
            new APIController(context, this).request("check_login", null, this.auth_token, this.school.short_name, this.username);
        }
    }

    /**
     * The request uses the context passed in rather than the stored one. A missing token is
     * reported through loginDelegate, not profileRefreshDelegate.
     */
    public void getProfileDataUpdate(Context context) {
        if (auth_token == null) {
            loginDelegate.didReceiveLoginResponse(false, "Session expired");
        } else {
            new APIController(context, this).request("get_profile", null, this.auth_token, this.school.short_name, this.username);
        }
    }

    /**
     * When notifications are disabled, an empty token is stored and sent in place of the one
     * given.
     */
    public void updateNotificationToken(String token) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            token = "";
        }

        // The token is always saved locally, so the next login request includes it.
        sharedPreferences.edit().putString("device_notification_token", token).apply();

        // The token is sent only with a session. The server's reply is ignored by
        // didReceiveAPIResponse.
        if (auth_token != null) {
            Map<String, String> postData = new HashMap<>();
            postData.put("device_os", "Android");
            postData.put("device_notification_token", token);
            postData.put("app_version", Util.getVersionNumber(this.context));
            new APIController(context, this).request("update_device_notification_token", postData, this.auth_token, this.school.short_name, this.username);
        }
    }

    /**
     * Compares what the server reports for this device with local state. With notifications on, a
     * token mismatch or empty server token calls checkToken; otherwise a different app version
     * alone resends the saved token. With notifications off, the server is sent an empty token if
     * it still holds one or has a different app version.
     */
    void checkNotificationTokenIsUpToDate(String receivedNotificationToken, String receivedAppVersionNumber) {
        String savedNotificationToken = sharedPreferences.getString("device_notification_token", "");
        String currentAppVersionNumber = Util.getVersionNumber(this.context);

        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            // For example, saved "t1" with received "t2" calls checkToken, while saved "t1" with
            // received "t1" falls through to the version comparison.
            if (!savedNotificationToken.equals(receivedNotificationToken) || receivedNotificationToken.equals("")) {
                EpraiseMessagingService.checkToken();
            } else if (!currentAppVersionNumber.equals(receivedAppVersionNumber)) {
                updateNotificationToken(savedNotificationToken);
            }
        } else {
            // If the server already has an empty token and the same version, nothing is sent.
            if (!receivedNotificationToken.equals("") || !currentAppVersionNumber.equals(receivedAppVersionNumber)) {
                updateNotificationToken("");
            }
        }
    }

    /**
     * Stores every count from the reply per content type, while the badge total adds only counts
     * that skipNotificationCount does not exclude for menu. For parents, each child's counts are
     * stored and added to the same total.
     */
    public void updateNotificationBadgesFromAPIResponse(String menu, JSONObject notificationCounts) {
        try {
            Map<ContentType, Integer> notificationCountsHash = new HashMap<>();
            // For example, a parent with classnotes 2 and conversations 3 gets 2, since
            // conversations are skipped. A child entry of classnotes 1 then raises the total to 3.
            Integer totalNewNotifications = 0;
            Iterator<String> keys = notificationCounts.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Skip childNotificationCounts, it is handled separately below
                if (key.equals("childNotificationCounts")) {
                    continue;
                }
                int count = notificationCounts.getInt(key);
                // Keys must match ContentType constant names exactly, because valueOf throws
                // IllegalArgumentException otherwise. Skipped counts are still stored in the map.
                notificationCountsHash.put(ContentType.valueOf(key), count);
                if (skipNotificationCount(menu, ContentType.valueOf(key))) {
                    continue;
                }
                totalNewNotifications += count;
            }
            // The detail object for menu must already exist. Any other menu value leaves all
            // objects untouched.
            switch (menu) {
                case "teacher":
                    teacher.notification_counts = notificationCountsHash;
                    teacher.menu_notification_count = totalNewNotifications;
                    break;
                case "student":
                    student.notification_counts = notificationCountsHash;
                    student.menu_notification_count = totalNewNotifications;
                    break;
                case "parent":
                    parent.notification_counts = notificationCountsHash;
                    break;
            }

            // Child notification counts
            if (menu.equals("parent")) {
                // A reply without childNotificationCounts throws JSONException here, leaving
                // parent.menu_notification_count unchanged.
                JSONObject childNotificationCounts = notificationCounts.getJSONObject("childNotificationCounts");
                for (int i = 0; i < parent.children.size(); i++) {
                    Student child = parent.children.get(i);

                    // Child entries are keyed by the child's id as a string. A child with no
                    // entry, or with an entry that is not a JSON object, keeps its previous
                    // counts.
                    if (childNotificationCounts.has(String.valueOf(child.id))) {
                        if (childNotificationCounts.get(String.valueOf(child.id)) instanceof JSONObject) {
                            JSONObject childCounts = childNotificationCounts.getJSONObject(String.valueOf(child.id));
                            Map<ContentType, Integer> childCountsHash = new HashMap<>();
                            Iterator<String> childCountskeys = childCounts.keys();

                            // Loop though keys and total up notifications
                            while (childCountskeys.hasNext()) {
                                String childCountsKey = childCountskeys.next();
                                int count = childCounts.getInt(childCountsKey);
                                childCountsHash.put(ContentType.valueOf(childCountsKey), count);
                                if (skipNotificationCount("parent", ContentType.valueOf(childCountsKey))) {
                                    continue;
                                }
                                // Child counts add to the same running total that already holds
                                // the parent's own counts.
                                totalNewNotifications += count;
                            }
                            child.notification_counts = childCountsHash;
                        }
                    }
                }
                // The parent total is assigned only after all children are processed, unlike the
                // teacher and student totals set in the switch.
                parent.menu_notification_count = totalNewNotifications;
            }
        } catch (JSONException e) {
            // A parse error leaves any counts already assigned in place and is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the badge total from the counts already stored, without a server call, using the
     * same skip rule as the response path.
     */
    public void updateNotificationTotal() {
        FirebaseCrashlytics.getInstance().log("User: updateNotificationTotal");

        Integer total = 0;
        Map<ContentType, Integer> notificationCounts = null;

        // type must be non-null here. The crash-report key records which detail object was
        // missing, alongside last_login_check, type and role.
        switch(this.type) {
            case "teacher":
                if (teacher == null) {
                    FirebaseCrashlytics.getInstance().setCustomKey("Crash:User:updateNotificationTotal", "teacher is null. last_login_check = " + last_login_check + " type = " + this.type + " role = " + this.role);
                }
                notificationCounts = teacher.notification_counts;
                break;
            case "student":
                if (student == null) {
                    FirebaseCrashlytics.getInstance().setCustomKey("Crash:User:updateNotificationTotal", "student is null. last_login_check = " + last_login_check + " type = " + this.type + " role = " + this.role);
                }
                notificationCounts = student.notification_counts;
                break;
            case "parent":
                if (parent == null) {
                    FirebaseCrashlytics.getInstance().setCustomKey("Crash:User:updateNotificationTotal", "parent is null. last_login_check = " + last_login_check + " type = " + this.type + " role = " + this.role);
                }
                notificationCounts = parent.notification_counts;
                break;
        }

        // An absent or empty map contributes nothing to the total.
        if (notificationCounts != null && notificationCounts.size() > 0) {
            for (Map.Entry<ContentType, Integer> entry : notificationCounts.entrySet()) {
                if (skipNotificationCount(this.type, entry.getKey())) {
                    continue;
                }
                total += entry.getValue();
            }
        }

        // Count child notifications
        if (this.type.equals("parent") && parent.children != null) {
            // For parents, every child's stored counts are added as well, e.g. own classnotes 2
            // plus one child's classnotes 1 gives 3.
            for (int i = 0; i < parent.children.size(); i++) {
                Map<ContentType, Integer> childNotificationCounts = parent.children.get(i).notification_counts;
                if (childNotificationCounts != null) {
                    for (Map.Entry<ContentType, Integer> entry : childNotificationCounts.entrySet()) {
                        if (skipNotificationCount(this.type, entry.getKey())) {
                            continue;
                        }
                        total += entry.getValue();
                    }
                }
            }
        }

        // The result replaces the stored total on the detail object that matches type.
        switch(this.type) {
            case "teacher":
                teacher.menu_notification_count = total;
                break;
            case "student":
                student.menu_notification_count = total;
                break;
            case "parent":
                parent.menu_notification_count = total;
                break;
        }
    }

    /**
     * Reads School's messenger settings; requires school and type to be set. No messenger features
     * means no access for anyone, and otherwise the per-type allow flag decides.
     */
    public boolean canUseMessenger() {
        if (school.messenger_features == messengerFeatures.none) {
            return false;
        }
        if (this.type.equals("teacher")) {
            return school.messenger_allow_staff;
        } else if (this.type.equals("student")) {
            return school.messenger_allow_students;
        } else if (this.type.equals("parent")) {
            return school.messenger_allow_parents;
        }
        return false;
    }

    /**
     * Teachers are checked against the school's minimum staff role through the role ladder only,
     * since the empty permission skips the permission list. Students and parents use their own
     * create flags.
     */
    public boolean canStartNewConversation() {
        if (school.messenger_features == messengerFeatures.none) {
            return false;
        }
        if (this.type.equals("teacher")) {
            return checkPermissions(school.messenger_allow_staff_create_min_role, "");
        } else if (this.type.equals("student")) {
            return school.messenger_allow_students_create;
        } else if (this.type.equals("parent")) {
            return school.messenger_allow_parents_create;
        }
        return false;
    }

    /**
     * Staff are recognised by role through checkPermissions, while students and parents are
     * recognised by role being exactly "student" or "parent", not by type.
     */
    public boolean canSeePointComments() {
        if (school.enable_point_comments) {
            if (this.checkPermissions("teacher","")) {
                return true;
            } else if (this.role.equals("student") && school.show_point_comments_students) {
                return true;
            } else if (this.role.equals("parent") && school.show_point_comments_parents) {
                return true;
            }
        }
        return false;
    }

    /**
     * Teachers see interventions whenever the school enables them. Students and parents need at
     * least one of the sanction or support flags for their group.
     */
    public boolean canDisplayInterventions() {
        if (!school.enable_interventions) {
            return false;
        }
        if (this.type.equals("teacher")) {
            return true;
        } else if (this.type.equals("student") && (school.enable_student_sanction_interventions || school.enable_student_support_interventions)) {
            return true;
        } else if (this.type.equals("parent") && (school.enable_parent_sanction_interventions || school.enable_parent_support_interventions)) {
            return true;
        }
        return false;
    }

    /**
     * Demerits are off only when both teacher demerits and mis_behaviour are off; otherwise
     * teachers always see them and students and parents follow their own flags.
     */
    public boolean canDisplayDemerits() {
        if (!school.enable_teacher_demerits && !school.mis_behaviour) {
            return false;
        }

        if (this.type.equals("teacher")) {
            return true;
        } else if (this.type.equals("student")) {
            return school.enable_student_demerits;
        } else if (this.type.equals("parent")) {
            return school.enable_parent_demerits;
        }
        return false;
    }

    /**
     * Same shape as canSeePointComments, using the demerit comment flags.
     */
    public boolean canSeeDemeritComments() {
        if (school.enable_teacher_demerit_comments) {
            if (this.checkPermissions("teacher","")) {
                return true;
            } else if (this.role.equals("student") && school.show_demerit_comments_students) {
                return true;
            } else if (this.role.equals("parent") && school.show_demerit_comments_parents) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-empty permission found in teacher.permissions grants access whatever the role, and
     * checking it requires a Teacher object. An empty permission skips that check, so only the
     * role ladder applies.
     */
    public boolean checkPermissions(String role_needed, String permission) {
        // all: all users
        // teacher: current teachers
        // leader: all leaders
        // senior_leader: executive leaders and admins only
        // school_admin
        // permission: permission user requires in permissions field
        if (!permission.equals("") && teacher.permissions != null && Arrays.asList(teacher.permissions).contains(permission)) {
            return true;
        }

        // The role lists nest: school_admin passes every level, senior_leader fails only
        // school_admin, and a pastoral_leader passes teacher and leader but not senior_leader. An
        // unrecognised role_needed returns false.
        switch (role_needed) {
            case "all":
                return true;
            case "teacher":
                // Besides leaders and teachers, ta and support_staff count as teacher-level roles.
                return Arrays.asList("school_admin", "senior_leader", "other_leader", "curriculum_leader", "pastoral_leader", "teacher", "ta", "support_staff").contains(this.role);
            case "leader":
                return Arrays.asList("school_admin", "senior_leader","other_leader","curriculum_leader","pastoral_leader").contains(this.role);
            case "senior_leader":
                return Arrays.asList("school_admin", "senior_leader").contains(this.role);
            case "school_admin":
                return this.role.equals("school_admin");
            default:
                return false;
        }
    }
}
