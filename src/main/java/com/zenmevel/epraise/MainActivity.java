/*
 * Shows the signed-in user's tabbed home screen. setupView builds every candidate tab for the user
 * type once, and updateTabs narrows that list by user and school permissions, redrawing the
 * TabLayout and a non-swipeable view pager only when the resulting tab titles change. updateView
 * refreshes the tabs and notification badges, then acts on any target content carried in the
 * intent, either by starting an activity found by class name or by selecting the tab whose tag
 * matches a fragment name. Upload and form events reach every tab fragment, while site settings
 * updates reach only the visible one. Back presses open a logout, home or cancel dialog.
 */
package com.zenmevel.epraise;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenmevel.epraise.adapters.TabAdapter;
import com.zenmevel.epraise.fragments.ConversationsFragment;
import com.zenmevel.epraise.fragments.GroupsFragment;
import com.zenmevel.epraise.fragments.LoggedInFragment;
import com.zenmevel.epraise.fragments.MenuFragment;
import com.zenmevel.epraise.fragments.ProfileFragment;
import com.zenmevel.epraise.fragments.StudentClassnotesFragment;
import com.zenmevel.epraise.fragments.TimetableFragment;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.EpraiseViewPager;
import com.zenmevel.epraise.model.FragmentTab;
import com.zenmevel.epraise.model.ImageCache;
import com.zenmevel.epraise.model.Parent;
import com.zenmevel.epraise.model.Student;
import com.zenmevel.epraise.util.Util;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class MainActivity extends LoggedInActivity {
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private EpraiseViewPager viewPager;
    private TabAdapter tabAdapter;
    /**
     * Built once in createTabs and reused on every update, so its non-child fragment instances
     * persist across redraws; filterTabs derives the shown subset from it.
     */
    private ArrayList<FragmentTab> allFragmentTabs;
    /**
     * Kept in a field so the cancel and button listeners can dismiss it.
     */
    private Dialog backPressedDialog;

    /**
     * The layout must be inflated and tabLayout and viewPager found before createTabs, because
     * createTabs draws the first set of tabs into them straight away.
     */
    @Override
    public void setupView(){
        FirebaseCrashlytics.getInstance().setCustomKey("MainActivity:lastSetup", Util.getCurrentTimestamp());
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.mainActivityToolbar);
        setSupportActionBar(toolbar);
        tabLayout = findViewById(R.id.mainActivityTabLayout);
        viewPager = findViewById(R.id.mainActivityViewPager);
        ImageCache.init();
        createTabs();
        super.setupView();
    }

    /**
     * For a parent whose intent names a child, that child's tab, titled with the child's first
     * name, is selected before the content is loaded, and the same child is passed on. Removing
     * the target extras afterwards stops a later updateView on the same intent from repeating the
     * navigation.
     */
    @Override
    public void updateView(){
        updateTabs();
        setNotificationBadges();
        Intent intent = getIntent();
        if (intent.hasExtra("targetContentType")) {
            Student targetStudent = null;
            if (EpraiseApp.user.type.equals("parent") && intent.hasExtra("targetChildId")) {
                // A missing targetChildId extra reads as 0; when Parent.getChild yields null, no
                // child tab is selected and null is passed on as the student.
                targetStudent = Parent.getChild(intent.getIntExtra("targetChildId",0));
                if (targetStudent != null) selectFragmentByName(targetStudent.first_name,null,null,targetStudent);
            }
            // valueOf needs the extra to equal a ContentType constant name exactly, or it throws
            // IllegalArgumentException; a missing targetContentId reads as 0.
            loadFragmentOrActivity( ContentType.valueOf(intent.getStringExtra("targetContentType")), intent.getIntExtra("targetContentId", 0), targetStudent, false);
            intent.removeExtra("targetChildId");
            intent.removeExtra("targetContentId");
            intent.removeExtra("targetContentType");
        }
        super.updateView();
    }

    /**
     * Every tab's fragment is told, not only the visible one. Bounding the loop by the tab count
     * works because drawTabAdapter adds one tab per adapter item, so index i means the same entry
     * in both; each item must be a LoggedInFragment or the cast throws.
     */
    @Override
    public void didUploadFile(Integer fileId) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            ((LoggedInFragment)tabAdapter.getItem(i)).didUploadFile(fileId);
        }
        super.didUploadFile(fileId);
    }

    /**
     * Same fan-out as didUploadFile, to every tab's fragment.
     */
    @Override
    public void didCompleteForm(Integer formId){
        for (int i = 0; i < tabLayout.getTabCount(); i++){
            ((LoggedInFragment)tabAdapter.getItem(i)).didCompleteForm(formId);
        }
        super.didCompleteForm(formId);
    }

    /**
     * Tabs are appended in display order: Profile and Timetable for students and teachers, Planner
     * for students, Groups for teachers, then Messages and More for everyone. A student therefore
     * starts with Profile, Timetable, Planner, Messages, More before filtering. A parent gets only
     * Messages and More here; filterTabs adds one profile tab per child in front of them.
     */
    void createTabs(){
        Log.i("DEBUG", "MainActivity: createTabs() for " +this);
        allFragmentTabs = new ArrayList<FragmentTab>();

        if(EpraiseApp.user.type.equals("student") || EpraiseApp.user.type.equals("teacher")) {
            FragmentTab profileFragment = new FragmentTab("Profile", R.drawable.profile, new ProfileFragment());
            allFragmentTabs.add(profileFragment);
        }

        if(EpraiseApp.user.type.equals("student") || EpraiseApp.user.type.equals("teacher")) {
            FragmentTab timeTableFragment = new FragmentTab("Timetable", R.drawable.timetable, new TimetableFragment());
            allFragmentTabs.add(timeTableFragment);
        }

        if(EpraiseApp.user.type.equals("student")) {
            FragmentTab plannerFragment = new FragmentTab("Planner", R.drawable.planner, new StudentClassnotesFragment());
            allFragmentTabs.add(plannerFragment);
        }

        if(EpraiseApp.user.type.equals("teacher")) {
            FragmentTab groupsFragment = new FragmentTab("Groups", R.drawable.groups, new GroupsFragment());
            allFragmentTabs.add(groupsFragment);
        }

        FragmentTab myMessagesFragment = new FragmentTab("Messages", R.drawable.bb_messenger, new ConversationsFragment());
        allFragmentTabs.add(myMessagesFragment);

        FragmentTab menuFragment = new FragmentTab("More", R.drawable.more, new MenuFragment());
        allFragmentTabs.add(menuFragment);

        updateTabs();
    }

    /**
     * The isFinishing check avoids drawing tabs into an activity that is being finished.
     */
    void updateTabs(){
        if (!isFinishing()) {
            // Rebuild the tabs only when the allowed set has changed
            ArrayList<FragmentTab> checkTabs = filterTabs();
            if (!tabsAreSame(checkTabs)) {
                drawTabAdapter(checkTabs);
            }
        }
    }

    /**
     * Keeps the allFragmentTabs entries that allowTab accepts, in their order. For a parent, each
     * child then gets a new ProfileFragment with the child as its student argument, inserted at
     * index 0, so children end up in reverse order: children [A, B] give B, A, Messages, More.
     * Child fragments are new on each call, but tabsAreSame compares titles only, so they are
     * drawn only when some title or position changes.
     */
    ArrayList<FragmentTab> filterTabs(){
        ArrayList<FragmentTab> checkTabs = new ArrayList<>();
        for(int i=0; i <allFragmentTabs.size(); i++){
            if(allowTab(allFragmentTabs.get(i).getTitle())){
                checkTabs.add(allFragmentTabs.get(i));
            }
        }

        // Handle the parent case
        if(EpraiseApp.user.type.equals("parent")) {

            // These keys log which field was null; without children no child tab is added.
            if (EpraiseApp.user.parent == null){
                FirebaseCrashlytics.getInstance().setCustomKey("Crash:MainActivity:filterTabs","parent is null. last_login_check = " + EpraiseApp.user.last_login_check + " type = " + EpraiseApp.user.type + " role = " + EpraiseApp.user.role);
            }else{
                if(EpraiseApp.user.parent.children == null){
                    FirebaseCrashlytics.getInstance().setCustomKey("Crash:MainActivity:filterTabs","parent.children is null. last_login_check = " + EpraiseApp.user.last_login_check + " type = " + EpraiseApp.user.type + " role = " + EpraiseApp.user.role);
                }
            }

            // The loop condition rechecks both nulls, so a missing parent or children list gives
            // zero child tabs instead of an exception.
            for (int i = 0; EpraiseApp.user.parent != null && EpraiseApp.user.parent.children != null && i < EpraiseApp.user.parent.children.size(); i++) {
                Fragment fragment = new ProfileFragment();
                Bundle studentBundle = new Bundle();
                studentBundle.putSerializable("student", EpraiseApp.user.parent.children.get(i));
                fragment.setArguments(studentBundle);
                checkTabs.add(0, new FragmentTab(EpraiseApp.user.parent.children.get(i).first_name, R.drawable.profile, fragment));
            }
        }
        return checkTabs;
    }

    /**
     * Only three titles are gated: Messages by the user's messenger permission, Timetable by the
     * school's MIS timetable support and Planner by the school's homework flag. Any other title,
     * including More, is always allowed, so the filtered list is never empty.
     */
    public boolean allowTab(String title){
        switch(title) {
            case "Messages":
                if(EpraiseApp.user.canUseMessenger()){
                    return true;
                }else{
                    return false;
                }
            case "Timetable":
                if(EpraiseApp.user.school.canGetMisTimetables()){
                    return true;
                }else{
                    return false;
                }
            case "Planner":
                if(EpraiseApp.user.school.enable_homework){
                    return true;
                }else{
                    return false;
                }
            default:
                return true;
        }
    }

    /**
     * A null adapter means nothing has been drawn yet, so the first update always draws. Otherwise
     * the lists match only with equal size and equal titles at every position; icons and fragment
     * instances are not compared, so a reorder counts as a change but new fragments under the same
     * titles do not.
     */
    boolean tabsAreSame(ArrayList<FragmentTab> checkTabs){
        // Compare the two to see if they are the same
        TabAdapter currentTabAdapter = tabAdapter;
        if (currentTabAdapter == null || checkTabs == null){
            return false;
        }
        ArrayList<FragmentTab> currentTabs = currentTabAdapter.getItems();

        if(checkTabs.size() != currentTabs.size()){
            return false;
        }

        for(int i=0; i<currentTabs.size(); i++){
            if(!currentTabs.get(i).getTitle().equals(checkTabs.get(i).getTitle())){
                return false;
            }
        }

        // The tabs are the same
        return true;
    }

    /**
     * Each tab's tag is set to its title, which selectFragmentByName matches against, and tab i
     * and adapter item i come from the same checkTabs entry, so tab positions and pager pages line
     * up. Every icon starts grey and the first is then tinted blue as the selection. Index 0
     * always exists because More is never filtered out.
     */
    void drawTabAdapter(ArrayList<FragmentTab> checkTabs){
        tabLayout.removeAllTabs();

        for(int i=0; i <checkTabs.size(); i++){
            tabLayout.addTab(tabLayout.newTab().setIcon(checkTabs.get(i).getIcon()).setText(checkTabs.get(i).getTitle()));
            tabLayout.getTabAt(i).setTag(checkTabs.get(i).getTitle());
            tabLayout.getTabAt(i).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.color_grey), PorterDuff.Mode.MULTIPLY);
        }

        tabAdapter = new TabAdapter(getSupportFragmentManager(), checkTabs);
        viewPager.setAdapter(tabAdapter);

        tabLayout.setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.color_grey), ContextCompat.getColor(getApplicationContext(), R.color.color_blue_dark));
        setTitle(getTitleForFragment(checkTabs.get(0).getTitle()));
        // Set the icon to blue
        setSelectedIcon(0);
        // With paging off, pages change only through tab taps or selectTab, which keeps the
        // toolbar title and icon tints in step with the page.
        viewPager.setPagingEnabled(false);
        // The previous redraw's listener is removed, so selectTab() runs once on each tap.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int tabPosition = tab.getPosition();
                selectTab(tabPosition);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Maps a tab title to the toolbar title: Profile shows the user's name, More shows Menu, and
     * any other title, such as Messages or a child's first name, is shown unchanged.
     */
    String getTitleForFragment(String fragmentName){
        if(fragmentName.equals("Profile")){
            return EpraiseApp.user.name;
        }else if(fragmentName.equals("More")){
            return "Menu";
        }else{
            return fragmentName;
        }
    }

    /**
     * mutate() gives this drawable its own state before tinting, so the blue filter does not
     * spread to other drawables loaded from the same resource.
     */
    private void setSelectedIcon(int position){
        Drawable icon = tabLayout.getTabAt(position).getIcon();
        if (icon != null) {
            icon.mutate();
            icon.setColorFilter(
                    ContextCompat.getColor(getApplicationContext(), R.color.color_blue_dark),
                    PorterDuff.Mode.MULTIPLY);
            tabLayout.getTabAt(position).setIcon(icon);
        }
    }

    /**
     * Resets every icon to grey, tints the chosen one blue, sets the toolbar title from the tab's
     * text and moves both the tab strip and the pager to the position. Calling select() when this
     * runs from onTabSelected does not recurse, as TabLayout reports an already selected tab
     * through onTabReselected, which does nothing here.
     */
    private void selectTab(int position){
        Log.i("DEBUG", "MainActivity: Selecting tab " + position);
        for(int i=0; i < tabLayout.getTabCount(); i++){
            tabLayout.getTabAt(i).getIcon().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.color_grey), PorterDuff.Mode.MULTIPLY);
        }
        setSelectedIcon(position);

        String fragmentName = getTitleForFragment(tabLayout.getTabAt(position).getText().toString());
        toolbar.setTitle(fragmentName);
        tabLayout.getTabAt(position).select();
        viewPager.setCurrentItem(position);
    }

    /**
     * Walks the tab strip's row of tab views, child 0 of the TabLayout, in step with the tabs. Any
     * badge view tagged notificationBadge is removed before a fresh one is added at index 0 of the
     * tab view, so repeated calls such as from onConfigurationChanged leave at most one badge per
     * tab. Tab names are lowercased, so the Messages tab is looked up as messages.
     */
    public void setNotificationBadges(){
        // Do nothing if user is not logged in yet
        if(EpraiseApp.user == null){
            return;
        }

        // Update the number of notifications
        EpraiseApp.user.updateNotificationTotal();

        // Get the tab layout views
        LinearLayout tabRowLayout = ((LinearLayout) tabLayout.getChildAt(0));
        for(int i=0; i  < tabLayout.getTabCount(); i++){
            String tabName = tabLayout.getTabAt(i).getText().toString().toLowerCase();
            LinearLayout tabLayoutForView = (LinearLayout) tabRowLayout.getChildAt(i);
            View badgeView;
            Integer notificationCount = null;
            // Remove this view if it already exists
            if(tabLayoutForView.findViewWithTag("notificationBadge") != null){
                View oldBadge = tabLayoutForView.findViewWithTag("notificationBadge");
                tabLayoutForView.removeView(oldBadge);
            }

            // Check the tab types and add tab if required
            switch(EpraiseApp.user.type){
                case "student":
                    notificationCount = getNotificationCountForStudentTab(tabName);
                    break;
                case "teacher":
                    notificationCount = getNotificationCountForTeacherTab(tabName);
                    break;
                case "parent":
                    notificationCount = getNotificationCountForParentTab(tabName);
                    break;
                // Any other user type gets no count, so no badge is drawn.
                default:
                    break;
            }
            // A zero or absent count draws no badge, and the old one was already removed above.
            if(notificationCount != null && notificationCount > 0){
                badgeView = getBadgeView(notificationCount);
                tabLayoutForView.addView(badgeView, 0);
            }
        }
    }

    /**
     * Messages and Planner read the conversations and classnotes entries of the count map, giving
     * null when the entry is absent, and More reads the menu count; every other tab gets null and
     * so never shows a badge.
     */
    Integer getNotificationCountForStudentTab(String tabName){
        switch(tabName) {
            case "messages":
                return EpraiseApp.user.student.notification_counts.containsKey(ContentType.conversations) ? EpraiseApp.user.student.notification_counts.get(ContentType.conversations) : null;
            case "planner":
                return EpraiseApp.user.student.notification_counts.containsKey(ContentType.classnotes) ? EpraiseApp.user.student.notification_counts.get(ContentType.classnotes) : null;
            case "more":
                return EpraiseApp.user.student.menu_notification_count;
            default:
                return null;
        }
    }

    /**
     * Only the messages and more tabs have counts for a teacher; others get null.
     */
    Integer getNotificationCountForTeacherTab(String tabName){
        switch(tabName) {
            case "messages":
                return EpraiseApp.user.teacher.notification_counts.containsKey(ContentType.conversations) ? EpraiseApp.user.teacher.notification_counts.get(ContentType.conversations) : null;
            case "more":
                return EpraiseApp.user.teacher.menu_notification_count;
            default:
                return null;
        }
    }

    /**
     * As for a teacher, only messages and more carry counts; child tabs fall to the default and
     * get null.
     */
    Integer getNotificationCountForParentTab(String tabName){
        switch(tabName) {
            case "messages":
                return EpraiseApp.user.parent.notification_counts.containsKey(ContentType.conversations) ? EpraiseApp.user.parent.notification_counts.get(ContentType.conversations) : null;
            case "more":
                return EpraiseApp.user.parent.menu_notification_count;
            default:
                return null;
        }
    }

    /**
     * Inflates menu_cell only to borrow its notificationCount TextView, detaches it from that
     * layout so it can be added to a tab, and sizes it as a 16dp square with the red circle behind
     * it. The bottom margin of minus 16dp cancels the 16dp height it would take in the layout, and
     * the start margin and Z of 1 shift it sideways and draw it above its siblings.
     */
    View getBadgeView(Integer count){
        // Get default text view and modify
        View menuCellLayout = getLayoutInflater().inflate(R.layout.menu_cell, null);
        TextView  notificationCountView =  menuCellLayout.findViewById(R.id.notificationCount);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Util.dpToPx(16), Util.dpToPx(16));
        params.setMargins(0, 0, 0, - Util.dpToPx(16));
        params.setMarginEnd(0);
        params.setMarginStart(Util.dpToPx(16));
        notificationCountView.setBackground(getBadgeBackground());
        notificationCountView.setGravity(Gravity.CENTER);
        notificationCountView.setTextSize(10);
        notificationCountView.bringToFront();

        // Prepare the view and add to UI
        if(notificationCountView.getParent() != null) {
            ((ViewGroup)notificationCountView.getParent()).removeView(notificationCountView);
        }
        notificationCountView.setLayoutParams(params);
        notificationCountView.setZ(1);
        notificationCountView.setTag("notificationBadge");
        notificationCountView.setText(count.toString());

        // Return the badge view
        return notificationCountView;
    }

    /**
     * mutate() keeps the red fill and zero-width stroke on this copy, rather than on the state
     * shared with other drawables from the textcircle resource.
     */
    Drawable getBadgeBackground(){
        GradientDrawable circle = (GradientDrawable) getResources().getDrawable(R.drawable.textcircle);
        circle.mutate();
        circle.setColor(getResources().getColor(R.color.color_red));
        circle.setStroke(0, getResources().getColor(R.color.color_red));
        return circle;
    }

    /**
     * Replaces the default back behaviour with a dialog whose left, centre and right buttons of
     * popup_dialog act as logout, home and cancel. The subtitle is hidden and the title is set
     * here.
     */
    @Override
    public void onBackPressed() {
        backPressedDialog = new Dialog(this);
        backPressedDialog.setContentView(R.layout.popup_dialog);

        backPressedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                backPressedDialog.dismiss();
            }
        });

        Button homeButton, logoutButton, cancelButton;

        View subtitleText = backPressedDialog.findViewById(R.id.dialog_subtitle);
        subtitleText.setVisibility(View.GONE);

        TextView titleText = backPressedDialog.findViewById(R.id.dialog_title);
        titleText.setText("Please select an option");

        logoutButton = backPressedDialog.findViewById(R.id.btn_left);
        homeButton = backPressedDialog.findViewById(R.id.btn_center);
        cancelButton = backPressedDialog.findViewById(R.id.btn_right);

        // Clearing the transformation method shows each button's text as written, without a
        // transformation such as all-caps.
        logoutButton.setTransformationMethod(null);
        homeButton.setTransformationMethod(null);
        cancelButton.setTransformationMethod(null);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a home intent, which puts the app in the background without finishing this
                // activity.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startActivity(startMain);
                backPressedDialog.dismiss();
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The global user is set to null after logout; setNotificationBadges returns early
                // on a null user. CLEAR_TOP removes activities above an existing LoadingActivity
                // in the task.
                EpraiseApp.user.logout();
                EpraiseApp.user = null;
                Intent intent = new Intent(MainActivity.this, LoadingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                backPressedDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backPressedDialog.dismiss();
            }
        });

        // resize the dialog after all elements added
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // The dialog's current window attributes are copied so that only the width changes, to
        // fill the screen width.
        layoutParams.copyFrom(backPressedDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        backPressedDialog.show();
        backPressedDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Only the fragment on the visible page is told of the settings update.
     */
    @Override
    public void didReceiveSiteSettingsUpdate(){
        ((LoggedInFragment)tabAdapter.getItem(viewPager.getCurrentItem())).didReceiveSiteSettingsUpdate();
        Log.i("DEBUG", "didRecieveSiteSettingsUpdate()");
        super.didReceiveSiteSettingsUpdate();
    }

    /**
     * The tab row may be laid out again for the new configuration, so badges are redrawn from
     * current counts.
     */
    @Override
    public void onConfigurationChanged(Configuration config){
        setNotificationBadges();
        Log.i("DEBUG", "onConfigurationChange()");
        super.onConfigurationChanged(config);
    }

    /**
     * expireCurrentFragment forces only the visible fragment to refetch its data, and a
     * targetContentType extra forces an activity-wide data update; both checks run before
     * super.onNewIntent.
     */
    @Override
    public void onNewIntent(Intent intent){
        // If we need to expire current fragment, do it now
        if(intent.hasExtra("expireCurrentFragment")) {
            LoggedInFragment activeFragment = (LoggedInFragment)tabAdapter.getItem(viewPager.getCurrentItem());
            activeFragment.updateData(true);
        }

        // If intent has a targetcontentType, trigger an update for it
        if(intent.hasExtra("targetContentType")){
            updateData(true);
        }
        super.onNewIntent(intent);
    }

    /**
     * An activity mapping wins over a fragment mapping; a content type with neither does nothing.
     * The summary flag is used only when an activity is started.
     */
    public void loadFragmentOrActivity(ContentType contentType,Integer targetContentId, @Nullable Student child, boolean summary) {
        String targetActivityName = contentType.getContentTypeActivity();
        String targetFragmentName = contentType.getContentTypeFragment();
        if(targetActivityName != null) {
            // There is an activity to load, so load it
            loadActivityByName(targetActivityName, contentType, targetContentId, child, summary);
        } else if(targetFragmentName != null) {
            // There is a fragment to load, so load it
            selectFragmentByName(targetFragmentName, contentType, targetContentId, child);
        }
    }

    /**
     * Tab tags hold the titles set in drawTabAdapter, so the name must equal a title such as
     * Messages or a child's first name. Only the first matching tab is used; its arguments are
     * replaced by a new bundle holding just the non-null values, and it is then selected. With no
     * match the screen stays as it is.
     */
    public void selectFragmentByName(String targetFragmentName, @Nullable ContentType contentType, @Nullable Integer contentId, @Nullable Student targetStudent){
        for(int i=0; i < tabLayout.getTabCount(); i++) {
            if (tabLayout.getTabAt(i).getTag().equals(targetFragmentName)) {
                LoggedInFragment targetFragment = (LoggedInFragment)tabAdapter.getItem(i);
                Bundle bundle = new Bundle();
                if (contentId != null) {
                    bundle.putInt("targetContentId", contentId);
                }
                if (contentType != null) {
                    bundle.putSerializable("activeContentType", contentType);
                }
                if (targetStudent != null) {
                    bundle.putSerializable("student", targetStudent);
                }
                targetFragment.setArguments(bundle);
                selectTab(i);
                break;
            }
        }
    }

    /**
     * The class is looked up by prefixing this package, so activityName must be a simple class
     * name: ParentsEveningActivity resolves to com.zenmevel.epraise.ParentsEveningActivity. An
     * unknown name only prints a stack trace and starts nothing. summaryView is added only when
     * true.
     */
    public void loadActivityByName(String activityName, ContentType activeContentType, Integer targetContentId, Student targetStudent, boolean summaryView){
        Class targetClass;
        try {
            targetClass = Class.forName("com.zenmevel.epraise." + activityName);
            Intent intent = new Intent(MainActivity.this, targetClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("activeContentType", activeContentType);
            if (targetContentId != null) intent.putExtra("targetContentId", targetContentId);
            if (targetStudent != null) intent.putExtra("student", targetStudent);
            if (summaryView) intent.putExtra("summaryView", true);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
