/*
 * Decides where the app goes after start. When no user is in memory, onResume restores one from
 * saved preferences, and the login outcome arrives later in didReceiveLoginResponse. A failed
 * login logs out, clears the shared user and opens school selection, while success opens
 * MainActivity. With a user already loaded, MainActivity opens after three seconds when
 * last_login_check is 0, and at once otherwise. Navigation target extras are copied onto the
 * MainActivity intent and then removed from this one.
 */
package com.zenmevel.epraise;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.zenmevel.epraise.model.LoginResponseInterface;
import com.zenmevel.epraise.model.User;
import com.zenmevel.epraise.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LoadingActivity extends AppCompatActivity implements LoginResponseInterface {

    /**
     * The launching intent is kept so startMainActivity can forward its target extras and strip
     * them.
     */
    Intent intent;
    /**
     * Holds the delayed start of MainActivity, which onPause cancels.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stores the time of the last creation as a crash report key to give later reports
        // context.
        FirebaseCrashlytics.getInstance().setCustomKey("LoadingActivity:lastCreated", Util.getCurrentTimestamp());
        FirebaseCrashlytics.getInstance().log("LoadingActivity: onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_view);

        intent = getIntent();
        // The loading view is shown without an action bar.
        getSupportActionBar().hide();
    }

    @Override
    protected void onPause() {
        // The delayed start of the main screen is posted again by the next onResume.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        FirebaseCrashlytics.getInstance().log("LoadingActivity: onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        FirebaseCrashlytics.getInstance().log("LoadingActivity: onResume");

        if (EpraiseApp.user == null) {
            loginFromUserPreferences();
        } else if (EpraiseApp.user.last_login_check == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMainActivity();
                }
            }, 3000);

        } else {
            startMainActivity();
        }

        super.onResume();
    }

    void loginFromUserPreferences() {
        FirebaseCrashlytics.getInstance().log("LoadingActivity: loginFromUserPreferences");

        // This activity is handed to User as the login listener, so the result comes back through
        // didReceiveLoginResponse and not from this method.
        EpraiseApp.user = new User(getApplicationContext(), this);
        EpraiseApp.user.loadUserFromPreferences();
    }

    void startMainActivity() {
        Intent mainDetail = new Intent(this, MainActivity.class);
        mainDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (intent.hasExtra("targetContentType")) {
            if (intent.hasExtra("targetContentType")) {
                mainDetail.putExtra("targetContentType", intent.getStringExtra("targetContentType"));
                // Removing each extra after copying it means a later start of MainActivity from
                // this screen forwards no stale target.
                intent.removeExtra("targetContentType");
            }
            if (intent.hasExtra("targetChildId")) {
                mainDetail.putExtra("targetChildId", intent.getIntExtra("targetChildId", 0));
                intent.removeExtra("targetChildId");
            }
            if (intent.hasExtra("targetContentId")) {
                mainDetail.putExtra("targetContentId", intent.getIntExtra("targetContentId", 0));
                intent.removeExtra("targetContentId");
            }
        }

        startActivity(mainDetail);
    }

    @Override
    public void didReceiveLoginResponse(boolean status, String message) {
        if (!status) {
            // The shared user is logged out and cleared only if one exists, so a retry starts from
            // the preferences again.
            if (EpraiseApp.user != null) {
                EpraiseApp.user.logout();
                EpraiseApp.user = null;
            }
            Intent schoolSelect = new Intent(this, SchoolSelectActivity.class);
            schoolSelect.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(schoolSelect);
        } else {
            startMainActivity();
        }
    }
}
