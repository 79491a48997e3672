/*
 * Stand-in for the Google sign-in screen of Google Play services (not rebuilt): a plain screen,
 * built in code, where an e-mail and a name are typed. "Sign in" returns RESULT_OK with the
 * account (read by GoogleSignIn.getSignedInAccountFromIntent) and keeps it as the last account
 * signed in; "Cancel" or Back returns RESULT_CANCELED. The id token is "gg:" + Base64url(email:name)
 * (see GoogleSignInAccount). Manifest entry:
 * <activity android:name="com.google.android.gms.auth.api.signin.SignInStandInActivity" />
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInStandInActivity extends Activity {
	static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
	static final String EXTRA_REQUEST_EMAIL = "request_email";

	private EditText etEmail;
	private EditText etName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Google");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);

		TextView title = new TextView(this);
		title.setText("Sign in with Google");
		title.setTextSize(20);
		layout.addView(title);

		etEmail = new EditText(this);
		etEmail.setHint("E-mail");
		etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		layout.addView(etEmail);

		etName = new EditText(this);
		etName.setHint("Name");
		etName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		layout.addView(etName);

		Button btnSignIn = new Button(this);
		btnSignIn.setText("Sign in");
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
		layout.addView(btnSignIn);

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

	private void signIn() {
		String email = etEmail.getText().toString().trim();
		if (email.indexOf('@') < 1 || email.indexOf(':') >= 0 || email.indexOf(' ') >= 0) {
			etEmail.setError("Enter a valid e-mail");
			return;
		}
		String name = etName.getText().toString().trim().replaceAll("\\s+", " ");
		if (name.length() == 0) {
			name = email.substring(0, email.indexOf('@'));
		}
		// The first word is the given name, the rest the family name.
		int space = name.indexOf(' ');
		String givenName = space < 0 ? name : name.substring(0, space);
		String familyName = space < 0 ? "" : name.substring(space + 1);
		boolean wantToken = getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID) != null;
		boolean wantEmail = getIntent().getBooleanExtra(EXTRA_REQUEST_EMAIL, false);
		GoogleSignInAccount account = new GoogleSignInAccount(wantEmail ? email : null, givenName, familyName,
				wantToken ? GoogleSignInAccount.makeIdToken(email, name) : null);
		account.save(this);
		setResult(RESULT_OK, account.toIntent());
		finish();
	}
}
