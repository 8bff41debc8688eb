/*
 * Lets a logged-in user set a new password. setupView warns students and staff whose school has a
 * single sign-on option that this password is separate from that login. The button checks that
 * both fields match on the device, then sends both values with the user's token. A successful
 * change_password response closes the screen.
 */
package com.zenmevel.epraise;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Allows the user to change their password.
 *
 * Always displays the following screen elements:
 *  - Change password button
 *  - New password
 *  - New password (confirmation)
 *
 */
public class ChangePasswordActivity extends LoggedInActivity {

    private Button changePasswordButton;

    private EditText passwordEditText;
    private EditText passwordConfirmEditText;

    @Override
    public void setupView() {
        setContentView(R.layout.change_password_view);
        changePasswordButton = findViewById(R.id.changePasswordButton);
        passwordEditText = findViewById(R.id.passwordEditText);
        passwordConfirmEditText = findViewById(R.id.passwordConfirmEditText);
        setTitle("Change password");

        // Parents get no warning; students are checked against the student option, every other
        // user type against the teacher option, and an empty option means no sign-on alias to
        // mention.
        if (!EpraiseApp.user.type.equals("parent")){
            String loginOption;
            if (EpraiseApp.user.type.equals("student")) {
                loginOption = EpraiseApp.user.school.student_sso_option;
            } else {
                loginOption = EpraiseApp.user.school.teacher_sso_option;
            }

            if (!loginOption.equals("")){
                Util.showAlertDialog("Please note that changing your epraise password does " +
                        "not change your "+EpraiseApp.user.school.getSsoLoginMethodAlias(loginOption)+" login password.","",this);
            }
        }

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A mismatch only shows a toast; nothing is sent and the fields stay as typed.
                if (!passwordEditText.getText().toString().equals(passwordConfirmEditText.getText().toString())){
                    Toast.makeText(getBaseContext(),"The passwords you entered do not match",Toast.LENGTH_LONG).show();
                } else {
                    Map<String,String> params = new HashMap<>();
                    params.put("password",passwordEditText.getText().toString());
                    params.put("password_confirm",passwordConfirmEditText.getText().toString());

                    // Both fields are sent, so the server receives the confirmation as well as the
                    // password.
                    api.request("change_password",params,EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                }
            }
        });

        super.setupView();
    }

    @Override
    public void didReceiveAPIResponse(String command, APIResponse response) {
        // On failure the screen stays open for another try; every response is still passed to the
        // superclass.
        if (response.status) {
            if (command.equals("change_password")) {
                this.finish();
            }
        }

        super.didReceiveAPIResponse(command,response);
    }
}
