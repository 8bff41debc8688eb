/*
 * Holds the signed-in user in a process-wide static field and observes foreground and background
 * changes for the whole process, logging each one to Crashlytics. When the app goes to the
 * background on a device without a secure lock screen, the user is logged out and the field is
 * left null.
 */
package com.zenmevel.epraise;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.zenmevel.epraise.model.User;
import com.zenmevel.epraise.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class EpraiseApp extends Application implements LifecycleObserver {
    /**
     * Read directly by the activities here; it becomes null after a background logout.
     */
    public static User user;
    @Override
    public void onCreate() {
        Log.i("DEBUG", "EpraiseApp: created");
        FirebaseCrashlytics.getInstance().log("EpraiseApp: created");
        // Observing ProcessLifecycleOwner makes the two handlers fire for the app as a whole, not
        // once per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        super.onCreate();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void appInResumeState() {
        Log.i("DEBUG", "EpraiseApp: resumed");
        FirebaseCrashlytics.getInstance().log("EpraiseApp: resumed");
        FirebaseCrashlytics.getInstance().setCustomKey("appState", "resumed");

        // Records whether the lock screen is secure, so crash reports show which logout behaviour
        // applied.
        if(Util.keyguardIsSecure(this))
            FirebaseCrashlytics.getInstance().setCustomKey("keyGuard", "secure");
        else
            FirebaseCrashlytics.getInstance().setCustomKey("keyGuard", "not secure");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void appInPauseState() {
        Log.i("DEBUG", "EpraiseApp: paused");
        FirebaseCrashlytics.getInstance().log("EpraiseApp: paused");
        FirebaseCrashlytics.getInstance().setCustomKey("appState", "paused");

        // The logout happens only without a secure keyguard; with one, the session survives
        // backgrounding.
        if(!Util.keyguardIsSecure(this) && EpraiseApp.user != null) {
            EpraiseApp.user.logout();
            EpraiseApp.user = null;
            Log.i("DEBUG", "EpraiseApp: finished logout");
        }
    }
}
