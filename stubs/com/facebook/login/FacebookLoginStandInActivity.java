/*
 * Stand-in for the Facebook login screen of the Facebook Android SDK (not rebuilt): a plain screen,
 * built in code, where an e-mail and a name are typed. "Log in" returns RESULT_OK with an access
 * token "fb:" + Base64url(email:name) (format in com.facebook.AccessToken) valid for 60 days;
 * "Cancel" or Back returns RESULT_CANCELED. Manifest entry:
 * <activity android:name="com.facebook.login.FacebookLoginStandInActivity" />
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class FacebookLoginStandInActivity extends Activity {
	static final String EXTRA_PERMISSIONS = "permissions";
	static final String EXTRA_ACCESS_TOKEN = "access_token";
	static final String EXTRA_EXPIRES = "expires";
	private static final long VALIDITY_MS = 60L * 24 * 60 * 60 * 1000;

	private EditText etEmail;
	private EditText etName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Facebook");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);

		TextView title = new TextView(this);
		title.setText("Log in with Facebook");
		title.setTextSize(20);
		layout.addView(title);

		ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
		if (permissions != null && !permissions.isEmpty()) {
			TextView tvPermissions = new TextView(this);
			tvPermissions.setText("Asked for: " + android.text.TextUtils.join(", ", permissions));
			layout.addView(tvPermissions);
		}

		etEmail = new EditText(this);
		etEmail.setHint("E-mail");
		etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		layout.addView(etEmail);

		etName = new EditText(this);
		etName.setHint("Name");
		etName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		layout.addView(etName);

		Button btnLogin = new Button(this);
		btnLogin.setText("Log in");
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logIn();
			}
		});
		layout.addView(btnLogin);

		Button btnCancel = new Button(this);
		btnCancel.setText("Cancel");
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		layout.addView(btnCancel);
		setContentView(layout);
	}

	/**
	 * The SDK logs in through Facebook's app or web page and gets its token from Facebook. Here
	 * the token is built on the device from the typed e-mail and name.
	 */
	private void logIn() {
		String email = etEmail.getText().toString().trim();
		if (email.indexOf('@') < 1 || email.indexOf(':') >= 0 || email.indexOf(' ') >= 0) {
			etEmail.setError("Enter a valid e-mail");
			return;
		}
		String name = etName.getText().toString().trim().replaceAll("\\s+", " ");
		if (name.length() == 0) {
			name = email.substring(0, email.indexOf('@'));
		}
		byte[] payload = (email + ":" + name).getBytes(StandardCharsets.UTF_8);
		String token = "fb:" + Base64.encodeToString(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		setResult(RESULT_OK, new Intent()
				.putExtra(EXTRA_ACCESS_TOKEN, token)
				.putExtra(EXTRA_EXPIRES, System.currentTimeMillis() + VALIDITY_MS));
		finish();
	}
}
