/*
 * Wraps two framework calls as static methods: building a notification channel from an id, a name
 * and an importance, and asking the given activity for runtime permissions under a request code.
 */
package com.zenmevel.epraise;

import android.app.NotificationChannel;

public final class ApiLevelCalls
{
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance)
    {
        return new NotificationChannel(id, name, importance);
    }

    public static void requestPermissions(LoggedInActivity activity, String[] permissions, int permissionRequest)
    {
        activity.requestPermissions(permissions, permissionRequest);
    }
}
