/*
 * Base activity for screens that need a logged-in user. On create it checks the shared
 * EpraiseApp.user and, if there is no restored user, finishes and returns to LoadingActivity.
 * Otherwise it starts a login check that repeats every 30 minutes while the screen is in the
 * foreground, then calls setupView and updateView. The server answers through
 * didReceiveLoginResponse, which either refreshes settings and data or logs out and rewinds.
 * Per-content-type request times let subclasses skip refetches, and upload, form and permission
 * results are passed to hooks that subclasses override.
 */
package com.zenmevel.epraise;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.zenmevel.epraise.model.APIController;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.LoginResponseInterface;
import com.zenmevel.epraise.util.Util;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

public abstract class LoggedInActivity extends AppCompatActivity implements LoginResponseInterface, APIResponseInterface {
    /**
     * 30 * 60000 = 1,800,000 ms between repeated login checks.
     */
    private final int timer = 30 * 60000; // 30 Minutes in milliseconds
    /**
     * Set in onCreate and onResume and cleared in onPause, so onResume posts the timer only when
     * none is pending.
     */
    private boolean handlerIsRunning;
    private final Handler handler = new Handler();
    /**
     * The runnable reposts itself after each check, so checks repeat until onPause removes it.
     */
    private final Runnable checkLoginTimer = new Runnable() {
        public void run() {
            checkLogin();
            handler.postDelayed(checkLoginTimer, timer);
        }
    };
    /**
     * Values come from Util.getCurrentTimestamp. The stale check compares their age against 5 * 60
     * = 300 in the same units.
     */
    private final Map<ContentType, Integer> lastUpdateRequestTimes = new HashMap<>();
    APIController api;
    /**
     * When true, only non-empty success messages are hidden; error toasts still appear.
     */
    boolean suppressApiSuccessMessages = false;

    /**
     * Request codes. FILE_UPLOAD and FORM_COMPLETED are matched in onActivityResult, but
     * onRequestPermissionsResult does not check PERMISSION_RESPONSE.
     */
    private static final int PERMISSION_RESPONSE = 50;
    private static final int FILE_UPLOAD = 100;
    private static final int FORM_COMPLETED = 150;

    /**
     * No-op hooks; nothing in this class calls them.
     */
    void keyboardWillHide(InputManager inputManager) {
        // Implement in subclass to receive keyboardWillHide callback
    }

