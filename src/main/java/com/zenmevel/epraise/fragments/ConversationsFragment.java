/*
 * Shows the signed-in user's conversations in a list with two tabs: active conversations, and a
 * second tab labelled Completed for teachers or Archived for everyone else. Each tab has its own
 * cached list, filled from the matching "get_conversations…" API action; updateData shows the
 * cached list first and then asks the API again when the base class reports it stale or a refresh
 * is forced. Replies arrive in didReceiveAPIResponse, which stores the parsed list and calls
 * reloadData to rebuild the adapter. Swiping a row calls sendConversationUpdateRequest to toggle
 * its completed or archived state. The unread count from the active list is written into the
 * user's notification counts.
 */
package com.zenmevel.epraise.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevel.epraise.ConversationActivity;
import com.zenmevel.epraise.ConversationNewActivity;
import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.adapters.ConversationsAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.Conversation;
import com.zenmevel.epraise.model.RecyclerViewClickListenerInterface;
import com.zenmevel.epraise.util.SwipeController;
import com.zenmevel.epraise.util.SwipeControllerActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which of the three lists is shown is decided by activeContentType, which setContentType sets
 * from the radio buttons. Every list lookup by position assumes the adapter was built from that
 * same list.
 */
public class ConversationsFragment extends LoggedInFragment {

    private RecyclerView messagesRecycler;
    private TextView noConversations;
    private SwipeRefreshLayout messagesRefresh;
    private SwipeRefreshLayout noItemsRefresh;
    private MenuItem addIcon;
    /**
     * Null until the segment listener first runs setContentType, so any code that reads it must
     * run after setupView has checked a segment.
     */
    private ContentType activeContentType;
    /**
     * Created in setupView; the segment listener checks it for null because that listener can fire
     * before this is assigned.
     */
    private SwipeController swipeController;

    /**
     * Cache for the active tab. It is also the only list that the unread count and deep-link
     * lookup read.
     */
    private ArrayList<Conversation> conversations = new ArrayList<Conversation>();
    private ArrayList<Conversation> conversationsCompleted = new ArrayList<Conversation>();
    private ArrayList<Conversation> conversationsArchived = new ArrayList<Conversation>();

    /**
     * Set from the "targetContentId" argument. It is cleared only once an API response finds a
     * matching id in the active list.
     */
    private Integer targetConversation; // used when deep-linking into a conversation
    private RadioGroup segmentControl;
    private RadioButton active;
    private RadioButton inactive;

