/*
 * Shows one item of one of five kinds (activity, charitable cause, draw, shop item or school
 * information) passed in the launching intent, and offers an action button whose label and enabled
 * state depend on the item and on whether the user is a student, parent or teacher. setupView
 * reads the intent extras, binds the views and styles the button; updateView then hands off to the
 * matching set*View method and, last, wraps the description text around the image. Confirmed
 * actions send an API request and change local counters at once, before any response arrives. On a
 * successful response, didReceiveAPIResponse returns the item in a RESULT_OK intent and closes the
 * screen, except that a parent's activity signup keeps it open and refreshes the badge and the
 * children bottom sheet. The item fields, the reused confirm dialog builder and the signups bottom
 * sheet are state shared by the click listeners and the response handler.
 */
package com.zenmevel.epraise;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.Activity;
import com.zenmevel.epraise.model.CharitableCause;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.DrawItem;
import com.zenmevel.epraise.model.ImageLoader;
import com.zenmevel.epraise.model.Parent;
import com.zenmevel.epraise.model.SchoolInformation;
import com.zenmevel.epraise.model.ShopItem;
import com.zenmevel.epraise.model.StatusWithLabel;
import com.zenmevel.epraise.model.Student;
import com.zenmevel.epraise.util.TextViewImageWrap;
import com.zenmevel.epraise.util.Util;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.HashMap;

/**
 * Only the item field matching activeContentType is ever assigned, and only in setupView, so the
 * other four stay null for the screen's lifetime.
 */
public class ItemDetailActivity extends LoggedInActivity {
    /**
     * Stays null when the intent has no "activeContentType" extra; that case falls into the
     * unavailable branch of setupView and matches no branch of updateView.
     */
    private ContentType activeContentType;

    private TextView itemTitleTextView;
    private TextView itemDescriptionTextView;
    private ImageView itemImageView;
    private Button itemActionButton, itemSessionsButton;
    private TextView activityStatusTextView;

    /**
     * One builder is shared by the donate, draw and purchase buttons; each click sets its message,
     * title and both buttons again before create(), so every dialog shows the current item and
     * price.
     */
    private AlertDialog.Builder confirmDialog;

    private Activity activity;
    private CharitableCause charitableCause;
    private DrawItem drawItem;
    private ShopItem shopItem;
    private SchoolInformation schoolInformation;

    /**
     * Bottom sheet with one signup button per eligible child; it is only built on the parent path,
     * so updateActionView and toggleActionsView expect the user to be a parent.
     */
    BottomSheetDialog dialogSignups;

