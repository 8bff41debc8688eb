/*
 * Lets a parent sign in with a one-time code instead of a password, in two steps driven by
 * codeRequested. While it is false, the login button sends the typed email in a get_login_token
 * API request. A response with status true sets it and reveals the code field, and the same button
 * then calls login_with_token with the email and code. API results arrive in didReceiveAPIResponse
 * and login results in didReceiveLoginResponse, and both end in reloadData, which redraws the form
 * for the current step.
 */
package com.zenmevel.epraise;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenmevel.epraise.model.APIController;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.LoginResponseInterface;
import com.zenmevel.epraise.model.School;
import com.zenmevel.epraise.model.User;
import com.zenmevel.epraise.util.Util;

import java.util.HashMap;
import java.util.Map;

public class LoginCodeRequestActivity extends AppCompatActivity implements LoginResponseInterface, APIResponseInterface {
    /**
     * Passed to User from the click listener, where this would refer to the listener.
     */
    private final LoginResponseInterface delegate = this;
    private School school;
    private String email;
    /**
     * False until a code request succeeds; it selects which step the form and login button stand
     * for.
     */
    private boolean codeRequested;
    private LinearLayout passwordInputLinearLayout;
    private TextView loginRegisterLink, linkPipe;
    private EditText usernameInputEditText;
    private EditText passwordInputEditText;
    private Button loginButton;
    private APIController api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As in LoginActivity, the superclass onCreate runs before the view is built.
        super.onCreate(savedInstanceState);
        // Created before setupView so the listener it wires can send requests; responses go to
        // didReceiveAPIResponse.
        api = new APIController(this);
        setupView();
        reloadData();
    }

    void setupView() {
        Intent intent = getIntent();
        if (intent.hasExtra("school")) {
            this.school = (School) intent.getSerializableExtra("school");
        }
        if (intent.hasExtra("email")) {
            this.email = intent.getStringExtra("email");
        }
        if (this.school == null) {
            Toast.makeText(getBaseContext(), "Please select a school", Toast.LENGTH_LONG).show();
            finish();
        }
        setContentView(R.layout.login_view);

        loginButton = findViewById(R.id.loginButton);
        usernameInputEditText = findViewById(R.id.usernameInputEditText);
        passwordInputEditText = findViewById(R.id.passwordInputEditText);
        passwordInputLinearLayout = findViewById(R.id.passwordInputLinearLayout);
        // The shared login layout also holds the segment control, SSO buttons, register controls
        // and help view; all are hidden so only the email field, code field and button remain.
        findViewById(R.id.loginSegmentControl).setVisibility(View.GONE);
        findViewById(R.id.registerButtonLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.alternativeLoginOptionLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.ssoLoginButtonLinearLayout1).setVisibility(View.GONE);
        findViewById(R.id.ssoLoginButtonLinearLayout2).setVisibility(View.GONE);
        findViewById(R.id.loginHelpWebView).setVisibility(View.GONE);
        findViewById(R.id.loginRegisterLink).setVisibility(View.GONE);
        findViewById(R.id.linkPipe).setVisibility(View.GONE);

        passwordInputEditText.setTypeface(Typeface.DEFAULT);
        passwordInputEditText.setTransformationMethod(new PasswordTransformationMethod());
        setTitle("Request login code");
        setOnclickListener();
    }

    @Override
    public void didReceiveAPIResponse(String requestName, APIResponse response) {
        // Responses without a message are ignored, so the form keeps its current state. A message
        // with status true moves to the code step, and status false keeps or returns the form to
        // the email step.
        if(response != null && response.message != null && !response.message.equals("")){
            Toast.makeText(this, response.message, Toast.LENGTH_LONG).show();
            if(response.status){
                codeRequested = true;
                reloadData();
            }else{
                codeRequested = false;
                reloadData();
            }
        }
    }

    @Override
    public void didReceiveLoginResponse(boolean success, String message) {
        // On failure the User is logged out and cleared, and codeRequested stays true, so
        // reloadData restores the code step and re-enables the button that the click handler
        // greyed out.
        if (!success) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            if (EpraiseApp.user != null) {
                EpraiseApp.user.logout();
                EpraiseApp.user = null;
            }
            reloadData();

        }else {
            //Launch main activity if login was successful.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            //destroy username and password
            clearFields();
        }
    }

    // Reload input fields and button based on whether a code has been requested.
    void reloadData() {
        if(codeRequested){
            passwordInputLinearLayout.setVisibility(View.VISIBLE);
            passwordInputEditText.setHint("Enter code");
            // Text, background and enabled state are reset here because a login attempt replaces
            // them with the greyed "Logging in..." state.
            loginButton.setText("Log in");
            loginButton.setBackgroundResource(R.drawable.login_button);
            loginButton.setEnabled(true);
        }else{
            passwordInputLinearLayout.setVisibility(View.GONE);
            // A refused request unlocks the email field, so the address can be corrected.
            usernameInputEditText.setEnabled(true);
            loginButton.setText("Request login code");
            loginButton.setBackgroundResource(R.drawable.login_button);
            // An email passed from LoginActivity prefills the field; without one, only the hint is
            // set.
            if(email != null && !email.equals("")){
                usernameInputEditText.setText(email);
            }else{
                usernameInputEditText.setHint("Email");
            }
        }
    }


    void setOnclickListener(){
        //Call login/request token function
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the code step the button is greyed and disabled until didReceiveLoginResponse
                // reports back; otherwise the tap requests a code.
                if(codeRequested) {
                    loginButton.setText("Logging in...");
                    loginButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_grey));
                    loginButton.setEnabled(false);

                    String username = usernameInputEditText.getText().toString();
                    String password = passwordInputEditText.getText().toString();
                    EpraiseApp.user = new User(getApplicationContext(), delegate);
                    EpraiseApp.user.login_with_token(school.short_name, username, password, true);
                }else{
                    requestLoginToken();
                }
            }
        });
    }

    void requestLoginToken(){
        // This local email shadows the field, so the request uses what is typed now rather than
        // the prefilled value.
        String email = usernameInputEditText.getText().toString();
        if(email.equals("")){
            Toast.makeText(getApplicationContext(), "Please enter your email address", Toast.LENGTH_SHORT).show();
        }else {
            // The email field is locked while the request is pending; reloadData unlocks it only
            // when the form returns to email entry.
            usernameInputEditText.setEnabled(false);

            Map<String,String> params = new HashMap<>();
            params.put("username", email);
            params.put("school", this.school.short_name);
            // The request is always sent as a parent request for the selected school.
            params.put("is_parent", "1");
            api.request("get_login_token", params);
        }
    }

    void clearFields() {
        // Runs on the calling thread, so both fields are empty on return.
        new Runnable() {
            @Override
            public void run() {
                usernameInputEditText.setText("");
                passwordInputEditText.setText("");
            }
        }.run();
    }
    /**
     * Works as in LoginActivity, except that the new User reports back to this activity's
     * didReceiveLoginResponse.
     */
    public void loadWebView(View view) {
        Intent intent = new Intent(getApplicationContext(), LoginHelpActivity.class);
        LoginHelpActivity.school = school;
        LoginHelpActivity.helpRequested = (view.getId() == R.id.loginHelpWebView);
        if(!LoginHelpActivity.helpRequested){
            EpraiseApp.user = new User(getApplicationContext(), this);
        }
        startActivity(intent);
    }

}