    void keyboardWillShow(InputManager inputManager) {
        // Implement in subclass to receive keyboardWillShow callback
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so AppCompat's view factory and delegate are set up before any
        // view is built. It also runs when checkLogin finishes the activity.
        super.onCreate(savedInstanceState);
        Log.i("DEBUG", getClass().getSimpleName() + ": onCreate - " + this);
        FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + ": onCreate - " + this);
        api = new APIController(this);
        // checkLogin may call rewindToLoadingScreen, which calls finish(), so the steps below are
        // skipped for an activity that is already closing.
        checkLogin();
        if (!isFinishing()) {
            // Marking the timer as running stops the first onResume from running a second check
            // and posting a second timer.
            handlerIsRunning = true;
            handler.postDelayed(checkLoginTimer, timer);
            setupView();
            updateView();
        }
    }

    @Override
    protected void onResume() {
        Log.i("DEBUG", getClass().getSimpleName() + ": onResume - " + this);
        FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + ": onResume - " + this);
        // This is true only after onPause, so a returning screen checks the login at once and
        // restarts the timer.
        if (!handlerIsRunning) {
            handlerIsRunning = true;
            checkLogin();
            handler.postDelayed(checkLoginTimer, timer);
        }
        // checkLogin may just have cleared the user and rewound, so refreshing happens only while
        // a user exists.
        if (EpraiseApp.user != null) {
            onResumeAllowed();
        }
        super.onResume();
    }

    /**
     * By default it refreshes data without a progress spinner.
     */
    void onResumeAllowed() {
        Log.i("DEBUG", getClass().getSimpleName() + ": onResumeAllowed");
        updateData(false);
    }

    @Override
    protected void onPause() {
        Log.i("DEBUG", getClass().getSimpleName() + ": onPause - " + this);
        // Stops background login checks while the activity is not in the foreground.
        handler.removeCallbacks(checkLoginTimer);
        handlerIsRunning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i("DEBUG", getClass().getSimpleName() + ": onDestroy - " + this);
        FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + ": onDestroy - " + this);
        super.onDestroy();
    }

    /**
     * Called after a successful login check. It redraws the view and then refreshes the data.
     */
    public void didReceiveSiteSettingsUpdate() {
        Log.i("DEBUG", getClass().getSimpleName() + ": didReceiveSiteSettingsUpdate");
        updateView();
        updateData(false);
    }

    void setupView() {
        Log.i("DEBUG", getClass().getSimpleName() + ": setupView");
        FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + ": setupView");
    }

    void updateView() {
        Log.i("DEBUG", getClass().getSimpleName() + ": updateView");
        FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + ": updateView");
    }

    void updateData(boolean showProgressSpinner) {
        Log.i("DEBUG", getClass().getSimpleName() + ": updateData");
        FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + ": updateData");
    }

    /**
     * No entry means data has never been requested, so it returns true. Otherwise the data is
     * stale when more than 300 units have passed. Example: requested at 1000, now 1301 gives 301 >
     * 300, so true; at 1300 it is false.
     */
    boolean requiresDataUpdateFor(ContentType forContentType) {
        Log.i("DEBUG", getClass().getSimpleName() + ": requiresDataUpdateFor " + forContentType);
        if (!lastUpdateRequestTimes.containsKey(forContentType)) {
            return true;
        } else {
            return ((Util.getCurrentTimestamp() - lastUpdateRequestTimes.get(forContentType)) > 5 * 60);
        }
    }

    /**
     * Storing 0 makes any current timestamp above 300 count as stale, so the next
     * requiresDataUpdateFor returns true.
     */
    public void expireDataFor(ContentType forContentType) {
        Log.i("DEBUG", getClass().getSimpleName() + ": expireDataFor " + forContentType);
        lastUpdateRequestTimes.put(forContentType,0);
    }

    public void dataUpdateRequestedFor(ContentType forContentType) {
        Log.i("DEBUG", getClass().getSimpleName() + ": dataUpdateRequestedFor " + forContentType);
        // Records when the request was sent; receiving the data changes no timestamp.
        lastUpdateRequestTimes.put(forContentType, Util.getCurrentTimestamp());
    }

    public void dataUpdateReceivedFor(ContentType forContentType) {
        Log.i("DEBUG", getClass().getSimpleName() + ": dataUpdateReceivedFor " + forContentType);
    }

    @Override
    public void didReceiveAPIResponse(String endpoint, APIResponse response) {
        Log.i("DEBUG", getClass().getSimpleName() + ": didReceiveAPIResponse (" + endpoint + "): " + response.status);
        // A failed response always shows a toast and falls back to "Unknown error" when the
        // message is null or empty.
        if (!response.status) {
            String error = response.message == null || response.message.equals("") ? "Unknown error" : response.message;
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        } else if (!suppressApiSuccessMessages && response.message != null && !response.message.equals("")) {
            Toast.makeText(this, response.message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void didReceiveLoginResponse(boolean hasLoggedIn, String message) {
        Log.i("DEBUG", getClass().getSimpleName() + ": didReceiveLoginResponse");
        if (EpraiseApp.user == null) {
            rewindToLoadingScreen();
        } else if (hasLoggedIn) {
            didReceiveSiteSettingsUpdate();
        } else {
            EpraiseApp.user.logout();
            // Clearing the shared user makes any later checkLogin treat the session as gone.
            EpraiseApp.user = null;
            rewindToLoadingScreen();
        }
    }

    public void rewindToLoadingScreen() {
        Log.i("DEBUG", getClass().getSimpleName() + ": rewindToLoadingScreen");
        Intent intent = new Intent(this, LoadingActivity.class);
        // CLEAR_TOP reuses a LoadingActivity already on the stack and finishes the activities
        // above it; finish() also closes this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    void checkLogin() {
        Log.i("DEBUG", getClass().getSimpleName() + ": checkLogin");
        // A last_login_check of 0 or less means the user has not finished restoring, so a partly
        // restored user is logged out before rewinding.
        if (EpraiseApp.user == null || EpraiseApp.user.last_login_check <= 0) {
            Log.i("DEBUG", getClass().getSimpleName() + ": User is null or has not finished restoring from the saved state");
            if (EpraiseApp.user != null) {
                EpraiseApp.user.logout();
                EpraiseApp.user = null;
            }
            rewindToLoadingScreen();
        } else if ((Util.getCurrentTimestamp() - EpraiseApp.user.last_login_check) >= (26 * 60)) {
            // Setting the delegate sends the result of check_login back to this activity's
            // didReceiveLoginResponse.
            EpraiseApp.user.loginDelegate = this;
            EpraiseApp.user.check_login();
        }
    }

    /**
     * Returns the screen width in density-independent units. Example: 1080 px at density 2.625
     * gives 411.43, which rounds to 411.
     */
    public int getWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowmanager.getDefaultDisplay().getMetrics(displayMetrics);
        return Math.round(displayMetrics.widthPixels / displayMetrics.density);
    }

    public void showUploadOptions(final String uploadLocation, final Integer uploadLocationRef, Integer callbackCode) {
        // The passed code is overwritten, so every upload started here returns with FILE_UPLOAD
        // and reaches didUploadFile.
        callbackCode = FILE_UPLOAD;
        final Context context = this;
        try {
            View view = getLayoutInflater().inflate(R.layout.action_sheet_upload_file, null);
            final BottomSheetDialog dialog = new BottomSheetDialog(this);
            dialog.setContentView(view);
            FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            // Removes the default background of the dialog's bottom-sheet container.
            bottomSheet.setBackground(null);
            dialog.show();
            // Unboxing here throws if uploadLocationRef is null; the catch below prints it after
            // the dialog is already shown.
            final int locationRef = uploadLocationRef;

            LinearLayout cancelLinearLayout = view.findViewById(R.id.cancelLinearLayout);
            cancelLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            LinearLayout takePhotoLinearLayout = view.findViewById(R.id.takePhotoLinearLayout);
            final Integer finalCallbackCode = callbackCode;
            // The take-photo option is hidden on devices without any camera.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                takePhotoLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent = new Intent(context, FileUploadActivity.class);
                        intent.putExtra("location", uploadLocation);
                        intent.putExtra("locationRef", locationRef);
                        intent.putExtra("takePhoto", true);
                        startActivityForResult(intent, finalCallbackCode);
                    }
                });
            } else {
                takePhotoLinearLayout.setVisibility(View.GONE);
            }

            LinearLayout selectFileLinearLayout = view.findViewById(R.id.selectFileLinearLayout);
            selectFileLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(context, FileUploadActivity.class);
                    intent.putExtra("location", uploadLocation);
                    intent.putExtra("locationRef", locationRef);
                    intent.putExtra("takePhoto", false);
                    startActivityForResult(intent, finalCallbackCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void didUploadFile(Integer locationRef) {
        // Implement in subclass to receive file upload callback
    }

    /**
     * classNoteID may be null and is put into the Intent as is. The result comes back under
     * FORM_COMPLETED.
     */
    public void showForm(int formID, Integer classNoteID) {
        Intent intent = new Intent(this, FormActivity.class);
        intent.putExtra("form_id", formID);
        intent.putExtra("classnote_id", classNoteID);
        startActivityForResult(intent, FORM_COMPLETED);
    }

    public void didCompleteForm(Integer locationRef) {
        // Implement in subclass to receive form completion callback
    }

    public void requestPermission(String permission) {
        String[] permissions = {permission};
        // Runtime permission requests need API 23; older devices only get a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, PERMISSION_RESPONSE);
        } else {
            Toast.makeText(this, "Please ensure you have granted access to: " + permission, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Each permission is forwarded with its result whatever the request code. This relies on
        // the framework giving arrays of equal length.
        for (int i = 0; i < permissions.length; i++) {
            didReceivePermissionResponse(permissions[i], grantResults[i]);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void didReceivePermissionResponse(String permission, int grantResult) {
        // Implement in subclass to receive permission response callback
    }

    /**
     * Only RESULT_OK results are routed, and `data` is read without a null check, so an OK result
     * must carry an Intent. A missing "locationRef" extra becomes 0; both branches read
     * "locationRef".
     */
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_UPLOAD && resultCode == RESULT_OK) {
            int locationRef = data.getIntExtra("locationRef", 0);
            didUploadFile(locationRef);
        } else if (requestCode == FORM_COMPLETED && resultCode == RESULT_OK) {
            int locationRef = data.getIntExtra("locationRef", 0);
            didCompleteForm(locationRef);
        }
    }
}
