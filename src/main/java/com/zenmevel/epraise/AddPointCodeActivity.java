/*
 * Lets a logged-in user type a six-character point code, checks it with the server, opens
 * AddPointCodeStage2Activity to choose a teacher, subject and category, then claims the point with
 * those choices. The input listeners set codeFromInput and move currentState to checkingCode.
 * updateData reads currentState to pick which request to send, and didReceiveAPIResponse shows the
 * outcome. A correct code opens the second screen with request code 1, and onActivityResult turns
 * its returned extras into a claim request. currentState is shared by the listeners, updateData
 * and onActivityResult, so the order in which they set and read it matters.
 */
package com.zenmevel.epraise;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.KeyImeChangeInterface;
import com.zenmevel.epraise.views.EditTextWithListener;

import java.util.HashMap;

public class AddPointCodeActivity extends LoggedInActivity implements APIResponseInterface {
    private EditTextWithListener inputCodeEditText;
    private TextView codeStatusTextView;
    private TextView pointStatusMessageTextView;
    private ProgressBar progressBar;
    /**
     * Handed to the base class's cache checks in updateData, and to expireDataFor before a claim.
     */
    private ContentType activeContentType;
    /**
     * Selects which request updateData sends. The text watcher sets it back to loaded whenever the
     * box does not hold exactly six characters.
     */
    private AddPointCodeActivity.CurrentState currentState;
    /**
     * The last six-character code taken from the box. check_code sends it, and it is passed to the
     * second screen as its code extra.
     */
    private String codeFromInput;
    /**
     * Extras returned by the second screen. They are only read once currentState is claimingPoint,
     * which is set right after this field is assigned.
     */
    private Bundle pointDetailsFromActivityResult;

    public AddPointCodeActivity() {
    }

    public void setupView() {
        this.setContentView(R.layout.add_code);
        this.inputCodeEditText = (EditTextWithListener)this.findViewById(R.id.inputCodeEditText);
        this.codeStatusTextView = (TextView)this.findViewById(R.id.codeStatusTextView);
        this.pointStatusMessageTextView = (TextView)this.findViewById(R.id.pointStatusMessageTextView);
        this.progressBar = (ProgressBar)this.findViewById(R.id.pointCodeProgressBar);
        this.setTitle("Add point");
        this.activeContentType = ContentType.addPointCode;
        this.currentState = AddPointCodeActivity.CurrentState.loaded;
        // INVISIBLE rather than GONE, so the message view keeps its layout space until the
        // slide-down animation shows it.
        this.pointStatusMessageTextView.setVisibility(View.INVISIBLE);
        this.progressBar.setIndeterminate(true);
        // The spinner only appears once a request is in flight.
        this.progressBar.setVisibility(View.GONE);
        this.setInputListeners();
        super.updateView();
    }

    public void updateView() {
        super.updateView();
    }