    /**
     * Read the item from the intent and set up the layout.
     *
     */
    @Override
    public void setupView() {

        Intent intent = getIntent();
        // Without this extra, activeContentType keeps its null default.
        if(intent.hasExtra("activeContentType")) {
            this.activeContentType = (ContentType) intent.getSerializableExtra("activeContentType");
        }

        // Each kind reads the same "item" extra and casts it to its own model class, so the extra
        // must hold that class or the cast throws ClassCastException.
        if (activeContentType == ContentType.activities) {
            this.activity = (Activity) getIntent().getSerializableExtra("item");
        } else if (activeContentType == ContentType.charitableCauses) {
            this.charitableCause = (CharitableCause) getIntent().getSerializableExtra("item");
        } else if (activeContentType == ContentType.drawItems) {
            this.drawItem = (DrawItem) getIntent().getSerializableExtra("item");
        } else if (activeContentType == ContentType.shopItems) {
            this.shopItem = (ShopItem) getIntent().getSerializableExtra("item");
        } else if (activeContentType == ContentType.schoolInformation) {
            this.schoolInformation = (SchoolInformation) getIntent().getSerializableExtra("item");
        } else {
            // finish() only asks for the screen to close; the method goes on, still inflates the
            // layout and calls super.setupView().
            Toast.makeText(getBaseContext(),
                    "Item unavailable",
                    Toast.LENGTH_LONG).show();
            finish();
        }

        // Layout
        setContentView(R.layout.item_detail_view);

        itemTitleTextView = (TextView)findViewById(R.id.itemDetailTitleTextView);
        itemDescriptionTextView = (TextView)findViewById(R.id.itemDetailDescriptionTextView);
        itemImageView = (ImageView)findViewById(R.id.itemDetailImageView);
        activityStatusTextView = (TextView)findViewById(R.id.itemDetailStatusBadgeTextView);
        // Hidden by default; only setActivityView shows the status badge.
        activityStatusTextView.setVisibility(View.GONE);
        itemActionButton = (Button)findViewById(R.id.itemDetailRewardButton);
        itemSessionsButton = (Button)findViewById(R.id.itemDetailSessionsButton);

        // Dialogue box
        confirmDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        // Title
        if(activeContentType == ContentType.activities && activity != null) {
            setTitle(activity.activity_title);
        } else if(activeContentType == ContentType.charitableCauses && charitableCause != null) {
            setTitle(charitableCause.title);
        } else if(activeContentType == ContentType.drawItems && drawItem != null) {
            setTitle(drawItem.title);
        } else if(activeContentType == ContentType.shopItems && shopItem != null) {
            setTitle(shopItem.title);
        } else if(activeContentType == ContentType.schoolInformation && schoolInformation != null) {
            setTitle(schoolInformation.title);
        }

        // Style
        itemActionButton.setTransformationMethod(null);
        itemActionButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_grey));
        itemActionButton.setTextSize(14);

        super.setupView();
    }

    @Override
    public void updateView() {
        // Dispatch runs on each refresh, including after a rotation through
        // onConfigurationChanged.
        if (activeContentType == ContentType.schoolInformation) {
            setSchoolInformationView();
        } else if (activeContentType == ContentType.activities) {
            setActivityView();
        } else if (activeContentType == ContentType.charitableCauses) {
            setCharitableCauseView();
        } else if (activeContentType == ContentType.drawItems) {
            setDrawItemView();
        } else if (activeContentType == ContentType.shopItems) {
            setShopItemView();
        }

        // Runs after the set*View call, because the wrap measures the description text and image
        // those methods have just set.
        wrapItemDescriptionAroundImageView();
    }

    /**
     * API response listener
     *
     */
    @Override
    public void didReceiveAPIResponse(String endPoint, APIResponse apiResponse) {
        // Only successful responses are handled here; failed ones go straight to the base class
        // below.
        if(apiResponse.status) {
            // The screen closes after success unless a branch below clears this flag.
            boolean closeView = true;
            Intent intent = new Intent();
            switch (endPoint) {
                case "activity_signup":
                case "activity_cancel_signup":
                    // A parent signs up children through the bottom sheet, so the screen stays
                    // open and the activity's signup list, status badge and sheet buttons are
                    // refreshed from the response; students fall through and close.
                    if(EpraiseApp.user.type.equals("parent")) {
                        this.activity.updateStudentSignupsFromApiResponse(apiResponse);
                        updateSignedUpStatusView();
                        updateActionView();
                        closeView = false;
                    }
                    // The updated activity goes back to the caller in both the parent and the
                    // student case.
                    intent.putExtra("activity", activity);
                    dataUpdateReceivedFor(this.activeContentType);
                    break;
                case "donate_to_cause":
                    intent.putExtra("charitable_cause", charitableCause);
                    dataUpdateReceivedFor(this.activeContentType);
                    break;
                case "enter_draw":
                    intent.putExtra("draw_item", drawItem);
                    dataUpdateReceivedFor(this.activeContentType);
                    break;
                case "purchase_shop_item":
                    intent.putExtra("shop_item", shopItem);
                    dataUpdateReceivedFor(this.activeContentType);
                    break;
            }
            // RESULT_OK is set for every successful endpoint; an endpoint outside the switch gets
            // an empty intent and still closes the screen.
            setResult(RESULT_OK, intent);
            if(closeView) {
                finish();
            }
        }

        // The base class sees every response, successful or not, after the handling above.
        super.didReceiveAPIResponse(endPoint, apiResponse);
    }


    /**
     * Configure data in the view for an activity.
     *
     * - set the title
     * - set the image from the URL
     * - set the metadata into the description
     * - set up listeners for the action button
     */
    void setActivityView() {
        // Covers an activity missing from the intent: toast, close and skip all view binding.
        if(activity == null) {
            Toast.makeText(getBaseContext(),
                    "Could not load activity",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The sheet is built now so dialogSignups exists before a response handler calls
        // updateActionView or the button calls toggleActionsView.
        if(EpraiseApp.user.type.equals("parent")) {
            setSignUpChildrenModal();
        }

        // Title
        itemTitleTextView.setText(activity.activity_title);

        // Description
        String description = activity.description + "\r\n\r\n";
        // The two line breaks after the description separate it from the meeting, schedule and
        // date lines appended below.
        itemDescriptionTextView.setText(description);

        // Image
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.getImage(activity.image, itemImageView);

        // Status badge
        activityStatusTextView.setVisibility(View.VISIBLE);
        // The badge label and colour both come from the activity's computed status.
        StatusWithLabel status = activity.getStatus();
        activityStatusTextView.setText(status.label);
        activityStatusTextView.setGravity(Gravity.CENTER);

        // The cast needs the badge background from the layout to be a GradientDrawable; the large
        // corner radius rounds the ends fully, and Color.parseColor throws
        // IllegalArgumentException on a colour string it cannot parse.
        GradientDrawable activityStatusTextBackground = (GradientDrawable)activityStatusTextView.getBackground();
        activityStatusTextBackground.setCornerRadius(100.0f);
        activityStatusTextBackground.setColor(Color.parseColor(status.colour));

        // Meta data
        if(!activity.location.equals("")) {
            itemDescriptionTextView.append("Meet at " + activity.location + "\r\n");
        }

        // Recurring example: type "fortnightly", weekly_day "Tuesday", regular_time "15:30" and
        // regular_end_time "16:30" give "Every other Tuesday from 15:30 - 16:30".
        if(activity.type.equals("weekly") || activity.type.equals("fortnightly")){
            if(!activity.weekly_day.equals("")) {
                String regularTimes = "Every " + (activity.type.equals("fortnightly") ? "other " : "") + activity.weekly_day + " from " + activity.regular_time;

                if(activity.regular_end_time != null) {
                    regularTimes += " - " + activity.regular_end_time;
                }
                itemDescriptionTextView.append(regularTimes + "\r\n");
            }
        }

        // The start date always appears; only a "one_off" activity adds the clock time formatted
        // as "HH:mm".
        itemDescriptionTextView.append("Starts " + Util.dateWithOrdinalInt(activity.start_time) + (activity.type.equals("one_off") ? " at " + Util.formatDate(activity.start_time, "HH:mm") : "" ) + "\r\n");

        // end time
        if(activity.end_time != null && activity.end_time > 0){
            itemDescriptionTextView.append("Ends " + Util.dateWithOrdinalInt(activity.end_time) + (activity.type.equals("one_off") ? " at " + Util.formatDate(activity.end_time, "HH:mm") : "" ) + "\r\n");
        }

        if(!activity.what_to_bring.equals("")) {
            // Last metadata line, so it gets no trailing line break.
            itemDescriptionTextView.append("Bring your " + activity.what_to_bring);
        }

        // Action button

        // Students
        if(EpraiseApp.user.type.equals("student")) {
            if(activity.point_given) {
                itemActionButton.setText("Points awarded");
                itemActionButton.setEnabled(false);
            } else if(!activity.signed_up && activity.deadline > 0 && activity.deadline <= Util.getCurrentTimestamp()) {
                itemActionButton.setText("Closed for signups");
                itemActionButton.setEnabled(false);
            } else if(activity.signed_up && activity.deadline > 0 && activity.deadline <= Util.getCurrentTimestamp()) {
                itemActionButton.setText("Signed up");
                itemActionButton.setEnabled(false);
            } else if(!activity.allow_student_signups && !(activity.allow_parent_signups && EpraiseApp.user.school.enable_parental_activity_signups)) {
                itemActionButton.setText("Signups managed by " + (activity.teacher_name.equals("") ? "staff" : activity.teacher_name));
                itemActionButton.setEnabled(false);
            } else if(!activity.allow_student_signups && activity.allow_parent_signups && EpraiseApp.user.school.enable_parental_activity_signups) {
                itemActionButton.setText("Parent signup only ");
                itemActionButton.setEnabled(false);
            } else if(activity.signed_up) {
                itemActionButton.setText("Cancel signup");
                itemActionButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_red));
                itemActionButton.setEnabled(true);
            } else if(activity.years.size() > 0 && !activity.years.contains(EpraiseApp.user.student.year_group)) {
                itemActionButton.setText("Not eligible - wrong " + EpraiseApp.user.school.translateGroup("year_group_short", false));
                itemActionButton.setEnabled(false);
            } else if(!activity.house.equals("") && !activity.house.equals(EpraiseApp.user.student.house)) {
                itemActionButton.setText("Not eligible - wrong house");
                itemActionButton.setEnabled(false);
            } else if(activity.num_students > 0 && activity.signups >= activity.num_students) {
                itemActionButton.setText("Sorry, no places left");
                itemActionButton.setEnabled(false);
            } else {
                itemActionButton.setText("Sign up");
                itemActionButton.setEnabled(true);
                itemActionButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_blue));
            }
        // Parents
        } else if(EpraiseApp.user.type.equals("parent")) {
            if(activity.point_given) {
                itemActionButton.setText("Points awarded");
                itemActionButton.setEnabled(false);
            // Closed for signup
            } else if(!activity.signed_up && activity.deadline > 0 && activity.deadline <= Util.getCurrentTimestamp()) {
                itemActionButton.setText("Closed for signups");
                itemActionButton.setEnabled(false);
            // Not allowed any number of signups
            } else if(!activity.allow_student_signups && !(activity.allow_parent_signups && EpraiseApp.user.school.enable_parental_activity_signups)) {
                itemActionButton.setText("Signups managed by " + (activity.teacher_name.equals("") ? "staff" : activity.teacher_name));
                itemActionButton.setEnabled(false);
            } else if(activity.allow_student_signups && !(activity.allow_parent_signups && EpraiseApp.user.school.enable_parental_activity_signups)) {
                itemActionButton.setText("Student signup only ");
                itemActionButton.setEnabled(false);
            // No eligible students
            } else if(activity.getEligibleStudents(EpraiseApp.user.parent.children).size() == 0) {
                itemActionButton.setText("No eligible students ");
                itemActionButton.setEnabled(false);
            } else if(activity.signed_up_students.size() == 0 && activity.num_students > 0 && activity.signups >= activity.num_students) {
                itemActionButton.setText("Sorry, no places left");
                itemActionButton.setEnabled(false);
            } else {
                itemActionButton.setText("Sign up");
                itemActionButton.setEnabled(true);
                itemActionButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_blue));
            }
        // Teachers
        } else if(EpraiseApp.user.type.equals("teacher")) {
            itemActionButton.setText("View signups");
            itemActionButton.setEnabled(true);
            itemActionButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_blue));
        }

        // The sessions button shows only for activities with sessions enabled.
        if(activity.enable_sessions) {
            this.itemSessionsButton.setVisibility(View.VISIBLE);
        } else {
            this.itemSessionsButton.setVisibility(View.GONE);
        }

        // The listener is attached even when the button was disabled above; a disabled button
        // delivers no clicks.
        itemActionButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                activitySignupButtonClicked();
            }
        });
        itemSessionsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                sessionsButtonClicked(view);
            }
        });
    }

    /**
     * Configure data in the view for a charitable cause.
     *
     * - set the title
     * - set the image from the URL
     * - set the description
     * - set up listeners for the action button
     */
    void setCharitableCauseView() {

        // Covers a cause missing from the intent: toast, close and skip all view binding.
        if(charitableCause == null) {
            Toast.makeText(getBaseContext(),
                    "Could not load charitable cause",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Title
        itemTitleTextView.setText(charitableCause.title);

        // Description
        itemDescriptionTextView.setText(charitableCause.description);

        // Image
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.getImage(charitableCause.imageUrl, itemImageView);

        // Action button
        int spent = charitableCause.total_spent;
        // The target in points: target_amount 50 with price_per_point 10 gives 50*100/10 = 500,
        // truncated to an int.
        int target = (int) (charitableCause.target_amount*100/charitableCause.price_per_point);
        // Large ceiling so that non-students never fail the points check; only students have their
        // real balance compared with the price.
        int points = 99999999;
        if(EpraiseApp.user.type.equals("student")) {
            // Students
            points = EpraiseApp.user.student.get_points_balance(EpraiseApp.user.school.demerits_deduct_points);
        }

        // First match wins: availability, then balance, then the hard target limit.
        if(!charitableCause.available) {
            itemActionButton.setText("Currently unavailable");
            itemActionButton.setEnabled(false);
        } else if(charitableCause.price > points) {
            itemActionButton.setText("Not enough points");
            itemActionButton.setEnabled(false);
        } else if(charitableCause.hard_limit && spent >= target) {
            itemActionButton.setText("Target already reached!");
            itemActionButton.setEnabled(false);
        } else {
            itemActionButton.setText("Donate - " + charitableCause.price + "pp");
            itemActionButton.setEnabled(true);
            itemActionButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_blue));

            // The click listener is only attached when donating is allowed.
            itemActionButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    confirmDialog.setMessage("Are you sure you wish to make this donation for " + charitableCause.price + "pp?")
                            .setTitle(charitableCause.title);
                    confirmDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Button is greyed and disabled at once, so a second tap cannot send
                            // another donation while the request is pending.
                            itemActionButton.setEnabled(false);
                            itemActionButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_grey));
                            itemActionButton.setText("Donating...");
                            HashMap<String, String> params = new HashMap<>();
                            params.put("item", String.valueOf(charitableCause.id));
                            // The request carries the cause id; its outcome arrives in
                            // didReceiveAPIResponse under "donate_to_cause".
                            api.request("donate_to_cause", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);

                            // Update data from active activity
                            dataUpdateRequestedFor(activeContentType);

                            // Instant local update

                            // Student balance deducted
                            EpraiseApp.user.student.donated += charitableCause.price;

                            // Update the total
                            charitableCause.total_spent += charitableCause.price;
                        }
                    });
                    confirmDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    confirmDialog.create().show();
                }
            });
        }
    }

    /**
     * Configure data in the view for a draw.
     *
     * - set the title
     * - set the image from the URL
     * - set the description
     * - set up listeners for the action button
     */
    void setDrawItemView() {
        // Covers a draw missing from the intent: toast, close and skip all view binding.
        if(drawItem == null) {
            Toast.makeText(getBaseContext(),
                    "Could not load draw",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Title
        itemTitleTextView.setText(drawItem.title);

        // Description
        itemDescriptionTextView.setText(drawItem.description);

        // Image
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.getImage(drawItem.imageUrl, itemImageView);

        // Action button
        int points = 99999999;
        if(EpraiseApp.user.type.equals("student")) {
            // Students
            points = EpraiseApp.user.student.get_points_balance(EpraiseApp.user.school.demerits_deduct_points);
        }

        // Student entering prize draw
        if(drawItem.is_winner) {
            itemActionButton.setText("You won!");
            itemActionButton.setEnabled(false);
        } else if(drawItem.draw_date <= Util.getCurrentTimestamp()) {
            itemActionButton.setText("Draw over");
            itemActionButton.setEnabled(false);
        } else if(!drawItem.method.equals("BUYIN")) {
            itemActionButton.setText("No purchase necessary");
            itemActionButton.setEnabled(false);
        } else  {
            // Single-entry draws block once at least one entry exists; multiple-entry draws skip
            // this check.
            if(!drawItem.multiple_entries && drawItem.entries > 0) {
                itemActionButton.setText("Already entered");
                itemActionButton.setEnabled(false);
            } else if(drawItem.years.size() > 0 && !drawItem.years.contains(EpraiseApp.user.student.year_group)) {
                itemActionButton.setText("Not eligible - wrong " + EpraiseApp.user.school.translateGroup("year_group", false));
                itemActionButton.setEnabled(false);
            } else if(!drawItem.house.equals("") && !drawItem.house.equals(EpraiseApp.user.student.house)) {
                itemActionButton.setText("Not eligible - wrong house");
                itemActionButton.setEnabled(false);
            } else if(!drawItem.gender.equals("") && !drawItem.gender.equals(EpraiseApp.user.student.gender)) {
                itemActionButton.setText("Not eligible - wrong gender");
                itemActionButton.setEnabled(false);
            } else if(drawItem.min_points > 0 && drawItem.min_points > EpraiseApp.user.student.get_points_total(EpraiseApp.user.school.demerits_deduct_points)) {
                itemActionButton.setText("Not eligible - not enough points");
                itemActionButton.setEnabled(false);
            } else if(drawItem.min_attendance > 0 && EpraiseApp.user.student.attendance != null && drawItem.min_attendance > EpraiseApp.user.student.attendance) {
                itemActionButton.setText("Not eligible - attendance too low");
                itemActionButton.setEnabled(false);
            } else if(drawItem.price > points) {
                itemActionButton.setText("Not eligible - not enough points");
                itemActionButton.setEnabled(false);
            } else if(EpraiseApp.user.student.demerit_count > drawItem.max_demerits) {
                itemActionButton.setText("Not eligible - too many demerits");
                itemActionButton.setEnabled(false);
            } else {
                // A price of 0 is labelled "free" rather than "0pp".
                if(drawItem.price == 0) {
                    itemActionButton.setText("Enter - free");
                } else {
                    itemActionButton.setText("Enter - " + drawItem.price + "pp");
                }
                itemActionButton.setEnabled(true);
                itemActionButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_blue));

                itemActionButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        confirmDialog.setMessage("Are you sure you wish to enter this draw " + drawItem.price + "pp")
                                       .setTitle(drawItem.title);
                        confirmDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                itemActionButton.setEnabled(false);
                                itemActionButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_grey));
                                itemActionButton.setText("Entering...");
                                HashMap<String, String> params = new HashMap<>();
                                params.put("item", String.valueOf(drawItem.id));
                                // The request carries the draw id; its outcome arrives in
                                // didReceiveAPIResponse under "enter_draw".
                                api.request("enter_draw", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                                dataUpdateRequestedFor(activeContentType);

                                // Instant local update

                                // Student balance deducted
                                EpraiseApp.user.student.spent += drawItem.price;

                                // Update the entry count
                                drawItem.entries++;
                            }
                        });
                        confirmDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        confirmDialog.create().show();
                    }
                });
            }
        }
    }

    /**
     * Configure data in the view for a shop item.
     *
     * - set the title
     * - set the image from the URL
     * - set the description
     * - set up listeners for the action button
     */
    void setShopItemView() {
        // Covers a shop item missing from the intent: toast, close and skip all view binding.
        if(shopItem == null) {
            Toast.makeText(getBaseContext(),
                    "Could not load shop item",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Title
        itemTitleTextView.setText(shopItem.title);

        // Description
        itemDescriptionTextView.setText(shopItem.description);

        // Image
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.getImage(shopItem.imageUrl, itemImageView);

        // Action button
        // PPs any user is allowed to spend
        int points = 99999999;

        if(EpraiseApp.user.type.equals("student")){
            // Students
            points = EpraiseApp.user.student.get_points_balance(EpraiseApp.user.school.demerits_deduct_points);
        }

        // Year-group and house limits come first; an empty years list or an empty house means no
        // limit.
        if(shopItem.years.size()>0 && !shopItem.years.contains(EpraiseApp.user.student.year_group)) {
            itemActionButton.setText("Not available for your " + EpraiseApp.user.school.translateGroup("year_group", false));
            itemActionButton.setEnabled(false);
        } else if(!shopItem.house.equals("") && !shopItem.house.equals(EpraiseApp.user.student.house)) {
            itemActionButton.setText("Not available for your house");
            itemActionButton.setEnabled(false);
        } else if(!shopItem.available) {
            itemActionButton.setText("Currently unavailable");
            itemActionButton.setEnabled(false);
        } else if(shopItem.stock == 0) {
            itemActionButton.setText("Out of stock");
            itemActionButton.setEnabled(false);
        } else if(shopItem.admin_only){
            itemActionButton.setText("Must be purchased by an administrator");
            itemActionButton.setEnabled(false);
        } else if(shopItem.price > points) {
            itemActionButton.setText("Not enough points");
            itemActionButton.setEnabled(false);
        } else {
            itemActionButton.setText("Purchase - " + shopItem.price + "pp");
            itemActionButton.setEnabled(true);
            itemActionButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_blue));

            itemActionButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    confirmDialog.setMessage("Are you sure you wish to make this purchase for " + shopItem.price + "pp?")
                            .setTitle(shopItem.title);
                    confirmDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            itemActionButton.setEnabled(false);
                            itemActionButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_grey));
                            itemActionButton.setText("Purchasing...");
                            HashMap<String, String> params = new HashMap<>();
                            params.put("item", String.valueOf(shopItem.id));
                            // Unlike donations and draw entries, no dataUpdateRequestedFor call
                            // follows; the success handler still calls dataUpdateReceivedFor for
                            // "purchase_shop_item".
                            api.request("purchase_shop_item", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);

                            // Instant local update

                            // Student balance deducted
                            EpraiseApp.user.student.spent += shopItem.price;

                            // Update the stock
                            if(shopItem.stock != -1){
                                shopItem.stock--;
                            }
                        }
                    });
                    confirmDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    confirmDialog.create().show();
                }
            });
        }
    }

    /**
     * Configure data in the view for school information.
     *
     * - set the title
     * - set the image from the URL
     * - set the description
     * - set up listeners for the action button
     */
    void setSchoolInformationView() {
        // Covers school information missing from the intent: toast, close and skip all view
        // binding.
        if(schoolInformation == null) {
            Toast.makeText(getBaseContext(),
                    "Could not load school information",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Title
        itemTitleTextView.setText(schoolInformation.title);

        // Description
        itemDescriptionTextView.setText(schoolInformation.description);

        // Image
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.getImage(schoolInformation.imageUrl, itemImageView);

        // Action button

        itemActionButton.setText("Visit page");
        itemActionButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_blue));
        itemActionButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent fullArticle = new Intent(Intent.ACTION_VIEW, Uri.parse(schoolInformation.linkUrl));
                view.getContext().startActivity(fullArticle);
            }
        });
    }

    /**
     * Wrap the item description text around the image to help with readability.
     */
    void wrapItemDescriptionAroundImageView() {

        // Don't do this if there is very little text
        if(itemDescriptionTextView.getText().toString().length() < 10) {
            return;
        }

        LinearLayout itemDetailLayout = (LinearLayout) findViewById(R.id.itemDetailLinearLayout);

        // The wrap needs measured sizes, which exist only after layout, so the work waits for the
        // next global layout pass.
        ViewTreeObserver vto = itemDetailLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the listener runs once per call; setText below causes
                    // another layout pass, which would otherwise wrap again.
                    itemDetailLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int imageHeight = itemImageView.getMeasuredHeight();
                    int imageWidth = itemImageView.getMeasuredWidth();

                    // The builder starts from the plain string, so a span from an earlier wrap is
                    // dropped and replaced rather than stacked.
                    String itemDetailText = itemDescriptionTextView.getText().toString();
                    SpannableStringBuilder ssb = new SpannableStringBuilder(itemDetailText);

                    // Calculate the number of lines required to wrap the height of image
                    int lineHeight = itemDescriptionTextView.getLineHeight();

                    // Lines needed to span the image, plus one: an image 300 px high with 45 px
                    // lines gives 6.67, truncated to 6, plus 1 = 7.
                    int lineCount = (int) ((float) imageHeight / (float) lineHeight) + 1;

                    TextViewImageWrap imageSpan = new TextViewImageWrap(lineCount, imageWidth);
                    // The span covers characters 1 to 2 and carries the line count and image width
                    // computed above.
                    ssb.setSpan(imageSpan, 1, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    itemDescriptionTextView.setText(ssb);
                }
            });
        }
    }

    /**
     * Detect when the device rotates to reset the text wrap around the image.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebinds the whole view for the new configuration, which also measures the image again
        // and redoes the text wrap.
        updateView();
    }

    /**
     * Action when the main action button is pressed for signing up to an activity.
     * - teachers view group
     * - parents select a child
     * - students sign up themselves
     */
    void activitySignupButtonClicked()
    {
        // Display a group page for activities that teachers are managing.
        if(EpraiseApp.user.type.equals("teacher")) {
            // Teachers get the activity's group screen instead of signing up.
            Intent intent = new Intent(getApplicationContext(), GroupActivity.class);
            intent.putExtra("group", activity.getGroup());
            startActivity(intent);
        }// Modal to sign up children
        else if(EpraiseApp.user.type.equals("parent")) {
            // Parents sign up each child from the bottom sheet, which this call opens or closes.
            toggleActionsView();
        }
        else {
            // Student path: the endpoint is picked from signed_up before the local flip below.
            HashMap<String, String> params = new HashMap<>();
            params.put("activity", String.valueOf(activity.id));

            if(!activity.signed_up) {
                api.request("activity_signup", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                dataUpdateRequestedFor(this.activeContentType);
            } else {
                api.request("activity_cancel_signup", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                dataUpdateRequestedFor(this.activeContentType);
            }

            // The local state flips only after the request is sent, so the request uses the old
            // state; e.g. signed_up false and signups 5 send "activity_signup", then become true
            // and 6.
            if(!activity.signed_up){
                activity.signed_up = true;
                activity.signups++;
            } else {
                activity.signed_up = false;
                activity.signups--;
            }
        }
    }

    /**
     * Open the list of sessions for the activity.
     */
    void sessionsButtonClicked(View view)
    {
        // The sessions list is a summary screen opened with the activity id and the
        // activitySessions content type.
        Intent intent = new Intent(view.getContext(), ListSummaryActivity.class);
        intent.putExtra("activity", activity.id);
        intent.putExtra("activeContentType", ContentType.activitySessions);
        view.getContext().startActivity(intent);
    }

    /**
     * Build the modal to select a child and then sign up to an activity.
     */
    void setSignUpChildrenModal()
    {
        // Each call makes a new sheet and replaces the previous reference, so the sheet always
        // reflects the activity's current signups.
        dialogSignups = new BottomSheetDialog(this);
        ViewGroup layout = (ViewGroup)getLayoutInflater().inflate(R.layout.bottom_sheet_layout, null);
        LinearLayout stackView = (LinearLayout)getLayoutInflater().inflate(R.layout.signup_students_modal, null);


        // Create a sign up button for each eligible child
        for (Student student: activity.getEligibleStudents(EpraiseApp.user.parent.children)) {
            LinearLayout c = (LinearLayout)getLayoutInflater().inflate(R.layout.student_signup_cell, null);
            Button signupButton = c.findViewById(R.id.student_signup_button);

            // Toggle button state based on signed up status
            if(activity.signed_up_students.contains(student.id)) {
                signupButton.setText("Remove " + student.first_name);
                signupButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_red));
            } else if(activity.num_students == 0 || activity.signups < activity.num_students){
                signupButton.setText("Sign up " + student.first_name);
                signupButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_blue));
            } else {
                // A full activity takes no more signups.
                signupButton.setEnabled(false);
            }

            // Each listener captures its own child's id; disabled buttons deliver no clicks.
            signupButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    signUpChildrenButtonClicked(student.id);
                }
            });
            stackView.addView(c);
        }
        layout.addView(stackView);
        dialogSignups.setContentView(layout);
    }

    /**
     * Sign up a specified child to the activity and close the modal.
     *
     * @param studentId id of the student
     */
    public void signUpChildrenButtonClicked(int studentId)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("activity", String.valueOf(activity.id));
        // The student id tells the server which child to sign up or remove.
        params.put("student_id", String.valueOf(studentId));

        // The endpoint follows the child's current membership; the signup list is only updated
        // when the response arrives in didReceiveAPIResponse.
        if(activity.signed_up_students.contains(studentId)) {
            api.request("activity_cancel_signup", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
        } else {
            api.request("activity_signup", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
        }
        // The sheet is showing while one of its buttons is clicked, so this call closes it.
        toggleActionsView();
    }

    /**
     * Update signed up status.
     */
    public void updateSignedUpStatusView()
    {
        // Refreshes the label and colour only; the corner radius set in setActivityView stays on
        // the drawable.
        StatusWithLabel status = activity.getStatus();
        activityStatusTextView.setText(status.label);

        GradientDrawable activityStatusTextBackground = (GradientDrawable)activityStatusTextView.getBackground();
        activityStatusTextBackground.setColor(Color.parseColor(status.colour));
    }

    /**
     * Update action view.
     */
    public void updateActionView()
    {
        // Finds the sheet's containers by id inside the dialog built by setSignUpChildrenModal.
        LinearLayout group = (LinearLayout)dialogSignups.findViewById(R.id.bottom_sheet_layout);
        LinearLayout stackView = group.findViewById(R.id.bottom_sheet_stack_view);

        for (int i = 0; i < stackView.getChildCount(); i++) {
            View v = stackView.getChildAt(i);

            if(v instanceof LinearLayout) {
                LinearLayout c = (LinearLayout)v;
                // Cells are expected to carry their child's id as an Integer tag; cells without a
                // tag are skipped.
                Integer studentId = (Integer)c.getTag();
                if(studentId != null) {
                    Student student = Parent.getChild(studentId);
                    Button signupButton = c.findViewById(R.id.student_signup_button);

                    // Unlike setSignUpChildrenModal, there is no disabled state here for a full
                    // activity; each cell is either remove or sign up.
                    if(activity.signed_up_students.contains(student.id)) {
                        signupButton.setText("Remove " + student.first_name);
                        signupButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_red));
                    } else {
                        signupButton.setText("Sign up " + student.first_name);
                        signupButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_blue));
                    }
                }
            }
        }
    }

    /**
     * Show or hide the sign up for children modal.
     */
    void toggleActionsView() {
        // Opening always rebuilds the sheet first, so it shows the current signed_up_students and
        // signup count.
        if(dialogSignups.isShowing()){
            dialogSignups.dismiss();
        } else {
            setSignUpChildrenModal();
            dialogSignups.show();
        }
    }
}
