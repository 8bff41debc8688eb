/*
 * Shows a school's sign-in screen and sends the user to a username/password login, an SSO flow in
 * LoginHelpActivity, or the parent code request screen. onCreate reads the School extra in
 * setupView, then updateView sets the SSO labels and icons and rebuilds the segment control, and
 * reloadData shows the fields for the active mode. All of these read the school field, so they
 * must run after it is set. Picking a segment updates activeContentType and reruns the image and
 * visibility logic. Login results come back through didReceiveLoginResponse, and EpraiseApp.user
 * holds the User that made the request.
 */
package com.zenmevel.epraise;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.zenmevel.epraise.model.LoginResponseInterface;
import com.zenmevel.epraise.model.School;
import com.zenmevel.epraise.model.User;

public class LoginActivity extends AppCompatActivity implements LoginResponseInterface {

    /**
     * Handed to User as its callback target from inside anonymous listeners, where this would
     * refer to the listener rather than the activity.
     */
    private final LoginResponseInterface delegate = this;
    private School school;
    /**
     * Starts in student mode, matching the Students option that updateSegments checks; reloadData
     * picks hints and visible sections from it.
     */
    private ContentType activeContentType = ContentType.studentLogin;
    private RadioGroup segmentControl;
    private RadioButton segmentOptionStudents;
    private RadioButton segmentOptionParents;
    private LinearLayout alternativeLoginLinearLayout;
    private LinearLayout ssoButtonLinearLayout1;
    private LinearLayout ssoButtonLinearLayout2;
    private LinearLayout registerButtonLinearLayout;
    private TextView loginRegisterLink, linkPipe;
    private EditText usernameInputEditText;
    private EditText passwordInputEditText;
    private Button loginButton;
    private Button loginSSOButton1, loginSSOButton2;
    private Button registerButton;
    private ImageView ssoImageView1, ssoImageView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass call comes first, so AppCompatActivity's own onCreate work is done before
        // the view is built.
        super.onCreate(savedInstanceState);
        Log.i("DEBUG", "LoginActivity:onCreate");
        setupView();
        // Without a school, setupView has finished the activity and built no view.
        if (!isFinishing()) {
            updateView();
            reloadData();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i("DEBUG", "LoginActivity:onDestroy");
        super.onDestroy();
    }

