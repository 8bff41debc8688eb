/*
 * Static helpers with no shared state, covering Unix timestamps in seconds, small view builders,
 * string parsing and device queries. Timestamps arrive as seconds and are turned into milliseconds
 * before they reach Date or SimpleDateFormat. dateWithOrdinal and dateWithOrdinalShort build their
 * text from three formatDate calls plus ordinalSuffix for the day. timeSince, timeUntil and
 * getTimeDifferenceDays read the clock again on every call. addDataView sizes its view through
 * dpToPx, which uses the system display density, and getChartDataFromDataAttribute turns a JSON
 * object of label-to-number pairs into an ordered ChartData list. All formatting uses the device's
 * default locale and time zone.
 */
package com.zenmevel.epraise.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.ChartData;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Util implements Serializable {

    /**
     * Truncates rather than rounds, so 1999 ms past a second still yields that second.
     */
    public static int getCurrentTimestamp() {
        // Current time as a Unix timestamp in seconds.
        String timestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        return Integer.parseInt(timestamp);
    }

    // Get mid-day of current date as a Unix timestamp in seconds
    public static int getMiddayCurrentDay() {
        // Starts from the current instant in the default time zone and overwrites only the time
        // fields, so every call on the same local day returns the same value.
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return Integer.parseInt(Long.toString(cal.getTimeInMillis() / 1000));
    }

    /**
     * Converts seconds to milliseconds by appending "000" to the decimal text, so 1 becomes 1000;
     * the pattern follows SimpleDateFormat syntax in the default locale.
     */
    public static String formatDateInt(int timestamp, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return dateFormat.format(new Date(Long.parseLong(timestamp + "000")));
    }

    public static String dateWithOrdinalInt(int timestamp) {
        // The int is widened to long before delegating, so the multiply by 1000 in formatDate is
        // done in long arithmetic.
        long timestampFormatted = Long.parseLong(String.valueOf(timestamp));
        return dateWithOrdinal(timestampFormatted);
    }

    public static String formatDate(long timestamp, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        // Multiplying the long by 1000 keeps seconds beyond the int range from overflowing before
        // the Date is built.
        return dateFormat.format(new Date(timestamp * 1000));
    }

    public static String dateWithOrdinal(long timestamp) {
        // Gives the full weekday name, the day with its ordinal suffix, the abbreviated month and
        // the four-digit year, separated by spaces; the day is formatted with "dd" and parsed
        // back, so "03" becomes 3 before ordinalSuffix.
        return formatDate(timestamp, "EEEE") + " " + ordinalSuffix(Integer.parseInt(formatDate(timestamp, "dd"))) + " " + formatDate(timestamp, "MMM yyyy");
    }

    public static String dateWithOrdinalShort(long timestamp) {
        // Same as dateWithOrdinal except that the weekday uses the shorter "EE" pattern.
        return formatDate(timestamp, "EE") + " " + ordinalSuffix(Integer.parseInt(formatDate(timestamp, "dd"))) + " " + formatDate(timestamp, "MMM yyyy");
    }

    /**
     * Units come from truncating division and the largest nonzero unit wins, so 119 minutes gives
     * hours 1 and returns "1 hour". The "ago" suffix is appended only when shortFormat is true,
     * which leaves a trailing space otherwise. A future timestamp gives a negative difference,
     * fails every positive test and returns "just now", as does anything under 60 seconds old.
     */
    public static String timeSince(long timestamp, boolean shortFormat) {
        long currentTimestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        long difference = currentTimestamp - timestamp;
        long minutes = difference / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        String suffix = "ago";
        if (days == 1) return days + " day " + (!shortFormat ? "" : suffix);
        if (days > 0) return days + " days " + (!shortFormat ? "" : suffix);
        if (hours == 1) return hours + " hour " + (!shortFormat ? "" : suffix);
        if (hours > 0) return hours + " hours " + (!shortFormat ? "" : suffix);
        if (minutes == 1) return minutes + " minute " + (!shortFormat ? "" : suffix);
        if (minutes > 0) return minutes + " minutes " + (!shortFormat ? "" : suffix);
        else return "just now";
    }

    /* Time until @param timestamp given in seconds from Unix epoch*/
    public static String timeUntil(long timestamp) {
        // Mirrors timeSince with the subtraction reversed, so a timestamp already past or under a
        // minute away returns "just now". Example: 90000 seconds ahead gives 1500 minutes, 25
        // hours and 1 day, so "1 day".
        long currentTimestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        long difference = timestamp - currentTimestamp;
        long minutes = difference / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days == 1) return days + " day";
        if (days > 0) return days + " days";
        if (hours == 1) return hours + " hour";
        if (hours > 0) return hours + " hours";
        if (minutes == 1) return minutes + " minute";
        if (minutes > 0) return minutes + " minutes";
        else return "just now";
    }

    /**
     * Scales so the longer side equals maxDimension and the other side keeps the aspect ratio, and
     * it enlarges smaller images too. Example: 400x200 with maxDimension 100 gives ratio 2, so
     * 100x50; a square takes the else branch and becomes 100x100. Filtering is off, so scaling
     * uses nearest-neighbour sampling.
     */
    public static Bitmap resize(Bitmap image, int maxDimension) {
        int width = image.getWidth();
        int height = image.getHeight();
        Double imageRatio = (double) width / height;
        if (imageRatio > 1) {
            width = maxDimension;
            height = (int) (maxDimension / imageRatio);
        } else {
            width = (int) (maxDimension * imageRatio);
            height = maxDimension;
        }
        return Bitmap.createScaledBitmap(image, width, height, false);
    }

    // Returns a copy of the rounded background tinted with the given colour
    public static Drawable getColoredBackgroundRadiusDrawable(Context context, int colourId) {
        // mutate() gives this drawable its own state, so the colour filter does not spread to
        // other views that use the same resource. colourId must be a colour resource ID, resolved
        // through getColor.
        Drawable radiusBarBackgroundDrawable = ContextCompat.getDrawable(context, R.drawable.bg_blue_rounded).mutate();
        radiusBarBackgroundDrawable.setColorFilter(context.getResources().getColor(colourId), PorterDuff.Mode.SRC_OVER);
        return radiusBarBackgroundDrawable;
    }

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // With no active network the NetworkInfo is null and the result is false; a connection
        // still being set up counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Both the current time and the timestamp are moved to local midnight before subtracting, so
     * the result counts calendar days rather than 24-hour spans. Example: any time on the day
     * after tomorrow gives diffDays 2 and "In 2 days", and three days back gives "3 days ago".
     * When initialCaps is false the whole label is lowercased, giving "today" or "in 2 days".
     */
    public static String getTimeDifferenceDays(Long timestamp, boolean initialCaps) {
        Date now = new Date();
        now.setTime(System.currentTimeMillis());
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(now);
        nowCal.set(Calendar.HOUR_OF_DAY, 0);
        nowCal.set(Calendar.MINUTE, 0);
        nowCal.set(Calendar.SECOND, 0);
        nowCal.set(Calendar.MILLISECOND, 0);
        now = nowCal.getTime();

        Date setDate = new Date();
        setDate.setTime(timestamp * 1000);
        Calendar setDateCal = Calendar.getInstance();
        setDateCal.setTime(setDate);
        setDateCal.set(Calendar.HOUR_OF_DAY, 0);
        setDateCal.set(Calendar.MINUTE, 0);
        setDateCal.set(Calendar.SECOND, 0);
        setDateCal.set(Calendar.MILLISECOND, 0);
        setDate = setDateCal.getTime();

        long diffSeconds = (setDate.getTime() - now.getTime()) / 1000;
        // Rounded so that days of 23 or 25 hours (daylight saving changes) still count as whole days
        long diffDays = Math.round(diffSeconds / 86400.0);

        String label = "";
        if (diffDays < 1) {
            if (diffDays == 0) label = "Today";
            else if (diffDays == -1) label = "Yesterday";
            else label = Math.abs(diffDays) + " days ago";
        } else {
            if (diffDays == 1) label = "Tomorrow";
            else label = "In " + diffDays + " days";
        }
        String output = !initialCaps ? label.toLowerCase() : label;
        return output;
    }


    /*
        Encode Unicode into URL-safe ASCII characters
     */
    public static String encodeCharacters(String input) {
        return Uri.encode(input);
    }

    /**
     * Appends a styled, centred TextView to the end of the layout; the 4dp margins and 8dp padding
     * go through dpToPx, so they follow the system display density rather than the layout's own
     * context.
     */
    public static void addDataView(LinearLayout linearLayout, String dataValue) {
        final TextView tvData = new TextView(linearLayout.getContext());
        tvData.setBackgroundResource(R.drawable.tv_data);
        tvData.setText(dataValue);
        tvData.setTextAppearance(linearLayout.getContext(), R.style.Theme_Epraise_Text_VerySmall);
        tvData.setTextColor(Color.parseColor("#1166BB"));
        tvData.setGravity(Gravity.CENTER);

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        int margin = Util.dpToPx(4);
        int padding = Util.dpToPx(8);
        layoutParams.setMargins(margin, margin, margin, margin);
        tvData.setPadding(padding, padding, padding, padding);
        tvData.setLayoutParams(layoutParams);
        linearLayout.addView(tvData);
    }

    /**
     * Null and the empty string both give 0; any other non-numeric text, including surrounding
     * spaces, makes Integer.parseInt throw NumberFormatException.
     */
    public static int getIntFromString(String intString) {
        if (intString == null) return 0;
        else if (!intString.equals("")) return Integer.parseInt(intString);
        return 0;
    }

    /**
     * Same rules as getIntFromString, but Float.parseFloat trims whitespace itself, so " 2.5"
     * parses while other non-numeric text throws NumberFormatException.
     */
    public static float getFloatFromString(String floatString) {
        if (floatString == null) return 0;
        else if (!floatString.equals("")) return Float.parseFloat(floatString);
        return 0;
    }

    public static String ordinalSuffix(int day) {
        // Every day from 4 to 20 takes "th", which covers 11, 12 and 13; above that the last digit
        // decides, so 21 gives "21st", 22 "22nd", 23 "23rd" and 31 "31st".
        if (day > 3 && day < 21) return day + "th";
        switch (day % 10) {
            case 1:
                return day + "st";
            case 2:
                return day + "nd";
            case 3:
                return day + "rd";
            default:
                return day + "th";
        }
    }

    /**
     * The result lies from min inclusive to max exclusive, so (1, 4) returns 1, 2 or 3. Equal
     * bounds return min without using Random, and a max below min makes nextInt throw
     * IllegalArgumentException.
     */
    public static int generateRandomNumber(int min, int max) {
        if (min == max) return min;
        Random rand = new Random();
        return rand.nextInt((max - min)) + min;
    }

    public static int dpToPx(int dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline and truncates, so at 480 dpi 4dp gives
        // 12px, and at 240 dpi 3dp gives 4.5, truncated to 4.
        int px = (int) (dp * (metrics.densityDpi / 160f));
        return px;
    }

    public static boolean keyguardIsSecure(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True when opening the lock screen needs a PIN, pattern or password, or when the SIM is
        // locked.
        return keyguardManager.isKeyguardSecure();
    }

    /**
     * Rounds once for the comparison: a whole value prints with no decimals, a value with any
     * fractional part prints with one decimal in the default locale, and 100 or more always prints
     * "100%". Example: 42.0 gives "42%", 37.5 gives "37.5%" and 120 gives "100%".
     */
    public static String percentFloatToString(float percent) {
        int percentInt = Math.round(percent);
        if (percent >= 100) return "100%";
        if (percent - (float) percentInt != 0f) return String.format("%.1f", percent) + "%";
        return percentInt + "%";
    }

    /**
     * Returns the versionName of the app's own package; if the lookup throws
     * NameNotFoundException, the stack trace is printed and the empty string is returned.
     */
    public static String getVersionNumber(Context context) {
        String version = "";
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Each key of the nested object under dataKey becomes a label and its number becomes the
     * value, so a missing or non-object dataKey gives an empty list. The JSON key order does not
     * matter, because the list is sorted by ChartData's natural order and then reversed, so it
     * ends up in descending order under that ordering.
     */
    public static ArrayList<ChartData> getChartDataFromDataAttribute(JSONObject data, String dataKey) {
        ArrayList<ChartData> chartData = new ArrayList<>();
        try {
            JSONObject values = data.getJSONObject(dataKey);
            for (Iterator<String> iter = values.keys(); iter.hasNext(); ) {
                String label = iter.next();
                float value = (float) values.getDouble(label);
                chartData.add(new ChartData(label, value));
            }
        } catch (JSONException e) {
            // Missing or malformed data: keep whatever entries were read
        }
        Collections.sort(chartData);
        Collections.reverse(chartData);
        return chartData;
    }

    /**
     * Matches either the full word or its single letter, ignoring case. Any other type falls back
     * to color_blue_light, and a null type throws NullPointerException at toLowerCase.
     */
    public static int getUserColorResourceId(String type) { // Receives the user type, e.g. 'student', 'teacher' or 'parent' (or its first letter)
        String typeLowerCase = type.toLowerCase();
        switch (typeLowerCase) {
            case "student":
            case "s":
                return R.color.color_user_student;
            case "parent":
            case "p":
                return R.color.color_user_parent;
            case "teacher":
            case "t":
                return R.color.color_user_teacher;
            default:
                return R.color.color_blue_light;
        }
    }

    /**
     * Builds the dialog with AlertDialogTheme and shows it at once; its single "Ok" button only
     * dismisses it, and nothing is reported back to the caller.
     */
    public static void showAlertDialog(String message, String title, Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        dialogBuilder.setMessage(message).setTitle(title);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog b = dialogBuilder.create();
        b.show();
    }

}