    /**
     * Sends at most one request, chosen by currentState. Example: after a sixth character,
     * ignoreCache is true and the state is checkingCode, so the spinner shows and check_code goes
     * out. In the loaded state, such as a refresh with an empty box, nothing is sent and the
     * spinner is left as it was. Keys missing from the returned extras are sent as empty strings.
     */
    public void updateData(boolean ignoreCache) {
        if(this.currentState != AddPointCodeActivity.CurrentState.loaded) {
            this.progressBar.setVisibility(View.VISIBLE);
        }

        // If no update is due and the cache is not bypassed, a spinner just shown is hidden again
        // and no request is made.
        if(!this.requiresDataUpdateFor(this.activeContentType) && !ignoreCache) {
            this.progressBar.setVisibility(View.GONE);
        } else if(this.currentState == AddPointCodeActivity.CurrentState.checkingCode) {
            HashMap<String, String> params = new HashMap<>();
            params.put("code", this.codeFromInput);
            this.api.request("check_code", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            this.dataUpdateRequestedFor(this.activeContentType);
        } else if(this.currentState == AddPointCodeActivity.CurrentState.claimingPoint) {
            HashMap<String, String> params = new HashMap<>();
            params.put("teacher", this.pointDetailsFromActivityResult.getString("teacher", ""));
            params.put("subject", this.pointDetailsFromActivityResult.getString("subject", ""));
            params.put("category", this.pointDetailsFromActivityResult.getString("category", ""));
            params.put("code", this.pointDetailsFromActivityResult.getString("code", ""));
            this.api.request("claim_point_with_code", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            this.dataUpdateRequestedFor(this.activeContentType);
        }

        super.updateData(ignoreCache);
    }

    /**
     * The spinner is hidden on every reply, success or failure. A failed check_code shows the
     * server message under the box. Claim results appear in the sliding message view, blue for
     * success and red for failure.
     */
    public void didReceiveAPIResponse(String asyncTaskName, APIResponse response) {
        this.progressBar.setVisibility(View.GONE);
        if(response.status) {
            switch(asyncTaskName) {
                case "check_code":
                    this.codeStatusTextView.setText("Code is correct");
                    Intent intent = new Intent(this, AddPointCodeStage2Activity.class);
                    intent.putExtra("code", this.codeFromInput);
                    // Request code 1 is the value onActivityResult matches before it claims
                    // anything.
                    this.startActivityForResult(intent, 1);
                    break;
                case "claim_point_with_code":
                    EpraiseApp.user.last_profile_update = 0;
                    this.showStatusMessage("Point claimed", R.color.color_blue_light);
            }
        } else {
            switch(asyncTaskName) {
                case "check_code":
                    this.codeStatusTextView.setText(response.message);
                    break;
                case "claim_point_with_code":
                    this.showStatusMessage(response.message, R.color.color_red);
            }
        }

        super.didReceiveAPIResponse(asyncTaskName, response);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the second screen is backed out of, it returns no result, so nothing is claimed and
        // the state is left as it was.
        if(requestCode == 1 && resultCode == RESULT_OK) {
            this.pointDetailsFromActivityResult = data.getExtras();
            this.currentState = AddPointCodeActivity.CurrentState.claimingPoint;
            // Expiring the data, together with ignoreCache=true, keeps updateData from skipping
            // the claim.
            this.expireDataFor(this.activeContentType);
            this.updateData(true);
            // Must come after updateData. Emptying the box fires onTextChanged with length 0,
            // which sets currentState back to loaded, so the claim has to be sent first.
            this.clearCodeBox();
        }

    }

    /**
     * In the loaded state this sends nothing. In checkingCode or claimingPoint it repeats the last
     * check or claim.
     */
    public void onRefresh() {
        this.updateData(true);
    }

    /**
     * Both the Done action and the text watcher can start a check for six characters; Done sends
     * none while the sixth character has already started one.
     */
    void setInputListeners() {
        this.inputCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Returning false on a valid code lets the default Done handling still run.
                // Returning true keeps the keyboard open so the code can be corrected.
                if(actionId == EditorInfo.IME_ACTION_DONE && AddPointCodeActivity.this.currentState == AddPointCodeActivity.CurrentState.checkingCode) {
                    return handled;
                }
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    if(v.getText().toString().length() == 6) {
                        AddPointCodeActivity.this.codeStatusTextView.setText("Checking code, please wait");
                        AddPointCodeActivity.this.codeFromInput = v.getText().toString();
                        AddPointCodeActivity.this.currentState = AddPointCodeActivity.CurrentState.checkingCode;
                        AddPointCodeActivity.this.updateData(true);
                    } else {
                        AddPointCodeActivity.this.codeStatusTextView.setText("6 characters required");
                        AddPointCodeActivity.this.currentState = AddPointCodeActivity.CurrentState.loaded;
                        handled = true;
                    }
                }

                return handled;
            }
        });
        // Fires on every edit, so a check goes out each time the length becomes exactly six. That
        // happens when typing the sixth character, pasting six characters, or deleting back from
        // seven.
        this.inputCodeEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 6) {
                    AddPointCodeActivity.this.currentState = AddPointCodeActivity.CurrentState.checkingCode;
                    AddPointCodeActivity.this.codeStatusTextView.setText("Checking code, please wait");
                    AddPointCodeActivity.this.codeFromInput = s.toString();
                    AddPointCodeActivity.this.updateData(true);
                } else {
                    AddPointCodeActivity.this.codeStatusTextView.setText("6 characters required");
                    AddPointCodeActivity.this.currentState = AddPointCodeActivity.CurrentState.loaded;
                }

            }

            public void afterTextChanged(Editable s) {
            }
        });
        this.inputCodeEditText.setKeyImeChangeListener(new KeyImeChangeInterface() {
            public void onKeyIme(int keyCode, KeyEvent event) {
                // Back pressed while the keyboard is up closes the whole screen, not just the
                // keyboard.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    AddPointCodeActivity.this.finish();
                }

            }
        });
    }

    /**
     * The runnable runs at once on the calling thread rather than being posted, so the box is
     * already empty when this returns.
     */
    void clearCodeBox() {
        final Runnable animateOut = new Runnable() {
            public void run() {
                AddPointCodeActivity.this.inputCodeEditText.setText("");
            }
        };
        animateOut.run();
    }

    /**
     * color is a colour resource id, not a colour value. The message slides in, then a Handler on
     * the calling thread's looper slides it out 2000 ms later. A second call within those 2
     * seconds restarts the slide-down, but the first call's slide-up still fires on its own
     * schedule.
     */
    void showStatusMessage(String string, int color) {
        this.pointStatusMessageTextView.setText(string);
        this.pointStatusMessageTextView.setBackgroundColor(this.getResources().getColor(color));
        Animation animSlideDown = AnimationUtils.loadAnimation(this, R.anim.textview_slide_down);
        final Animation animSlideUp = AnimationUtils.loadAnimation(this, R.anim.textview_slide_up);
        this.pointStatusMessageTextView.startAnimation(animSlideDown);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                AddPointCodeActivity.this.pointStatusMessageTextView.startAnimation(animSlideUp);
            }
        }, 2000L);
    }

    /**
     * loaded means no request is pending for the typed text. checkingCode and claimingPoint mark
     * which request updateData sends.
     */
    private static enum CurrentState {
        loaded,
        checkingCode,
        claimingPoint;

        private CurrentState() {
        }
    }
}
