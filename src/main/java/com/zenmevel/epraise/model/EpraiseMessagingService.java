/*
 * Handles Firebase Cloud Messaging for the app. It fetches, registers and deletes the device
 * token, and passes a changed token to the signed-in user. It turns each incoming data message
 * into a high-priority notification. Tapping the notification opens LoadingActivity, with the
 * target content type, child id and content id added as extras. Messages are dropped when
 * notifications are disabled or when the shared preferences have no saved username, auth token and
 * school short name. The target fields are kept between messages on the same service instance.
 */
package com.zenmevel.epraise.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.LoadingActivity;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.util.Util;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

public class EpraiseMessagingService extends FirebaseMessagingService {

    private String targetContentType;
    private Integer targetContentId = 0;
    private Integer notificationId = 0;
    /**
     * Starts as null, so the extra is null until a message supplies "targetChildId".
     */
    private Integer targetChildId;

    /**
     * Sends the current token to the user only when a user with an auth token is loaded. A failed
     * token fetch is ignored.
     */
    public static void checkToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }
            if (EpraiseApp.user != null && EpraiseApp.user.auth_token != null) {
                EpraiseApp.user.updateNotificationToken(task.getResult());
            }
        });
    }

    /**
     * Wraps deleteToken in a Task that succeeds with null or fails with the deletion's exception.
     */
    public static Task<Void> deregisterNotificationId() {
        TaskCompletionSource<Void> taskSource = new TaskCompletionSource<>();
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                taskSource.setResult(null);
            } else {
                taskSource.setException(Objects.requireNonNull(task.getException()));
            }
        });
        return taskSource.getTask();
    }

    /**
     * Wraps getToken in a Task that completes with the token string or fails with the fetch's
     * exception.
     */
    public static Task<String> registerNotificationId() {
        TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                taskSource.setResult(task.getResult());
            } else {
                taskSource.setException(Objects.requireNonNull(task.getException()));
            }
        });
        return taskSource.getTask();
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        // The token is saved under "device_notification_token" before the user update. Unlike
        // checkToken, this update only requires a user object, not an auth token.
        SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences("com.zenmevel.epraise", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("device_notification_token", token).apply();
        if (EpraiseApp.user != null) {
            EpraiseApp.user.updateNotificationToken(token);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Recorded before any check, so messages that are dropped later still update the key.
        FirebaseCrashlytics.getInstance().setCustomKey("lastNotificationReceived", Util.getCurrentTimestamp());
        Context context = getApplicationContext();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (!notificationManager.areNotificationsEnabled()) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.zenmevel.epraise", Context.MODE_PRIVATE);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id must match the one the builder uses below. Creating the channel again
        // with the same id on each message does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("EPRAISE_NOTIFICATIONS", "Epraise notifications", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Allow epraise to send notifications");
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(false);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(channel);
            }
        }

        // A message is shown only when all three stored credentials are non-empty.
        if (sharedPreferences.getString("username", "").equals("") || sharedPreferences.getString("auth_token", "").equals("") || sharedPreferences.getString("school_short_name", "").equals("")) {
            return;
        }

        Map<String, String> data = remoteMessage.getData();

        Intent intent = new Intent(context, LoadingActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP makes an existing LoadingActivity instance come to the top
        // instead of a new copy being stacked on it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The target fields are instance fields, so values from an earlier message on the same
        // service can remain when a key is absent. The content and notification ids start at 0.
        if (!data.isEmpty()) {
            if (data.containsKey("targetContentType")) targetContentType = data.get("targetContentType");
            FirebaseCrashlytics.getInstance().setCustomKey("lastNotificationContentType", targetContentType);
            // Numeric keys are parsed with Integer.parseInt, so a non-numeric value throws
            // NumberFormatException inside onMessageReceived.
            if (data.containsKey("targetChildId")) targetChildId = Integer.parseInt(data.get("targetChildId"));
            if (data.containsKey("notificationId")) notificationId = Integer.parseInt(data.get("notificationId"));
            if (data.containsKey("targetContentId")) targetContentId = Integer.parseInt(data.get("targetContentId"));
            FirebaseCrashlytics.getInstance().setCustomKey("lastNotificationContentID", targetContentId.intValue());
        }

        intent.putExtra("targetContentType", targetContentType);
        intent.putExtra("targetChildId", targetChildId);
        intent.putExtra("targetContentId", targetContentId);

        // Title and body come from the data payload, not from a notification payload, and are null
        // when absent.
        String notificationTitle = data.get("title");
        String notificationBody = data.get("body");

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass FLAG_UPDATE_CURRENT
        // alone. With FLAG_UPDATE_CURRENT, a later message with the same notificationId replaces
        // the extras of the earlier pending intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // notificationId is the request code, keeping intents separate per notification.
            pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Sound and vibration defaults apply before Android O. From O on, the channel's settings
        // apply, and the channel turns vibration off.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "EPRAISE_NOTIFICATIONS")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getResources().getColor(R.color.color_blue))
                .setContentTitle(notificationTitle)
                .setContentText(notificationBody)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setGroupSummary(true)
                .setGroup("Epraise notifications")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (mNotificationManager != null) {
            // Posting again with the same id replaces the earlier notification. Messages without
            // "notificationId" reuse the last id, which starts at 0.
            mNotificationManager.notify(notificationId, notificationBuilder.build());
        }
    }
}