    // !! FRAGEMENT LIFECYCLE METHODS
    /**
     * This is the first method called during the Fragment lifecycle
     * @param savedInstanceState - not used
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this the host never calls onCreateOptionsMenu, so addIcon stays null and
        // updateView returns early.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Called to create the view associated with this Fragment, static views will get initialized here
     * @param inflater - used to inflate views into the container
     * @param container - views are inflated into this container
     * @param savedInstanceState - not used
     * @return View - returns the view associated this this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //The last parameter here tells Android not to place the view into the container immediately
        View view = inflater.inflate(R.layout.conversations, container, false);
        messagesRecycler = (RecyclerView) view.findViewById(R.id.messagesRecycler);
        noConversations = (TextView) view.findViewById(R.id.noConversationsMessage);
        messagesRefresh = (SwipeRefreshLayout)view.findViewById(R.id.messagesRefresh);
        noItemsRefresh = (SwipeRefreshLayout) view.findViewById(R.id.noItemsRefresh);
        segmentControl = (RadioGroup)view.findViewById(R.id.segment_group);
        active = (RadioButton) view.findViewById(R.id.segment_one);
        inactive = (RadioButton) view.findViewById(R.id.segment_two);
        // Only two tabs are used, so the third segment from the shared layout is hidden.
        View sw = view.findViewById(R.id.segment_three);
        sw.setVisibility(View.GONE);
        // Both spinners start on, because data is about to load. reloadData turns them off once a
        // list has been shown.
        noItemsRefresh.setRefreshing(true);
        messagesRefresh.setRefreshing(true);




        super.onCreateView(inflater,container,savedInstanceState);
        return view;
    }

    /**
     * Sets up the listeners, segment labels and swipe handling of the views
     */
    @Override
    public void setupView() {
        //See if we were loaded by clicking on a deep-linked piece of content
        Bundle bundle = this.getArguments();
        // The key is removed after reading so that a later call with the same arguments bundle
        // does not open the conversation a second time.
        if(bundle!=null && bundle.containsKey("targetContentId")){
            targetConversation = bundle.getInt("targetContentId");
            bundle.remove("targetContentId");
        }

        messagesRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marks as expired the content type of the tab not being shown, then forces a
                // reload of the shown tab. Switching tabs later then fetches the other list again.
                expireDataFor(activeContentType.equals(ContentType.conversations)?
                        (EpraiseApp.user.type.equals("teacher")?ContentType.conversationsCompleted:ContentType.conversationsArchived)
                        :ContentType.conversations);
                updateData(true);
            }
        });
        // The list view stays hidden until reloadData finds items. Until then the empty-state
        // view, which has its own pull-to-refresh, is shown.
        messagesRefresh.setVisibility(View.GONE);
        noItemsRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same handler as the list's refresh listener, so a pull on the empty-state view
                // refreshes in the same way.
                expireDataFor(activeContentType.equals(ContentType.conversations)?
                        (EpraiseApp.user.type.equals("teacher")?ContentType.conversationsCompleted:ContentType.conversationsArchived)
                        :ContentType.conversations);
                updateData(true);
            }
        });
        noItemsRefresh.setVisibility(View.VISIBLE);
        segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Closes any open swipe buttons first, because the rows they belong to are about
                // to be replaced by the other tab's list.
                if (swipeController!=null) swipeController.removeAllButtons(messagesRecycler);
                setContentType();
                // Passing false lets a tab switch use cached data when the base class does not
                // mark it stale.
                updateData(false);
            }
        });

        active.setText("Active");
        if (EpraiseApp.user.type.equals("teacher")) inactive.setText("Completed");
        else inactive.setText("Archived");
        // This runs after the listener is attached above, so a change of checked state here goes
        // through the listener, which sets activeContentType and loads the first data.
        active.setChecked(true);
        SpannableStringBuilder str = new SpannableStringBuilder("No items found.\n Pull down to check again");
        // "No items found." is 15 characters long, so the span from index 15 to the end colours
        // only the newline and "Pull down to check again" blue.
        str.setSpan(new ForegroundColorSpan(noConversations.getContext().getResources().getColor(R.color.color_blue)), 15, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noConversations.setText(str);

        swipeController = new SwipeController(new SwipeControllerActions() {
            @Override
            public void onRightClicked(int position, String actionType) {
                // The swipe button reports the adapter position and an action string.
                // sendConversationUpdateRequest treats "complete" as completion and anything else
                // as archiving.
                sendConversationUpdateRequest(position, actionType);
            }
        }, 33);

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);

        itemTouchhelper.attachToRecyclerView(messagesRecycler);

        // The decoration draws during each RecyclerView draw pass, which is what lets
        // swipeController paint its buttons under the swiped row.
        messagesRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                swipeController.onDraw(c);
            }
        });

        super.setupView();
    }

    /**
     * Called when the fragment is ready to make itself visible and become interative
     */
    @Override
    public void updateView() {
        // addIcon only exists once onCreateOptionsMenu has run. Before that the method returns
        // without calling super.updateView.
        if (addIcon == null) return;

        if(EpraiseApp.user.canStartNewConversation()) {
            addIcon.setVisible(true);
            addIcon.setEnabled(true);
        }else{
            addIcon.setVisible(false);
            addIcon.setEnabled(false);
        }
        super.updateView();
    }

    /**
     * Called by the Fragment base when it's time to update your data, if possible use cached data
     */
    @Override
    public void updateData(boolean forceUpdate) {
        // Only one of the three branches below matches activeContentType. The stale check is per
        // type, so each tab refreshes on its own schedule.
        messagesRefresh.setRefreshing(true);
        // Show the data we already have
        reloadData();
        // Get data
        if (activeContentType.equals(ContentType.conversations)){
            // dataUpdateRequestedFor records the request for the base class's staleness tracking.
            // The matching dataUpdateReceivedFor is called in didReceiveAPIResponse.
            if (requiresDataUpdateFor(ContentType.conversations) || forceUpdate) {
                api.request("get_conversations", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                dataUpdateRequestedFor(ContentType.conversations);
            } else {
                // Nothing will be fetched in this branch, so the spinner is turned off here
                // instead of waiting for a response.
                messagesRefresh.setRefreshing(false);
            }
        }
        if (activeContentType.equals(ContentType.conversationsCompleted)){
            if (requiresDataUpdateFor(ContentType.conversationsCompleted) || forceUpdate) {
                api.request("get_conversations_completed", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                dataUpdateRequestedFor(ContentType.conversationsCompleted);
            } else {
                messagesRefresh.setRefreshing(false);
            }
        }
        if (activeContentType.equals(ContentType.conversationsArchived)){
            if (requiresDataUpdateFor(ContentType.conversationsArchived) || forceUpdate) {
                api.request("get_conversations_archived", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                dataUpdateRequestedFor(ContentType.conversationsArchived);
            } else {
                messagesRefresh.setRefreshing(false);
            }
        }

        super.updateData(forceUpdate);
    }

    private void setContentType(){
        // Any state other than the second button checked counts as the active tab. That includes
        // no button checked at all.
        if (!inactive.isChecked()) activeContentType = ContentType.conversations;
        else{
            // This teacher check must match the one in reloadData and its click handler, or the
            // adapter and the position lookups would read different lists.
            if (EpraiseApp.user.type.equals("teacher")) activeContentType = ContentType.conversationsCompleted;
            else activeContentType = ContentType.conversationsArchived;
        }
    }

    /**
     * Called to handle a response from the epraise API
     * @param action - the action in string format sent to the endpoint
     * @param response - APIResponse containing success/fail state, any error message/generic response message and JSONObject to be converted
     */
    @Override
    public void didReceiveAPIResponse(String action, APIResponse response) {
        //This is a broadcast receiver callback, it's possible that it got called when the activity was already closed
        if(getActivity()==null) return;

        // A failed response skips all list updates, but still reaches the toast and reload steps
        // below.
        if(response.status) {

            // Status replies for completion and archiving both carry a "data" object.
            // updateConversationStatusFromResponse only changes a conversation when that object
            // has "completed_status".
            if (action.equals("update_conversation_completed_status")){
                try {
                    JSONObject jsonObj = response.json.getJSONObject("data");
                    updateConversationStatusFromResponse(jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            else if (action.equals("update_conversation_archived_status")){
                try {
                    JSONObject jsonObj = response.json.getJSONObject("data");
                    updateConversationStatusFromResponse(jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            else if (action.equals("get_conversations_completed")) {
                dataUpdateReceivedFor(ContentType.conversationsCompleted);
                //Convert json response to Conversation array
                conversationsCompleted = Conversation.getFrom(response);
            }
            else if (action.equals("get_conversations_archived")) {
                dataUpdateReceivedFor(ContentType.conversationsArchived);
                //Convert json response to Conversation array
                conversationsArchived = Conversation.getFrom(response);
            }
            else{
                dataUpdateReceivedFor(ContentType.conversations);
                //Convert json response to Conversation array
                conversations = Conversation.getFrom(response);
            }

        }

        // Status-change actions show the server's message, whether they succeeded or failed. List
        // fetches stay silent.
        if(!action.startsWith("get_conversations"))
            //Show feedback message from api
            Toast.makeText(getContext(), response.message, Toast.LENGTH_SHORT).show();

        // While a deep-link target is pending, the list is not reloaded here. If the id is not yet
        // in the active list, the target stays set and the next response searches again.
        if(targetConversation != null) {
            for(Conversation conversation: conversations) {
                if (conversation.id==targetConversation) {
                    loadConversation(conversation);
                    targetConversation = null;
                    return;
                }
            }
        }
        else
        if (!action.equals("update_conversation_completed_status"))
            reloadData();
    }

    /**
     * Called when we've been signaled that the site settings have been updated
     */
    @Override
    public void didReceiveSiteSettingsUpdate() {
        // Expires the cache of the tab not being shown, as the refresh listeners do, before the
        // base class handles the settings change.
        expireDataFor(activeContentType.equals(ContentType.conversations)?
                (EpraiseApp.user.type.equals("teacher")?ContentType.conversationsCompleted:ContentType.conversationsArchived)
                :ContentType.conversations);
        super.didReceiveSiteSettingsUpdate();
    }

    /**
     * Used to handle reloading the neccessary views when theunderlying data changes
     */
    void reloadData() {
        // Before onCreateView the recycler is null, so only the spinner and badge steps run.
        if(messagesRecycler != null) {
            // Check to see if there's any conversations to show, if not just display error
            if (activeContentType.equals(ContentType.conversations) && conversations.size() == 0 ||
                    activeContentType.equals(ContentType.conversationsCompleted) && conversationsCompleted.size() == 0 ||
                    activeContentType.equals(ContentType.conversationsArchived) && conversationsArchived.size() == 0) {
                messagesRefresh.setVisibility(View.GONE);
                noItemsRefresh.setVisibility(View.VISIBLE);
            } else {
                //Reset the adapter of the recycler view thus forcing a refresh
                messagesRecycler.setAdapter(null);
                //Create a new adapter with any data and update the view
                ConversationsAdapter mAdapter = new ConversationsAdapter(activeContentType.equals(ContentType.conversations) ? conversations :
                        (EpraiseApp.user.type.equals("teacher") ? conversationsCompleted : conversationsArchived));

                //Handle click for item in recyclerview
                mAdapter.SetOnItemClickListener(new RecyclerViewClickListenerInterface() {
                   /**
                    * This method is fired when the user clicks on one of the views in the list
                    * @param view The view the user clicked on
                    * @param position Position of the view in the list
                    */
                    @Override
                    public void onItemClick(View view, int position) {
                        // Position indexes the same list the adapter was built from, chosen by the
                        // same teacher check, so the clicked row and the opened conversation
                        // match.
                        loadConversation(activeContentType==ContentType.conversations?conversations.get(position):(EpraiseApp.user.type.equals("teacher")?conversationsCompleted.get(position):conversationsArchived.get(position)));
                    }
                });

                //Create a linear layout manager, it will allow us to turn the
                // recycler view into a single list of items that can be scrolled.
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());

                //grab the recycle view from the layout and set it up with the correct
                // layout manager and adapter.
                messagesRecycler.setLayoutManager(mLayoutManager);
                messagesRecycler.setAdapter(mAdapter);

                noItemsRefresh.setVisibility(View.GONE);
				messagesRefresh.setVisibility(View.VISIBLE);
            }
        }


        //Turn off the pull-to-refresh widgets
        if (messagesRefresh != null && messagesRefresh.isRefreshing()) messagesRefresh.setRefreshing(false);
        // The spinners stop on every call, including when cached data is shown before a network
        // request returns.
        if (noItemsRefresh != null && noItemsRefresh.isRefreshing()) noItemsRefresh.setRefreshing(false);
        // Update notification badge counts
        updateBadgeCount();
        // updateBadgeCount always counts the active list, whichever tab is shown.
        setNotificationBadges();
    }

    /**
     * Position is an adapter position, so it must be read before the row is removed below.
     */
    public void sendConversationUpdateRequest(int position, String actionType) {
        // Get reference to conversation we will save to server
        Conversation conversation = ((ConversationsAdapter) messagesRecycler.getAdapter()).getConversationAt(position);

        if (conversation != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("conversation_id", String.valueOf(conversation.id));
            boolean isCompleteAction = actionType.equals("complete");

            if (isCompleteAction) {
                // completed holds a server timestamp when set and 0 otherwise, so the
                // request toggles it. For example, completed=1700 sends "0" and completed=0 sends
                // "1". archived is toggled the same way.
                params.put("completed_status", conversation.completed > 0 ? "0" : "1");
                api.request("update_conversation_completed_status", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            } else {
                params.put("archived_status", conversation.archived > 0 ? "0" : "1");
                api.request("update_conversation_archived_status", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            }

        }
        // Anything other than a completion action removes the row from the shown tab's list at
        // once, without waiting for the server's reply.
        if(actionType!="complete") {
            if (activeContentType == ContentType.conversations) {
                conversations.remove(position);
            }
            else
            if (activeContentType == ContentType.conversationsCompleted) {
                conversationsCompleted.remove(position);
            }
            else {
                conversationsArchived.remove(position);
            }
            // Tells the adapter the row at position has gone, so it animates out.
            messagesRecycler.getAdapter().notifyItemRemoved(position);
        }
    }

    public void updateConversationStatusFromResponse(JSONObject jsonObj) {
        try {
            // Whatever the change, the other tab's cache is marked expired, so its list is fetched
            // again the next time it is shown.
            expireDataFor(activeContentType.equals(ContentType.conversations)?
                    (EpraiseApp.user.type.equals("teacher")?ContentType.conversationsCompleted:ContentType.conversationsArchived)
                    :ContentType.conversations);

            if (jsonObj.has("completed_status")) {
                int conversationId = Integer.parseInt(jsonObj.getString("conversation_id"));
                // Any positive value becomes 1. Below, completion then stores the server time,
                // and clearing it stores 0.
                int completedStatus = Integer.parseInt(jsonObj.getString("completed_status")) > 0 ? 1 : 0;
                int serverTimestamp = Integer.parseInt(jsonObj.getString("server_time"));
                // Update correct array, complete and successful status
                if (!activeContentType.equals(ContentType.conversations)) {
                    for(Conversation convo : conversationsCompleted) {
                        if (convo.id == conversationId) {
                            convo.last_update_server_time = serverTimestamp;
                            convo.completed = completedStatus > 0 ? serverTimestamp : 0;
                            break;
                        }
                    }
                } else if (conversations != null) {
                    for(Conversation convo : conversations) {
                        if (convo.id == conversationId) {
                            convo.last_update_server_time = serverTimestamp;
                            convo.completed = completedStatus > 0 ? serverTimestamp : 0;
                            break;
                        }
                    }
                }
            }

            // Rows are changed in place, so a full notify redraws them without rebuilding the
            // adapter.
            messagesRecycler.getAdapter().notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Used to open a conversation into single conversation view
     * @param conversation Conversation to open
     */
    public void loadConversation(Conversation conversation) {
        Intent intent = new Intent(getActivity(), ConversationActivity.class);
        intent.putExtra("conversation", conversation);
        // Request code 1 is not checked in onActivityResult, which handles any RESULT_OK result
        // that has data.
        startActivityForResult(intent,1);
    }

    /**
     * Called when an activity launched from this fragment is closed
     * @param requestCode The requestCode which was sent to the startActivityForResult event
     * @param resultCode RESULT_OK on succesful
     * @param data Intent data sent from the activity we are returning data from
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The returned conversation replaces any entry with the same id in all three
                // lists. Then only the active list is re-sorted by Conversation's natural order.
                Conversation conversation = (Conversation)data.getSerializableExtra("conversation");
                updateConversation(conversation);
                if (conversations != null) Collections.sort(conversations);
                // Mark old content repositories that data needs to be updated
                expireDataFor(activeContentType.equals(ContentType.conversations)?
                        (EpraiseApp.user.type.equals("teacher")?ContentType.conversationsCompleted:ContentType.conversationsArchived)
                        :ContentType.conversations);
                // Passing false means the shown tab is fetched again only if the base class says
                // it is stale. The edited entry is shown straight away from the cache.
                updateData(false);
            }
        }
    }

    /**
     * Calculate number of unread conversations
     * @return Integer number of unread conversations
     */
    public int countUnreadConversations() {
        // Ids are collected so that a conversation listed twice counts once. For example, unread
        // entries with ids 5, 5 and 7 give a count of 2.
        ArrayList<Integer> unreadConversationsSet = new ArrayList<Integer>();
        if (conversations != null && conversations.size() > 0) {
            for(Conversation conversation : conversations) {
                // A conversation is unread when last_read is older than last_message. Equal values
                // count as read.
                if ((conversation.last_read < conversation.last_message) && !unreadConversationsSet.contains(conversation.id)) unreadConversationsSet.add(conversation.id);
            }
        }
        return unreadConversationsSet.size();
    }

    /**
     * Ensure our notification count is up-to-date
     */
    public void updateBadgeCount() {
        // Update conversation badge count
        int unreadCount = countUnreadConversations();

        // Writes into the counts map of the user's role. Any type other than "student" or "parent"
        // is written to the teacher's map.
        if (EpraiseApp.user.type.equals("student")) EpraiseApp.user.student.notification_counts.put(ContentType.conversations, unreadCount);
        else if (EpraiseApp.user.type.equals("parent")) EpraiseApp.user.parent.notification_counts.put(ContentType.conversations, unreadCount);
        else EpraiseApp.user.teacher.notification_counts.put(ContentType.conversations, unreadCount);
    }

    /**
     * Replace a conversation in each local list that contains it
     * @param conversation The core conversation data object
     */
    public void updateConversation(Conversation conversation) {

        //Find the conversation and update it in the local cache
        if(conversations!=null) {
            // Each list is searched on its own, and only the first entry with a matching id is
            // replaced. A list without that id is left unchanged.
            int convoIndex = -1;
            for (int i = 0, len = conversations.size(); i < len; i++) {
                if (conversations.get(i).id == conversation.id) {
                    convoIndex = i;
                    break;
                }
            }
            if (convoIndex != -1) conversations.set(convoIndex, conversation);
        }

        if(conversationsCompleted!=null) {
            int convoIndex = -1;
            for (int i = 0, len = conversationsCompleted.size(); i < len; i++) {
                if (conversationsCompleted.get(i).id == conversation.id) {
                    convoIndex = i;
                    break;
                }
            }
            if (convoIndex != -1) conversationsCompleted.set(convoIndex, conversation);
        }

        if(conversationsArchived!=null) {
            int convoIndex = -1;
            for (int i = 0, len = conversationsArchived.size(); i < len; i++) {
                if (conversationsArchived.get(i).id == conversation.id) {
                    convoIndex = i;
                    break;
                }
            }
            if (convoIndex != -1) conversationsArchived.set(convoIndex, conversation);
        }
    }

    // !! HANDLE TOP MENU SETTINGS
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The activity's inflater is used instead of the one passed in. Item 0 of this menu is
        // taken to be the add item that updateView shows or hides.
        getActivity().getMenuInflater().inflate(R.menu.done_top_menu, menu);
        addIcon = menu.getItem(0);
        addIcon.setIcon(R.drawable.bb_add);
        // Visibility is set here as well as in updateView, because updateView returns early until
        // addIcon exists.
        addIcon.setVisible(EpraiseApp.user.canStartNewConversation());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Opened with startActivity and not startActivityForResult, so onActivityResult is not
            // called for a new conversation. The list only changes on a later refresh.
            case R.id.action_add_new:
                Intent conversationIntent = new Intent(getActivity(), ConversationNewActivity.class);
                startActivity(conversationIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
