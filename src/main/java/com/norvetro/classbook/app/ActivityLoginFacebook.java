/*
 * Obtains a Facebook access token, either the current unexpired one or one from a new
 * read-permission login, saves it as "facebook_token", broadcasts "access_fb" on the app action
 * and closes. When the intent asks for logout and a session is valid, the session is ended first
 * and a new login starts. Login results come back through onActivityResult to the callback
 * manager, whose callback is registered at the end of onCreate. enableContext, cleared in
 * onDestroy, stops a late result from saving or broadcasting.
 */
package com.norvetro.classbook.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.norvetro.classbook.app.util.CommonDefine;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class ActivityLoginFacebook extends FragmentActivity implements CommonDefine {

    private static final String TAG = "LoginFacebookActivity";
    private SharedPreferences _preferences;
	private CallbackManager callbackManager;
	/**
	 * Cleared in onDestroy; submitLogin does nothing once it is false.
	 */
	private boolean enableContext = true;
	private Context context;
	/**
	 * Set from the "logout" extra; it forces a new login and suppresses the cancel toast.
	 */
	private boolean isLogout = false;
	
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.t_activity_facebook);
        
        // Initialised before AccessToken and LoginManager are used below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        
        context = this;
        _preferences = getSharedPreferences(getString(R.string.app_name), 0);

        // Display the key hash
        try {
            // Logs a Base64 SHA digest of each signing certificate; a missing package or algorithm
            // is only printed and login continues.
            PackageInfo info = getPackageManager().getPackageInfo("com.norvetro.classbook.app", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", "tiench key: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        
        callbackManager = CallbackManager.Factory.create();
        
        Bundle b = getIntent().getExtras();
        if (b != null && b.getString("action").equals("logout")){
        	isLogout = true;
        }
        
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired token counts as logged out and leads to a new login.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn){
        	if (isLogout){
        		 FacebookSdk.clearLoggingBehaviors();
        		 LoginManager.getInstance().logOut();
        		 LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
        	} else {
        		// A valid session with no logout request submits at once and closes without
        		// showing any login UI.
        		submitLogin(accessToken.getToken());
        	}
        } else {
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
        }
        
    	// The SDK delivers results through onActivityResult after onCreate returns, so registering
    	// the callback after starting the login still catches them.
    	LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
    	    @Override
    	    public void onSuccess(LoginResult loginResult) {
    	    	Log.i("uydd:", "getToken");
    	        submitLogin(loginResult.getAccessToken().getToken());
    	    }

    	    @Override
    	    public void onCancel() {
    	    	// During logout a cancel closes the screen without a message.
    	    	if (!isLogout)
    	    		Toast.makeText(context, "Kết nối Facebook thất bại", Toast.LENGTH_LONG).show();
    	    	finish();
    	    }

    	    @Override
    	    public void onError(FacebookException exception) {
    	    	Toast.makeText(context, "Login fail", Toast.LENGTH_LONG).show();
    	    	Log.i("uydd:", "Login fail: " + exception.getMessage());
    	    	finish();
    	    }
    	});
    }

    
    private void submitLogin(String token){
    	Log.d("FacebookSampleActivity", "Facebook session opened");
        // Guards against a result that arrives after onDestroy.
        if (enableContext) {
        	_preferences.edit().putString("facebook_token", token).commit();
        	Intent intent = new Intent();
            intent.setAction("com.norvetro.classbook.app");
            intent.putExtra("action", "access_fb");
            sendBroadcast(intent);
            finish();
        }
    }
    

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the login screen's result to the callback manager, which invokes the registered
		// callback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy () {
		super.onDestroy();
		enableContext = false;
		
	}
	
}
