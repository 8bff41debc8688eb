/*
 * Shows one group's students or its classnotes in a grid, letting a teacher award points to one
 * student, several students at once, or a randomly chosen student, and open or add classnotes.
 * Data comes from the base class's load cycle: updateData sends the API request that fits the
 * group type and active segment, didReceiveAPIResponse stores the parsed list, and reloadData
 * rebuilds the grid adapter and menu state from the cached lists. The selection list, bulk-award
 * flag and active content type are shared state that every path reads. Child screens return
 * through onActivityResult, which patches the cached lists and then reruns updateData.
 */
package com.zenmevel.epraise;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevel.epraise.adapters.ClassGridAdapter;
import com.zenmevel.epraise.adapters.ClassnoteAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.Classnote;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.Group;
import com.zenmevel.epraise.model.GroupMember;
import com.zenmevel.epraise.model.GroupType;
import com.zenmevel.epraise.model.ImageCache;
import com.zenmevel.epraise.model.ImageLoader;
import com.zenmevel.epraise.model.UpdateType;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the API callback for its own requests and as the pull-to-refresh listener, so both
 * network replies and swipe gestures land back in this activity.
 */
public class GroupActivity extends LoggedInActivity
                            implements APIResponseInterface, SwipeRefreshLayout.OnRefreshListener{

	/**
	 * Read from the "group" intent extra in setupView; its type decides which endpoint and
	 * parameter name updateData uses.
	 */
	private Group group;
    /**
     * Cached lists that reloadData draws from; they are replaced wholesale on a successful
     * response and patched in place by onActivityResult.
     */
    private ArrayList<GroupMember> groupMembers = new ArrayList<>();
    private ArrayList<Classnote> classnotes = new ArrayList<>();
    /**
     * Final because the same list object is handed to ClassGridAdapter and to award intents, so it
     * is cleared and refilled rather than reassigned.
     */
    private final ArrayList<GroupMember> selectedGroupMembers = new ArrayList<>();
    /**
     * Starts on students, so the first load fetches group members; setContentType changes it from
     * the checked segment.
     */
    private ContentType activeContentType = ContentType.students;
    private Dialog randomStudentDialog;
   	/**
   	 * These stay null until onCreateOptionsMenu runs, which is why reloadData checks them before
   	 * touching the menu.
   	 */
   	private MenuItem addClassnoteMenuItem;
   	private MenuItem bulkAwardMenuItem;
   	private MenuItem randomStudentMenuItem;
   	private MenuItem displayPhotosMenuItem;
   	private SwipeRefreshLayout swipeRefreshLayout;
   	private GridView gridView;
   	private TextView classnotesNoticeTextView;
   	private ClassGridAdapter classGridAdapter;
    /**
     * Both flags are read by reloadData when it builds the grid adapter, so changing either needs
     * a reloadData to take effect.
     */
    private Boolean bulkAwardMode = false;
    private Boolean showPhotos = false;
   	private RadioGroup segmentControl;
   	private RadioButton studentsSegmentOption;
   	private RadioButton classnotesSegmentOption;
   	private LinearLayout segmentControlLinearLayout;
   	private Button bulkAwardButton;

    @Override
    public void setupView() {
        // Must run before setTitle and any request, since those read the group's name, id and
        // type.
        group = (Group)  getIntent().getSerializableExtra("group");
        setContentView(R.layout.group_view);        
        segmentControl = (RadioGroup) findViewById(R.id.segment_group);
        studentsSegmentOption = (RadioButton) findViewById(R.id.segment_one);
        classnotesSegmentOption = (RadioButton) findViewById(R.id.segment_two);
        segmentControlLinearLayout = (LinearLayout) findViewById(R.id.segment_control_layout);
        classnotesNoticeTextView = (TextView) findViewById(R.id.groupViewClassnotesNoticeTextView);
        bulkAwardButton = (Button) findViewById(R.id.groupViewBulkAwardButton);
        gridView = (GridView) findViewById(R.id.groupViewGroupGridView);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.groupViewSwipeRefreshLayout);
        // A null transformation method keeps the label's casing as written instead of the button
        // style's transform.
        bulkAwardButton.setTransformationMethod(null);
        bulkAwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),AwardStudentActivity.class);
                // Passes the shared selection list, so the award screen receives every student
                // ticked in bulk mode.
                intent.putExtra("students",selectedGroupMembers);
                intent.putExtra("group",group);
                // Request code 1 marks the award flow; onActivityResult uses it to merge the
                // awarded students back in.
                startActivityForResult(intent,1);
            }
        });
        setTitle(group.name);
        swipeRefreshLayout.setOnRefreshListener(this);
    	super.setupView();
    }

    @Override
    public void updateView() {
        // Rebuilding the segments also re-applies the checked state for activeContentType.
        updateSegments();
    	super.updateView();
    }

    @Override
    public void updateData(boolean refresh) {
        swipeRefreshLayout.setRefreshing(true);
        // Any selection, and bulk mode itself, is dropped on every load, so a reload always starts
        // from the normal single-award state.
        selectedGroupMembers.clear();
        if(bulkAwardMode)
        {
            toggleBulkAward();
        }
        // Draws the cached lists straight away; the network request below only refreshes them if
        // the base class reports the data stale or a refresh was asked for.
        reloadData();
        if(requiresDataUpdateFor(this.activeContentType) || refresh) {
            HashMap<String, String> params = new HashMap<>();
            if (activeContentType == ContentType.students) {
                // Each group type has its own endpoint and key: activities and classes send their
                // id, tutor groups send their name. Another type sends no student request.
                if (group.type.equals(GroupType.ACTIVITY)) {
                    params.put("activity", String.valueOf(group.id));
                    api.request("get_activity_signups", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                    // Marks the students request as in flight with the base class, which is what
                    // requiresDataUpdateFor consults on later loads.
                    dataUpdateRequestedFor(ContentType.students);
                } else if (group.type.equals(GroupType.TUTOR_GROUP)) {
                    params.put("tutor_group", group.name);
                    api.request("get_tutor_group_students", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                    dataUpdateRequestedFor(ContentType.students);
                } else if (group.type.equals(GroupType.CLASS)) {
                    params.put("class_id", String.valueOf(group.id));
                    api.request("get_class_students", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                    dataUpdateRequestedFor(ContentType.students);
                }
            } else if (activeContentType == ContentType.classnotes) {
                // Classnotes use a single endpoint; only the parameter key changes, and any type
                // that is neither activity nor tutor group is sent as a class id.
                if (this.group.type == GroupType.ACTIVITY) {
                    params.put("activity", String.valueOf(this.group.id));
                } else if (this.group.type == GroupType.TUTOR_GROUP) {
                    params.put("tutor_group", this.group.name);
                } else {
                    params.put("class_id", String.valueOf(this.group.id));
                }
                api.request("get_classnotes_for_group", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                dataUpdateRequestedFor(ContentType.classnotes);
            }
        } else {
            // No request is going out, so the spinner started above is turned off here.
            swipeRefreshLayout.setRefreshing(false);
        }
    	super.updateData(refresh);
    }

    @Override
    public void didReceiveAPIResponse(String request_type, APIResponse api_response) {
    	// Any reply ends the pull-to-refresh spinner, whether or not the request succeeded.
    	if(swipeRefreshLayout.isRefreshing())
    	{
    		swipeRefreshLayout.setRefreshing(false);
    	}
        // On a failed status the cached lists are kept unchanged and the reply is still passed to
        // the base class.
        if(api_response.status)
        {
            switch(request_type)
            {
                // All three student endpoints share one parser, since they return the same member
                // shape.
                case "get_activity_signups":
                case "get_tutor_group_students":
                case "get_class_students":
                    groupMembers = GroupMember.groupMemberWithAPIResponse(api_response);
                    dataUpdateReceivedFor(ContentType.students);
                    break;
                case "get_classnotes_for_group":
                    classnotes = Classnote.classnotesWithAPIResponse(api_response);
                    dataUpdateReceivedFor(ContentType.classnotes);
                    break;
            }
            // Redraws so the new list shows, even if the user has switched segment since the
            // request was sent.
            reloadData();
        }
        super.didReceiveAPIResponse(request_type, api_response);
    }

    void reloadData(){
    	// Detaching the old adapter first means the grid never shows the previous content type's
    	// rows with the new column count.
    	gridView.setAdapter(null);
    	if(activeContentType == ContentType.classnotes){
    		if(classnotes.size() > 0){
    			// The group's teacher id is passed to the adapter along with the user type; the
    			// click handler below applies its own permission rule.
    			ClassnoteAdapter classnoteAdapter = new ClassnoteAdapter(classnotes, EpraiseApp.user.type, null, this.group.teacher);
    			setNumOfColumns();
    			gridView.setAdapter(classnoteAdapter);
    			// Click listeners are rebound on every reload, so they always close over the list
    			// currently cached.
    			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Classnote classnote = classnotes.get(position);
                        // Only teachers who lead, own the group or wrote the note may open it
                        if(EpraiseApp.user.type.equals("teacher") && (EpraiseApp.user.checkPermissions("senior_leader","") || EpraiseApp.user.id == group.teacher
                                || EpraiseApp.user.id == classnote.teacher)) {
                            Intent intent = new Intent(getApplicationContext(),ClassnoteActivity.class);
                            // Request code 2 marks the classnote flow, whose result carries an
                            // update type that onActivityResult acts on.
                            intent.putExtra("classnote",classnotes.get(position));
                            intent.putExtra("group",group);
                            startActivityForResult(intent,2);
                        }
					}
    			});
    			classnotesNoticeTextView.setVisibility(View.GONE);
        	} else{
        		// An empty classnote list shows the notice text in place of the grid, which keeps
        		// the null adapter set above.
        		classnotesNoticeTextView.setVisibility(View.VISIBLE);
        	}
        }
        else{
        	classnotesNoticeTextView.setVisibility(View.GONE);
            if(groupMembers.size() > 0) {
                // The adapter receives the shared selection list and both mode flags, so it can
                // mark selected students and show photos without a copy.
                classGridAdapter = new ClassGridAdapter(groupMembers, selectedGroupMembers, bulkAwardMode, showPhotos, this);
                setNumOfColumns();
                gridView.setAdapter(classGridAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectStudent(position);
                    }
                });
            }
        }
    	// Classnotes mode offers only the add button; student mode offers the random picker and,
    	// where the school allows, bulk award and photos.
    	if(activeContentType == ContentType.classnotes && addClassnoteMenuItem != null)
    	{
    		addClassnoteMenuItem.setVisible(true);
            bulkAwardMenuItem.setVisible(false);
            randomStudentMenuItem.setVisible(false);
            displayPhotosMenuItem.setVisible(false);
        }
    	else if(randomStudentMenuItem != null)
    	{
	    	randomStudentMenuItem.setVisible(true);
    		addClassnoteMenuItem.setVisible(false);
            // These two items are only turned on here, never off; onCreateOptionsMenu hides them
            // up front when the school or API level does not allow them.
            if(EpraiseApp.user.school.enable_class_points) {
                bulkAwardMenuItem.setVisible(true);
            }
            // The check needs an API level above LOLLIPOP, so LOLLIPOP itself is excluded.
            if(EpraiseApp.user.school.canDisplayPhotos() && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                displayPhotosMenuItem.setVisible(true);
            }
    	}
        if(bulkAwardMode)
        {
            bulkAwardButton.setVisibility(View.VISIBLE);
        }
        else
        {
            bulkAwardButton.setVisibility(View.GONE);
        }
        // Ends any spinner left running by updateData.
        swipeRefreshLayout.setRefreshing(false);
    }

    void updateSegments(){
    	// Children are removed and re-added on every update so the checked state always matches
    	// activeContentType.
    	segmentControl.removeAllViews();
        // The listener is cleared first because adding an already checked button to a RadioGroup
        // makes the group report a change, which would otherwise fire setContentType and
        // updateData while the segments are still being rebuilt.
        segmentControl.setOnCheckedChangeListener(null);
        studentsSegmentOption.setText("Students");
        if(activeContentType != ContentType.classnotes) {
            studentsSegmentOption.setChecked(true);
        }
        segmentControl.addView(studentsSegmentOption);
    	classnotesSegmentOption.setText("Classnotes");
        if(activeContentType == ContentType.classnotes) {
            classnotesSegmentOption.setChecked(true);
        }
    	segmentControl.addView(classnotesSegmentOption);
    	segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the new content type from the checked button, then loads it;
                // updateData(false) only goes to the network if that type's data is stale.
                setContentType();
                updateData(false);
			}
		});
        if(segmentControl.getChildCount() < 1) {
            segmentControlLinearLayout.setVisibility(View.GONE);
        } else {
            segmentControlLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    // The checked segment's label names the ContentType constant
    void setContentType()
    {
        for(int i = 0; i < segmentControl.getChildCount(); i++)
        {
            RadioButton button = (RadioButton) segmentControl.getChildAt(i);
            if(button.isChecked())
            {
                activeContentType = ContentType.valueOf(button.getText().toString().toLowerCase());
                break;
            }
        }
    }

    void setNumOfColumns(){
    	// Classnotes are shown as a single-column list, students as a grid that fits as many
    	// columns as the width allows.
    	if(activeContentType == ContentType.classnotes) {
			gridView.setNumColumns(1);
		} else {
			gridView.setNumColumns(GridView.AUTO_FIT);
		}
    }
    
	public void onRefresh() {
		// A pull always forces a network request for the active content type.
		updateData(true);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_view_top_menu, menu);
    	// Items are taken by position, so the order in the menu resource must stay add, bulk,
    	// random, photos.
    	addClassnoteMenuItem = menu.getItem(0);
        bulkAwardMenuItem = menu.getItem(1);
        randomStudentMenuItem = menu.getItem(2);
        randomStudentMenuItem.setIcon(R.drawable.bb_random_off);
        displayPhotosMenuItem = menu.getItem(3);
        displayPhotosMenuItem.setIcon(R.drawable.bb_photos_off);
    	addClassnoteMenuItem.setIcon(R.drawable.bb_add);
    	addClassnoteMenuItem.setVisible(false);
        bulkAwardMenuItem.setIcon(R.drawable.bb_bulk_off);
        // These checks mirror the visibility rules in reloadData, so the items start hidden where
        // the school or device rules them out.
        if(!EpraiseApp.user.school.enable_class_points) {
            bulkAwardMenuItem.setVisible(false);
        }
        if(!EpraiseApp.user.school.canDisplayPhotos() ||
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            displayPhotosMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_addNote:
                Intent intent = new Intent(this,ClassnoteActivity.class);
                intent.putExtra("group",group);
                startActivityForResult(intent,2);
                return true;
            case R.id.action_bulkAward:
                // Bulk mode is a toggle; toggleBulkAward flips it and redraws.
                toggleBulkAward();
                return true;
            case R.id.action_randomStudent:
                displayRandomStudentDialog();
                return true;
            case R.id.action_showPhotos:
                // The flag and icon flip together; updateData then rebuilds the grid adapter with
                // the new photo setting.
                if(showPhotos) {
                    displayPhotosMenuItem.setIcon(R.drawable.bb_photos_off);
                    showPhotos = false;
                } else {
                    displayPhotosMenuItem.setIcon(R.drawable.bb_photos_on);
                    showPhotos = true;
                }
                updateData(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the award flow, started from the grid, the bulk button or the
        // random-student dialog.
        if(requestCode == 1)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // The award screen sends back updated copies of the students; each copy replaces
                // the cached member with the same id, so the grid shows the new values without a
                // fetch.
                ArrayList<GroupMember> awardedStudents = (ArrayList<GroupMember>) data.getExtras().get("students");
                for(int j = 0; j < awardedStudents.size(); j++)
                {
                    for(int i = 0; i < groupMembers.size(); i++)
                    {
                        if(awardedStudents.get(j).id == groupMembers.get(i).id)
                        {
                            groupMembers.set(i,awardedStudents.get(j));
                        }
                    }
                }
                // A random-student award ends with the dialog closed.
                if (randomStudentDialog != null && randomStudentDialog.isShowing()) {
                    randomStudentDialog.dismiss();
                }
                if(bulkAwardMode) {
                    toggleBulkAward();
                }
           }
        }
        else if(requestCode == 2)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // Request code 2 is the classnote flow; the result says whether a note was
                // deleted, updated or inserted.
                UpdateType updateType = (UpdateType) data.getExtras().get("updateType");
                switch(updateType)
                {
                    case delete:
                        Classnote deleteClassnote = (Classnote) data.getExtras().getSerializable("classnote");
                        for(int i = 0; i < classnotes.size(); i++)
                        {
                            // Matching is by id, so only the note with the returned id is taken
                            // out of the cache.
                            if(classnotes.get(i).id == deleteClassnote.id)
                            {
                                classnotes.remove(i);
                            }
                        }
                        break;
                    case update:
                        Classnote classnote = (Classnote) data.getExtras().getSerializable("classnote");
                        for(int i = 0; i < classnotes.size(); i++)
                        {
                            if(classnote.id == classnotes.get(i).id)
                            {
                                classnotes.set(i,classnote);
                            }
                        }
                        break;
                    case insert:
                        // A new note is not merged in locally; marking classnotes stale makes the
                        // updateData call below fetch the list again.
                        expireDataFor(ContentType.classnotes);
                        break;
                }
            }
        }
        // Runs for every result, including cancellations, so the selection is always cleared and
        // the grid redrawn on return.
        updateData(false);
    }

    void selectStudent(int position)
    {
        // In bulk mode a tap toggles that student in or out of the shared selection; for example,
        // a first tap adds them and a second removes them.
        if(bulkAwardMode)
        {
            if(!selectedGroupMembers.contains(groupMembers.get(position))) {
                selectedGroupMembers.add(groupMembers.get(position));
            }
            else
            {
                selectedGroupMembers.remove(groupMembers.get(position));
            }
            // The adapter reads the same selection list, so a data-change notice is enough to
            // redraw the marks.
            classGridAdapter.notifyDataSetChanged();
            updateBulkAwardButton();
        }
        else
        {
            Intent intent = new Intent(getApplicationContext(),AwardStudentActivity.class);
            // Outside bulk mode the tapped student becomes the only selected one and goes straight
            // to the award screen; the selection is cleared again when onActivityResult calls
            // updateData.
            selectedGroupMembers.add(groupMembers.get(position));
            intent.putExtra("students",selectedGroupMembers);
            intent.putExtra("group",group);
            startActivityForResult(intent,1);
        }
    }

    void toggleBulkAward()
    {
        // Switching mode either way starts with an empty selection.
        selectedGroupMembers.clear();
        if(bulkAwardMode) {
            bulkAwardMode = false;
            bulkAwardMenuItem.setIcon(R.drawable.bb_bulk_off);
            bulkAwardButton.setVisibility(View.GONE);
            segmentControlLinearLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            bulkAwardMode = true;
            bulkAwardMenuItem.setIcon(R.drawable.bb_bulk_on);
            bulkAwardButton.setVisibility(View.VISIBLE);
            // The segment control is hidden while selecting, so the content type cannot change
            // mid-selection.
            segmentControlLinearLayout.setVisibility(View.GONE);
        }
        // The grid adapter is rebuilt so it picks up the new bulk flag, then the button state
        // follows the now empty selection.
        reloadData();
        updateBulkAwardButton();
    }

    void updateBulkAwardButton()
    {
        // Bulk mode with at least one student gives an enabled blue button; bulk mode with none
        // gives a disabled grey prompt; outside bulk mode the button is hidden.
        if (bulkAwardMode && selectedGroupMembers.size() > 0) {
            bulkAwardButton.setEnabled(true);
            bulkAwardButton.setText("Bulk award");
            bulkAwardButton.setBackgroundColor(getResources().getColor(R.color.color_blue_light));
        } else if(bulkAwardMode && selectedGroupMembers.size() == 0){
            bulkAwardButton.setEnabled(false);
            bulkAwardButton.setBackgroundColor(getResources().getColor(R.color.color_grey));
            bulkAwardButton.setText("Select multiple students");
        } else if(!bulkAwardMode) {
            bulkAwardButton.setVisibility(View.GONE);
            segmentControl.setVisibility(View.VISIBLE);
        }
    }

    void displayRandomStudentDialog()
    {
        // Leaves bulk mode first, so the pick starts from an empty selection.
        if(bulkAwardMode) {
            toggleBulkAward();
        }
        // With no members (none in the group, or not loaded yet) there is no one to pick.
        if(groupMembers.isEmpty()) {
            return;
        }
        int num = Util.generateRandomNumber(0,groupMembers.size());
        GroupMember student = groupMembers.get(num);
        // The dialog is built on the first call inside updateRandomStudentDialogContent, so it
        // exists by the time isShowing is checked.
        updateRandomStudentDialogContent(student);
        // The "another" button calls this method again while the dialog is open; the content is
        // refreshed in place instead of showing the dialog twice.
        if(!randomStudentDialog.isShowing())
        {
            randomStudentDialog.show();
        }
    }

    void updateRandomStudentDialogContent(final GroupMember selectedStudent) {
        // The dialog is created once and reused; later calls only rebind its text, photo and
        // listeners.
        if(randomStudentDialog == null) {
            randomStudentDialog = new Dialog(this, R.style.Theme_Epraise_Dialog_Popup);
            randomStudentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            randomStudentDialog.setContentView(R.layout.random_student_modal);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = randomStudentDialog.getWindow();
            lp.copyFrom(window.getAttributes());
            // Full width and content height make the popup span the screen instead of using the
            // theme's default size.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        TextView randomStudentTextView = (TextView) randomStudentDialog.findViewById(R.id.selectedStudent);
        TextView randomStudentTutorGroupTextView = (TextView) randomStudentDialog.findViewById(R.id.selectedStudentTutorGroup);
        Button btnAwardRandomStudent = (Button) randomStudentDialog.findViewById(R.id.btnAwardStudent);
        Button btnRandomStudent = (Button) randomStudentDialog.findViewById(R.id.btnRandomStudent);
        Button btnCancelRandomStudent = (Button) randomStudentDialog.findViewById(R.id.btnCancelRandomStudent);
        CardView randomStudentUserPhotoCardView = (CardView) randomStudentDialog.findViewById(R.id.selectedStudentCardView);
        ImageView randomStudentUserPhotoImageView = (ImageView) randomStudentDialog.findViewById(R.id.selectedStudentPhoto);
        randomStudentMenuItem.setIcon(R.drawable.bb_random_on);
        randomStudentTextView.setText(selectedStudent.first_name + " " + selectedStudent.last_name);
        randomStudentTutorGroupTextView.setText(selectedStudent.tutor_group);
        if(EpraiseApp.user.school.canDisplayPhotos())
        {
            // The size is appended as an extra query parameter, and the cache is keyed by this
            // full URL.
            String photoUrl = selectedStudent.photo_url + "&size=200";
            randomStudentUserPhotoCardView.setRadius(100);
            // The old image is cleared first so the previous student's photo is not shown while
            // the new one loads.
            randomStudentUserPhotoImageView.setImageBitmap(null);
            // The memory cache is checked first; only a miss starts a loader that fills the image
            // view later.
            Bitmap bitmap = ImageCache.getBitmapFromMemoryCache(photoUrl);
            if(bitmap != null)
            {
                randomStudentUserPhotoImageView.setImageBitmap(bitmap);
            }
            else
            {
                ImageLoader imageLoader = new ImageLoader();
                imageLoader.getImage(photoUrl, randomStudentUserPhotoImageView);
            }
            randomStudentUserPhotoCardView.setVisibility(View.VISIBLE);
        }
        else
            {
                randomStudentUserPhotoCardView.setVisibility(View.GONE);
            }
        btnAwardRandomStudent.setBackgroundResource(R.drawable.login_button);
        btnRandomStudent.setBackgroundResource(R.drawable.login_button);
        btnCancelRandomStudent.setBackgroundResource(R.drawable.login_button);
        // Listeners are reset on every call so each button acts on the student now shown, not on
        // the one captured when the dialog was built.
        btnAwardRandomStudent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AwardStudentActivity.class);
                // Adds to the shared selection, so the award screen and the merge in
                // onActivityResult see this student.
                selectedGroupMembers.add(selectedStudent);
                intent.putExtra("students",selectedGroupMembers);
                intent.putExtra("group",group);
                startActivityForResult(intent, 1);
            }
        });
        btnRandomStudent.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                displayRandomStudentDialog();
            }
        });
        btnCancelRandomStudent.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                randomStudentDialog.dismiss();
                randomStudentMenuItem.setIcon(R.drawable.bb_random_off);
            }
        });
        // Any way the dialog closes, including back or an outside tap, puts the random icon back
        // to off.
        randomStudentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                randomStudentMenuItem.setIcon(R.drawable.bb_random_off);
            }
    });
    }
}
