/*
 * Shows the settings screen: the app version with a short prefix of the stored notification token,
 * a change-password button, a logout button behind a confirmation, and a link opened outside the
 * app. setupView inflates the layout, looks up the views and attaches every listener before it
 * calls the parent setup. updateData refreshes the version text each time data is updated. Logging
 * out clears the shared EpraiseApp.user and then returns to LoadingActivity.
 */
package com.zenmevel.epraise;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenmevel.epraise.util.Util;

public class SettingsActivity extends LoggedInActivity {

    private TextView appVersionTextView;
    private Button logoutButton;
    private Button changePasswordButton;
    private TextView eulaLink;
    private AlertDialog.Builder confirmDialog;

    @Override
    public void setupView() {
        setContentView(R.layout.settings_view);

        appVersionTextView = findViewById(R.id.settingsAppVersionTextView);
        logoutButton = findViewById(R.id.settingsLogoutButton);
        changePasswordButton = findViewById(R.id.settingsChangePasswordButton);
        eulaLink = findViewById(R.id.settingsLinks);
        // One builder serves the whole screen; each logout tap sets its message and buttons again
        // and creates a fresh dialog from it.
        confirmDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        this.setTitle( "Settings" );

        // Students at schools that disable student password changes do not see the button; this
        // reads EpraiseApp.user and its school, so both must be set before setupView runs.
        if (EpraiseApp.user.type.equals("student") && EpraiseApp.user.school.disable_student_password_change) {
            changePasswordButton.setVisibility( View.GONE );
        }

        changePasswordButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( view.getContext(), ChangePasswordActivity.class );
                startActivity( intent );
            }
        } );

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                confirmDialog.setMessage("Are you sure you want to logout?");

                confirmDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The null check lets a session that has already ended skip the logout
                        // call and still navigate away.
                        if (EpraiseApp.user != null) {
                            EpraiseApp.user.logout();
                            EpraiseApp.user = null;
                        }

                        Intent intent = new Intent( view.getContext(), LoadingActivity.class );
                        // With CLEAR_TOP, if LoadingActivity is already in the back stack, the
                        // activities above it, this one included, are finished, so Back cannot
                        // return to the logged-in screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity( intent );
                    }
                });

                confirmDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                confirmDialog.create().show();
            }
        });

        eulaLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW hands the URL to whatever app handles web links; startActivity
                // throws ActivityNotFoundException if no such app exists.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://trust.app-vendor.example/resources?s=RESOURCE_ID_PLACEHOLDER&name=mobile-application-end-user-license-agreement-eula"));
                startActivity(i);
            }
        });

        super.setupView();
    }

    @Override
    public void updateView() {
        super.updateView();
    }

    @Override
    public void updateData(boolean refresh){

        reloadData();

        super.updateData(refresh);
    }

    void reloadData() {
        SharedPreferences prefs =
                getApplicationContext()
                        .getSharedPreferences("com.zenmevel.epraise",
                                Context.MODE_PRIVATE);

        String deviceToken;

        // Only tokens longer than six characters are shown, cut to their first six: a stored token
        // "abcdefgh" gives "abcdef", while an empty or six-character token adds nothing after the
        // version.
        if ( prefs.getString("device_notification_token", "").length() > 6)
            deviceToken = prefs.getString("device_notification_token", "").substring(0, 6);
        else
            deviceToken = "";

        appVersionTextView.setText("App version " + Util.getVersionNumber( this ) + " " + deviceToken);
    }
}
