/*
 * Base fragment for logged-in screens. It creates an APIController that reports back to this
 * fragment, runs setupView then updateView when the activity is created, and runs updateData when
 * resumed with a user present. Two maps keyed by ContentType record when data was last requested
 * and received, so subclasses can skip requests made within 30 timestamp units. The hook methods
 * only log to logcat and Crashlytics, and subclasses override them and call super. The default
 * response handler shows toasts for failures and for server messages.
 */
package com.zenmevel.epraise.fragments;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.MainActivity;
import com.zenmevel.epraise.model.APIController;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

public class LoggedInFragment extends Fragment implements APIResponseInterface {

    /**
     * Package-visible so subclasses can send requests; responses come back to
     * didReceiveAPIResponse.
     */
    APIController api;
    private boolean suppressApiSuccessMessages;

    /**
     * Values come from Util.getCurrentTimestamp and are compared in that unit.
     */
    private final Map<ContentType, Integer> lastUpdateRequestTimes = new HashMap<>();
    private final Map<ContentType, Integer> lastUpdateReceivedTimes = new HashMap<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("DEBUG", this.getClass().getSimpleName() + ": onCreate");
        FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + ": onCreate");

        // The controller needs the activity, so creating this fragment without one is treated as
        // fatal.
        if (getActivity() != null) {
            api = new APIController(this.getActivity(), this);
        } else {
            throw new RuntimeException("No activity for this fragment");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are set up before they are filled, and both run after the subclass's onCreateView
        // has found its views.
        setupView();
        updateView();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Data loads are skipped when nobody is logged in or the activity is closing.
        if (EpraiseApp.user != null && getActivity() != null && !getActivity().isFinishing()) {
            onResumeAllowed();
        }
        super.onResume();
    }

    // Resume work, run only once a user is logged in and the activity is still alive
    void onResumeAllowed() {
        Log.i("DEBUG", this.getClass().getSimpleName() + ": onResumeAllowed");
        updateData(false);
    }

    @Override
    public void onDestroy() {
        Log.i("DEBUG", this.getClass().getSimpleName() + ": onDestroy");
        FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + ": onDestroy");

        super.onDestroy();
    }

    void setupView() {
        Log.i("DEBUG", this.getClass().getSimpleName() + ": setupView");
        FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + ": setupView");
    }

    void updateView() {
        Log.i("DEBUG", this.getClass().getSimpleName() + ": updateView");
        FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + ": updateView");
    }

    public void updateData(boolean forceApiReload) {
        Log.i("DEBUG", this.getClass().getSimpleName() + ": updateData");
        FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + ": updateData");
    }

    // Check if the data for a content type has been requested in the last 30 seconds or not
    public boolean requiresDataUpdateFor(ContentType type) {
        Log.i("DEBUG", this.getClass().getSimpleName() + ": requiresDataUpdateFor " + type);
        if (!lastUpdateRequestTimes.containsKey(type)) return true;
        // Example: requested at 1000, then at 1031 the difference is 31 and an update is required,
        // while at 1030 the difference is 30 and it is not.
        return Util.getCurrentTimestamp() - lastUpdateRequestTimes.get(type) > 30;
    }

    // Force content type data to expire
    public void expireDataFor(ContentType type) {
        Log.i("DEBUG", this.getClass().getSimpleName() + ": expireDataFor " + type);
        // Storing 0 makes the next check see the whole current timestamp as elapsed, which exceeds
        // 30 for any current time above 30.
        lastUpdateRequestTimes.put(type, 0);
    }

    // Mark the type as having had data requested for it at this timestamp
    public void dataUpdateRequestedFor(ContentType type) {
        Log.i("DEBUG", this.getClass().getSimpleName() + ": dataUpdateRequestedFor " + type);
        lastUpdateRequestTimes.put(type, Util.getCurrentTimestamp());
    }

    // Mark the type as having had data updates received for it at this timestamp
    public void dataUpdateReceivedFor(ContentType type) {
        Log.i("DEBUG", this.getClass().getSimpleName() + ": dataUpdateReceivedFor " + type);
        // Only read by hasReceivedDataUpdateFor; it has no part in the 30-unit check.
        lastUpdateReceivedTimes.put(type, Util.getCurrentTimestamp());
    }

    // Has the type had any updates received yet?
    public boolean hasReceivedDataUpdateFor(ContentType type) {
        return lastUpdateReceivedTimes.containsKey(type);
    }

    @Override
    public void didReceiveAPIResponse(String requestName, APIResponse apiResponse) {
        Log.i("DEBUG", this.getClass().getSimpleName() + ": didReceiveAPIResponse (" + requestName + "): " + apiResponse.status);
        // Failures always toast, using "Unknown error" when the message is null or empty; success
        // toasts only when a non-empty message exists and success messages are not suppressed.
        if (!apiResponse.status && getActivity() != null) {
            Toast.makeText(getActivity(), (apiResponse.message != null && !apiResponse.message.equals("") ? apiResponse.message : "Unknown error"), Toast.LENGTH_LONG).show();
        } else if (!suppressApiSuccessMessages && apiResponse.message != null && !apiResponse.message.equals("") && getActivity() != null) {
            Toast.makeText(getActivity(), apiResponse.message, Toast.LENGTH_LONG).show();
        }
    }

    public void didCompleteForm(Integer result) {

    }

    public void didUploadFile(Integer result) {

    }

    public void didReceiveSiteSettingsUpdate() {
        Log.i("DEBUG", this.getClass().getSimpleName() + ": didReceiveSiteSettingsUpdate");
        // The view is refreshed first, then data is loaded without forcing, so the 30-unit limit
        // still applies.
        updateView();
        updateData(false);
    }

    void keyboardWillShow(InputManager manager) {

    }

    void keyboardWillHide(InputManager manager) {

    }

    public int getWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        // Converts pixels to density-independent units, e.g. 1080 pixels at density 3.0 gives 360.
        float screenWidth = displayMetrics.widthPixels / displayMetrics.density;
        return Math.round(screenWidth);
    }

    void setNotificationBadges() {
        // Assumes the host is MainActivity; does nothing once detached.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) mainActivity.setNotificationBadges();
    }

}
