/*
 * Activity that either shows a static login help page or runs a single sign-on login inside a
 * WebView, chosen by static fields the caller sets before starting it. For sign-on, setupView asks
 * the API for an auth URL, didReceiveAPIResponse passes it to loadSSOView, and the WebView follows
 * the provider's pages. When the WebView reaches the API result page, a script reads the JSON from
 * its pre block, and the code in this file passes the parsed code and school to the app's user
 * login. Back navigation logs out and clears the shared user.
 */
package com.zenmevel.epraise;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenmevel.epraise.model.APIController;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.School;
import com.zenmevel.epraise.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHelpActivity extends AppCompatActivity implements APIResponseInterface {

	private WebView webView;
	/**
	 * Static state shared with the launching screen; it must be set before the activity starts,
	 * and a null school makes setupView show a toast and finish at once.
	 */
	public static School school;
	public static String sso_method;
	public static String user_type = "";

	/**
	 * True shows the help page; false starts the sign-on flow with sso_method.
	 */
	public static boolean helpRequested = false;

	/**
	 * Created in onCreate before setupView runs, because get_sso_auth_url uses it straight away.
	 */
	APIController api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = new APIController(this);
		setupView();
	}

	void setupView(){
		if (school == null){
			Toast.makeText(getBaseContext(), "Please select a school", Toast.LENGTH_LONG).show();
			finish();
		} else {
			setContentView(R.layout.login_help_view);
			webView = findViewById(R.id.loginHelpWebView);
			if (helpRequested){
				setTitle("Login help");
				loadHelpView();
			} else {
				setTitle("Log in with " + school.getSsoLoginMethodAlias(sso_method));
				get_sso_auth_url(sso_method, school.short_name);
			}
		}
	}


	/**
	 * Builds three audience sections and a fixed closing section. Students get one of three texts:
	 * a sign-on button hint, username and password, or logins disabled. Staff and parents each get
	 * one of two. An empty sso option string means username and password login.
	 */
	void loadHelpView(){
		String html = "";

		if (school.enable_student_logins){
			if (!school.student_sso_option.equals("")){

				html += "<h2>Students</h2>"
						+ "<p>Please login to the app by clicking the " + school.getSsoLoginMethodAlias(school.student_sso_option) + " button. Note that if this is your first time logging in, you may need to visit our website first to set up your account.</p>";
			} else {
				html += "<h2>Students</h2>"
						+ "<p>To log in, you will need to use the username and password that your school has provided. If you haven't got yours yet, please ask a teacher for help.</p>";
			}
		} else {
			html += "<h2>Students</h2>"
					+ "<p>Student logins are not currently enabled at this school.</p>";
		}

		html += "<h2>Staff</h2>";
		if (!school.teacher_sso_option.equals("")){
			html += "<p>Please login to the app by clicking the " + school.getSsoLoginMethodAlias(school.teacher_sso_option) + " button. Note that if this is your first time logging in, you may need to visit our website first to set up your account.</p>";
		} else {
			html += "<p>To log in, you will need a username and password that your epraise administrator will provide. If this isn't working, please ask them for help.</p>";
		}

		html += "<h2>Parents</h2>";
		if(school.enable_parental_logins){
			html += "<p>You will need to have set up a password before you are able to use the app. You can do this by registering on our website, provided the school has your details.</p>";
		} else {
			html += "<p>Parental logins are not currently enabled at this school.</p>";
		}


		html += "<h2>Bugs and feature requests</h2>"
				+ "<p>If you spot anything that doesn't work as it should, or you have a great idea on how to make epraise even better, please email support@helpdesk.example and we'll get back to you as soon as possible. Please note that epraise staff cannot reset passwords.</p>";

		// Inline stylesheet wrapped around the body; the null base URL in loadDataWithBaseURL
		// leaves no base for relative links or resources.
		String html_open = "<html><head>"
				+ "<style>"
					+"body { background:#f4faff; font-family:\"Helvetica Neue\"; font-weight:300; " +
				" padding:40px 30px; text-align:center; color:#333; font-size:22px; line-height:36px;} " +
        	"h1 { font-size:36px; font-weight:200; color:#16b;} h2 { font-size:32px; font-weight:200; color:#16b;} "
				+ "</style>"
				+"</head><body>";
		String html_close = "</body></html>";

		String output = html_open + html + html_close;
		webView.loadDataWithBaseURL(null, output, "text/html", "utf-8", null);
	}

	void loadSSOView(String url){
		// The user agent is set even when the URL is empty and the screen is about to close.
		webView.getSettings().setUserAgentString("Epraise Android " + android.os.Build.VERSION.SDK_INT + " " + Build.ID);
		if (!url.equals("")){
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(url);
			// The client is attached after loadUrl is called, and page-finished callbacks from
			// then on reach it.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {

					// The SSO flow ends on the API page, which shows the login result as JSON in a <pre> block
					if (url.startsWith("https://api.service.example/api_sdk.php")){
						// Hidden so the raw JSON result page is never shown while it is read.
						webView.setVisibility(View.INVISIBLE);
						// evaluateJavascript hands back the innerHTML as a JSON string literal
						// with escaped quotes, which is why convertToJson runs before parsing.
						webView.evaluateJavascript("document.body.getElementsByTagName('pre')[0].innerHTML", new ValueCallback<String>(){
							@Override
							public void onReceiveValue(String s) {
								String json_string = convertToJson(s);
								try {
									JSONObject j_res = new JSONObject(json_string);
									JSONObject j_data = j_res.getJSONObject("data");
									String code, school;
									// For FIREFLY the secret is under ffauth_secret and the school
									// comes from the selected school; other methods take both code
									// and school from the response data.
									if (sso_method.equals("FIREFLY")) {
										code = j_data.getString("ffauth_secret");
										school = LoginHelpActivity.school.short_name;
									} else {
										code = j_data.getString("code");
										school = j_data.getString("school");
									}
									EpraiseApp.user.login_sso(sso_method, code, school, user_type);
								} catch (Throwable t) {
									t.printStackTrace();
									Toast.makeText(getApplicationContext(), "Error reading login information", Toast.LENGTH_LONG).show();
									finish();
								}
							}
						});
						// Disables JavaScript once the read has been queued, so later pages run no
						// scripts.
						webView.getSettings().setJavaScriptEnabled(false);
					}


				}
			});

		} else {
			Toast.makeText(getApplicationContext(), "Invalid login url", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	public void get_sso_auth_url(String sso_method, String school){
		Map<String, String> data = new HashMap<>();
		data.put("method", sso_method);
		data.put("school", school);
		// The request id matches the branch checked in didReceiveAPIResponse.
		api.request("get_sso_auth_url", data);

		// Crash reports are tagged with the school and the time of the last auth URL request.
		FirebaseCrashlytics.getInstance().setCustomKey("school", school);
		FirebaseCrashlytics.getInstance().setCustomKey("User:lastGetSsoAuthUrlRequest", Util.getCurrentTimestamp());
	}

	@Override
	public void didReceiveAPIResponse(String request_id, APIResponse res) {
		// A failed status shows the server's message and closes the screen.
		if (!res.status) {
			Toast.makeText(getApplicationContext(), res.message, Toast.LENGTH_LONG).show();
			finish();
		} else {
			try {
				// Stays empty for any other request id, so loadSSOView then reports an invalid
				// login URL and finishes.
				String url = "";
				if (request_id.equals("get_sso_auth_url")) {
					url = res.json.getString("data");
				}

				if (url != null){
					loadSSOView(url);

				} else {
					Toast.makeText(getApplicationContext(), "Invalid login url", Toast.LENGTH_LONG).show();
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	@Override public void onBackPressed() {
		super.onBackPressed();
		// Ends any partly started session and clears the shared user, so the next login starts
		// from nothing.
		if (EpraiseApp.user != null) {
			EpraiseApp.user.logout();
			EpraiseApp.user = null;
		}
		finish();
	}

	// Strips the surrounding quotes and escape backslashes from the JavaScript result
	private String convertToJson(String str) {
		str = str.trim();
		// Drops the first and last characters and every backslash, for example "{\"data\":{}}"
		// with its outer quotes becomes {"data":{}}.
		str = str.substring(1, str.length() - 1).replace("\\", "");
		return str;
	}

}