    /**
     * Reads the school, binds views and sets the initial visibility of the second SSO button. If
     * the school extra is missing, the activity is finished and no view is built.
     */
    void setupView() {
        Intent intent = getIntent();
        //If we did not get a school, end the activity.
        if (intent.hasExtra("school")) {
            this.school = (School) intent.getSerializableExtra("school");
        }else{
            Toast.makeText(getBaseContext(), "Could not find school", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.login_view);
        segmentControl = findViewById(R.id.loginSegmentControl);
        segmentOptionStudents = findViewById(R.id.loginStaffStudentSegmentOption);
        segmentOptionParents = findViewById(R.id.loginParentSegmentOption);
        alternativeLoginLinearLayout = findViewById(R.id.alternativeLoginOptionLinearLayout);
        ssoButtonLinearLayout1 = findViewById(R.id.ssoLoginButtonLinearLayout1);
        ssoButtonLinearLayout2 = findViewById(R.id.ssoLoginButtonLinearLayout2);
        registerButtonLinearLayout = findViewById(R.id.registerButtonLinearLayout);
        loginRegisterLink = findViewById(R.id.loginRegisterLink);
        linkPipe = findViewById(R.id.linkPipe);
        usernameInputEditText = findViewById(R.id.usernameInputEditText);
        passwordInputEditText = findViewById(R.id.passwordInputEditText);
        // The field keeps the default typeface and is masked by PasswordTransformationMethod,
        // which shows each typed character as a dot.
        passwordInputEditText.setTypeface(Typeface.DEFAULT);
        passwordInputEditText.setTransformationMethod(new PasswordTransformationMethod());
        loginButton = findViewById(R.id.loginButton);
        loginSSOButton1 = findViewById(R.id.loginSSOButton1);
        loginSSOButton2 = findViewById(R.id.loginSSOButton2);
        registerButton = findViewById(R.id.registerButton);
        ssoImageView1 = findViewById(R.id.ssoImageView1);
        ssoImageView2 = findViewById(R.id.ssoImageView2);
        setTitle(school.full_name);
        setOnclickListeners();
        // The second SSO button is kept only when students and teachers sign in through two
        // different providers: student option non-empty, student logins enabled, teacher option
        // non-empty and the two differing. For example, student GOOGLE with teacher MICROSOFT
        // shows it, while GOOGLE for both hides it.
        if(school.student_sso_option.equals("") || !school.enable_student_logins || school.teacher_sso_option.equals("") || school.student_sso_option.equals(school.teacher_sso_option)){
            ssoButtonLinearLayout2.setVisibility(View.GONE);
        }else{
            ssoButtonLinearLayout2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the SSO button labels and icons, then rebuilds the segment control from the
     * school's settings.
     */
    void updateView() {
        setSSOImage();
        updateSegments();
    }

    @Override
    public void didReceiveLoginResponse(boolean success, String message) {
        // A failed login relaunches LoginActivity for the same school and finishes this one, so
        // the screen starts over in student mode with empty fields; the User that failed is then
        // logged out and cleared from EpraiseApp.
        if(!success){
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("school", school);
            startActivity(intent);
            finish();
            if (EpraiseApp.user != null) {
                EpraiseApp.user.logout();
                EpraiseApp.user = null;
            }

        }else {
            //Launch main activity if login was successful.
            Intent intent = new Intent(this, MainActivity.class);
            // This activity is not finished here, so it stays below MainActivity; only the typed
            // credentials are wiped.
            startActivity(intent);
            //destroy username and password
            clearFields();
        }
    }

    // Reload visibility and hints based on selected segment.
    void reloadData() {
        // Every optional section is hidden first, so each mode only switches on what it needs and
        // nothing from the other mode stays visible.
        alternativeLoginLinearLayout.setVisibility(View.GONE);
        ssoButtonLinearLayout1.setVisibility(View.GONE);
        registerButtonLinearLayout.setVisibility(View.GONE);
        loginRegisterLink.setVisibility(View.GONE);
        linkPipe.setVisibility(View.GONE);
        if (activeContentType == ContentType.parentLogin) {
            //PARENT MODE
            usernameInputEditText.setHint("Email");
            alternativeLoginLinearLayout.setVisibility(View.VISIBLE);
            // These four parent SSO providers get the SSO button together with the register link;
            // any other value, including an empty one, shows the register button instead.
            if(school.parent_sso_option.equals("WONDE") || school.parent_sso_option.equals("FIREFLY") || school.parent_sso_option.equals("VERACROSS") || school.parent_sso_option.equals("MYLOGIN") ){
                ssoButtonLinearLayout1.setVisibility(View.VISIBLE);
                loginRegisterLink.setVisibility(View.VISIBLE);
                linkPipe.setVisibility(View.VISIBLE);
            }else{
                registerButtonLinearLayout.setVisibility(View.VISIBLE);
            }
        } else if (activeContentType == ContentType.studentLogin) {
            //STUDENT MODE
            usernameInputEditText.setHint("Username");
            // && binds tighter than ||, so the SSO area shows when students have an SSO option
            // with student logins enabled, or when teachers have any SSO option. For example,
            // student GOOGLE with student logins disabled and an empty teacher option shows
            // nothing extra.
            if(!school.student_sso_option.equals("") && school.enable_student_logins || !school.teacher_sso_option.equals("")){
                alternativeLoginLinearLayout.setVisibility(View.VISIBLE);
                ssoButtonLinearLayout1.setVisibility(View.VISIBLE);
            }
        }
    }

    // Setup segmentcontrol values
    void updateSegments() {
        // Removing the options before adding them back lets this run more than once without
        // duplicate buttons; the listener is cleared first so checking Students during the rebuild
        // does not run the change handler.
        segmentControl.removeAllViews();
        segmentControl.setOnCheckedChangeListener(null);
        segmentControl.setVisibility(View.GONE);
        segmentOptionStudents.setText("Students and staff");
        segmentOptionStudents.setChecked(true);
        segmentControl.addView(segmentOptionStudents);
        // Parents is added only when the school allows parent logins; otherwise the group has one
        // child and stays hidden below.
        if (school.enable_parental_logins) {
            segmentOptionParents.setText("Parents");
            segmentControl.addView(segmentOptionParents);
        }
        segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Parents never see the second SSO button; switching back shows it again under the
                // same rule that setupView applies.
                if(segmentOptionParents.isChecked()){
                    ssoButtonLinearLayout2.setVisibility(View.GONE);
                }else{
                    if(!school.student_sso_option.equals("") && school.enable_student_logins && !school.teacher_sso_option.equals("") && !school.student_sso_option.equals(school.teacher_sso_option)){
                        ssoButtonLinearLayout2.setVisibility(View.VISIBLE);
                    }
                }
                setSSOImage();
                // setContentType must run before reloadData, which reads activeContentType to
                // choose hints and sections.
                setContentType();
                reloadData();
            }
        });
        if (segmentControl.getChildCount() > 1) {
            //Only show segment control if more than one option.
            segmentControl.setVisibility(View.VISIBLE);
        }else{
            segmentControl.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity; the school picker is then started with
        // FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing picker in the task.
        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext(), SchoolSelectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    void clearFields() {
        // The Runnable is run directly on the calling thread, so both fields are empty when
        // clearFields returns.
        Runnable clear = new Runnable() {
            @Override
            public void run() {
                usernameInputEditText.setText("");
                passwordInputEditText.setText("");
            }
        };
        clear.run();
    }

    void setSSOImage(){
        // When the school reports SSO as disabled, button labels and icons are left as the layout
        // defines them.
        if(!school.isSsoEnabled()){
            return;
        }
        String ssoOption1;
        String ssoOption2;
        if(segmentOptionParents.isChecked()){
            ssoOption1 = school.parent_sso_option;
            loginSSOButton1.setText(school.getSsoLoginButtonLabel( ssoOption1, true));

        }else if(!school.student_sso_option.equals("") && school.enable_student_logins && (school.student_sso_option.equals(school.teacher_sso_option)  || !school.student_sso_option.equals(school.teacher_sso_option) || school.teacher_sso_option.equals(""))){
            ssoOption1 = school.student_sso_option;
            loginSSOButton1.setText(school.getSsoLoginButtonLabel( ssoOption1, false));

        }else{
            ssoOption1 = school.teacher_sso_option;
            loginSSOButton1.setText(school.getSsoLoginButtonLabel( ssoOption1, false));
        }
        // ssoOption2 is set under the same rule that shows the second button, so an empty value
        // later skips its icon.
        if(!school.student_sso_option.equals("") && school.enable_student_logins && !school.teacher_sso_option.equals("") && !school.student_sso_option.equals(school.teacher_sso_option)){
            ssoOption2 = school.teacher_sso_option;
            loginSSOButton2.setText(school.getSsoLoginButtonLabel( ssoOption2, false));
        }else{
            ssoOption2 = "";
        }
        // Maps provider names to icons; any value not listed, including an empty option, gets the
        // Veracross icon, so this starting value is overwritten in every case.
        int icon_id = R.drawable.sso_firefly;
        if(ssoOption1.equals("GOOGLE")){
            icon_id = R.drawable.sso_google;
        }else if(ssoOption1.equals("MICROSOFT")){
            icon_id = R.drawable.sso_office365;
        }else if(ssoOption1.equals("WONDE")){
            icon_id = R.drawable.sso_wonde;
        }else if(ssoOption1.equals("FIREFLY")){
            icon_id = R.drawable.sso_firefly;
        }else if(ssoOption1.equals("MYLOGIN")){
            icon_id = R.drawable.sso_mylogin;
        }else{//VERACROSS
            icon_id = R.drawable.sso_veracross;
        }
        // With no transformation, the label shows exactly as getSsoLoginButtonLabel returns it
        // instead of with any case change the button style applies.
        loginSSOButton1.setTransformationMethod(null);
        ssoImageView1.setImageResource(icon_id);
        // A high translation Z draws the icon above sibling views such as the button it sits on.
        ViewCompat.setTranslationZ(ssoImageView1, 100);
        if(!ssoOption2.equals("")){
            if(ssoOption2.equals("GOOGLE")){
                icon_id = R.drawable.sso_google;
            }else if(ssoOption2.equals("MICROSOFT")){
                icon_id = R.drawable.sso_office365;
            }else if(ssoOption2.equals("WONDE")){
                icon_id = R.drawable.sso_wonde;
            }else if(ssoOption2.equals("FIREFLY")){
                icon_id = R.drawable.sso_firefly;
            }else if(ssoOption2.equals("MYLOGIN")){
                icon_id = R.drawable.sso_mylogin;
            }else{
                icon_id = R.drawable.sso_veracross;
            }
            loginSSOButton2.setTransformationMethod(null);
            ssoImageView2.setImageResource(icon_id);
            ViewCompat.setTranslationZ(ssoImageView2, 100);
        }
    }

    void setContentType(){
        if (segmentOptionParents.isChecked()) {
            activeContentType = ContentType.parentLogin;
        } else {
            activeContentType = ContentType.studentLogin;
        }
    }

    void setOnclickListeners(){
        //Call login function
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button is disabled for 2000 ms so repeated taps do not start several logins
                // at once; the Handler posts the re-enable to this thread's looper.
                loginButton.setEnabled(false);
                // Disable button for short period
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        loginButton.setEnabled(true);
                    }
                }, 2000);
                String username = usernameInputEditText.getText().toString();
                String password = passwordInputEditText.getText().toString();
                //Create new user and attempt login
                boolean parent = segmentOptionParents.isChecked();
                // Each attempt replaces EpraiseApp.user with a new User that reports back through
                // delegate to didReceiveLoginResponse.
                EpraiseApp.user = new User(getApplicationContext(), delegate);
                EpraiseApp.user.login(school.short_name, username, password, parent);
            }
        });
        if(school.enable_parental_logins){
            segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    reloadData();
                }
            });
            //Call register for parents login page
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The register button and the register link both open the code request screen
                    // with the school and whatever is typed in the username field, which that
                    // screen uses to prefill its email.
                    Intent intent = new Intent(view.getContext(), LoginCodeRequestActivity.class);
                    intent.putExtra("school", school);
                    intent.putExtra("email", usernameInputEditText.getText().toString());
                    startActivity(intent);
                }
            });
            //Call register for parents login page
            loginRegisterLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), LoginCodeRequestActivity.class);
                    intent.putExtra("school", school);
                    intent.putExtra("email", usernameInputEditText.getText().toString());
                    startActivity(intent);
                }
            });
        }
        //SSO Login button 1
        loginSSOButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // user_type and sso_method are static fields on LoginHelpActivity, set before
                // loadWebView starts it; user_type stays student_or_teacher unless the Parents
                // option is checked. The method choice follows the same order as the button 1
                // label in setSSOImage.
                LoginHelpActivity.user_type = "student_or_teacher";
                if (segmentOptionParents.isChecked()) {
                    LoginHelpActivity.sso_method = school.parent_sso_option;
                    LoginHelpActivity.user_type = "parent";
                } else if (!school.student_sso_option.isEmpty() && school.enable_student_logins) {
                    LoginHelpActivity.sso_method = school.student_sso_option;
                } else {
                    LoginHelpActivity.sso_method = school.teacher_sso_option;
                }
                loadWebView(view);
            }
        });
        //SSO Login button 2
        loginSSOButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginHelpActivity.user_type = "student_or_teacher";
                // This button uses the teacher option on every tap; it is only shown when teachers
                // use a provider different from students.
                LoginHelpActivity.sso_method = school.teacher_sso_option;
                loadWebView(view);
            }
        });
    }


    /**
     * Passes the school and the help flag to LoginHelpActivity through static fields.
     * helpRequested is true only when the tapped view has the loginHelpWebView id; for any other
     * view, such as the SSO buttons, a new User that reports to this activity is stored in
     * EpraiseApp.user before the screen opens.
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


    /**
     * studentLogin covers students and staff; parentLogin is chosen by the Parents segment.
     */
    private enum ContentType {studentLogin, parentLogin}
}
