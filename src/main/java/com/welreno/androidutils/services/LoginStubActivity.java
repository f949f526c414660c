package com.welreno.androidutils.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;

/**
 * Invisible activity that LoginManager.launchStubActivity starts: it opens the sign-in screen for
 * LoginManager's client, hands the screen's result to LoginManager and finishes.
 */
public class LoginStubActivity extends Activity {
	private static final int RC_SIGN_IN = 9001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a request from LoginManager opens the sign-in screen.
		if (getIntent().getBooleanExtra("fromClientRequest", false)) {
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(LoginManager.getApiClient());
			startActivityForResult(signInIntent, RC_SIGN_IN);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RC_SIGN_IN) {
			LoginManager.handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
			finish();
		}
	}
}
