package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' sign-in calls (sign-in is a service that is not rebuilt
 * here). The sign-in screen is whatever activity answers ACTION_SIGN_IN; its result intent carries
 * the picked account as EXTRA_ACCOUNT, or a failure code as EXTRA_STATUS_CODE. The account signed
 * in last is kept for silent sign-in until signOut or revokeAccess.
 */
public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_STATUS_CODE = "statusCode";

    private static GoogleSignInAccount signedInAccount;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    // No result intent, or one without an account or status, means the screen was canceled.
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
        if (account != null) {
            signedInAccount = account;
            return new GoogleSignInResult(account, new Status(CommonStatusCodes.SUCCESS, "Signed in"));
        }
        int code = data == null ? CommonStatusCodes.CANCELED : data.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.CANCELED);
        return new GoogleSignInResult(null, new Status(code, "Sign-in failed (status " + code + ")"));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        if (signedInAccount != null) {
            return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(signedInAccount, new Status(CommonStatusCodes.SUCCESS, "Signed in")));
        }
        return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign-in required")));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedInAccount = null;
        return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS, "Signed out"));
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        signedInAccount = null;
        return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS, "Access revoked"));
    }
}
