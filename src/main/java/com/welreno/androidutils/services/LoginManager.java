/*
 * Wraps Google sign-in in static state shared by every caller. setActivity must run first, because
 * the client, the dialog and the toasts use that activity. createApiClient then builds and
 * connects one GoogleApiClient, which reports through ConnectionHandler. Once connected,
 * doSilentLogin asks the sign-in API directly, while launchStubActivity opens LoginStubActivity
 * for the interactive flow; both store three result callbacks, and the handle*SignInResult methods
 * record the result and account and run one of them. Logout and revoke drop the client, so
 * createApiClient has to run again.
 */
package com.welreno.androidutils.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class LoginManager {
	private static final String TAG = "LoginManager";
	private static final int RC_STUB = 9002;
	
	// OAuth2 client
    static final String OAUTH2_CLIENT_ID = "YOUR_OAUTH2_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Built lazily on the first showProgressDialog and reused afterwards.
     */
    static ProgressDialog mProgressDialog;
    static GoogleApiClient mGoogleApiClient;
    static Activity mUnityActivity;
    static ConnectionHandler mConnectionHandler;
    
    // Result
	static GoogleSignInResult mLastLoginResult;
	/**
	 * Set from each successful result and cleared on logout or revoke; a failed login leaves the
	 * previous account in place.
	 */
	static GoogleSignInAccount mAccount;

	// results
	static Runnable mLoginSucceeded;
	/**
	 * Replaced by each doSilentLogin or launchStubActivity call, so only the latest request's
	 * callbacks run.
	 */
	static Runnable mLoginFailed;
	static Runnable mLoginNetworkError;
    
	/**
	 * Prints a line to standard output and returns the constant 42; touches no sign-in state.
	 */
	public static int test() {
		System.out.println("Hello World 2 from Unity!");
		return 42;
	}

    public static GoogleApiClient getApiClient() {
    	return mGoogleApiClient;
    }
    
    public static void setLoginResult(GoogleSignInResult result) {
    	mLastLoginResult = result;
    }

    public static void setGoogleAccount(GoogleSignInAccount account) {
    	mAccount = account;
    }
    
    /**
     * -1 means no result since the last request, logout or revoke; 1 means success; 0 means any
     * failure, network errors included.
     */
    public static int getLoginResultCode() {
        if (mLastLoginResult == null) {
            return -1;
        } else if (mLastLoginResult.isSuccess()) {
            return 1;
        } else {
            return 0;
        }
    }
    
    public static GoogleSignInAccount getGoogleAccount() {
    	return mAccount;
    }

	// Launches the login stub activity
    public static void launchStubActivity(Activity parentActivity, Runnable loginSucceeded, Runnable loginFailed, Runnable loginNetworkError) {
    	// Without a connected client, nothing happens and no callback runs. Clearing the old
    	// result makes getLoginResultCode read -1 until this attempt reports.
    	if (isApiConnected()) {
    		mLastLoginResult = null;

    		mLoginSucceeded = loginSucceeded;
    		mLoginFailed = loginFailed;
    		mLoginNetworkError = loginNetworkError;
    		
    		System.out.println("launchStubActivity()");
    		Intent myIntent = new Intent(parentActivity, LoginStubActivity.class);
    		myIntent.putExtra("fromClientRequest", true);
    		parentActivity.startActivity(myIntent);

    	}
    }
    
    public static void onLoginSucceeded(boolean isSilent) {
    	// Silent results skip the toast; the stored callback runs either way, on the calling
    	// thread.
    	if (!isSilent) {
            // launch the successful toast message
            mUnityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// can only access unity activity from the UI thread.
                    Toast toast = Toast.makeText(mUnityActivity, "Logged in.", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
    	}
        
        mLoginSucceeded.run();
     }

    public static void onLoginFailed(boolean isSilent){
    	if (!isSilent) {
            // launch the failure toast message
            mUnityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// can only access unity activity from the UI thread.
                    Toast toast = Toast.makeText(mUnityActivity, "Login failed.", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
    	}
   
        mLoginFailed.run();
    	
    }

    public static void onLoginNetworkError(boolean isSilent){
    	if (!isSilent) {
            // launch the network error toast message
            mUnityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// can only access unity activity from the UI thread.
                    Toast toast = Toast.makeText(mUnityActivity, "Network Error - Check Connection", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
    	}
   
        mLoginNetworkError.run();
    	
    }
    
    
    public static void setActivity(Activity activity) {
    	mUnityActivity = activity;
    }
    
    public static void createApiClient(Runnable connectionSucceeded, Runnable connectionFailed) {
    	// Only the first call builds a client. Later calls, and their callbacks, are ignored until
    	// logout, revoke or a failed connection clears mGoogleApiClient.
    	if (mGoogleApiClient == null) {
    		// The handler keeps this call's two callbacks, and every connection outcome of this
    		// client goes to them.
    		mConnectionHandler = new ConnectionHandler(connectionSucceeded, connectionFailed);
    		
    		// Requests email, profile, ID and an ID token for OAUTH2_CLIENT_ID, so a successful
    		// account carries a token issued for that client.
    		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
    				.requestEmail()
    				.requestProfile()
    				.requestId()
    				.requestIdToken(OAUTH2_CLIENT_ID)
    				.build();
    			
    		// Uses mUnityActivity as its context, so setActivity must have run first.
    		mGoogleApiClient = new GoogleApiClient.Builder(mUnityActivity)
    				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
    				.addConnectionCallbacks(mConnectionHandler)
    				.addOnConnectionFailedListener(mConnectionHandler)
    				.build();
    				
    		// Connect - results are reported to the connection handler.
    		mGoogleApiClient.connect();
    	}	
    }
    
    /**
     * False both when no client exists and while one is still connecting.
     */
    public static boolean isApiConnected() {
    	if (mGoogleApiClient == null)
    		return false;
    	else 
    		return mGoogleApiClient.isConnected();
    }
    
    public static void doSilentLogin(Runnable loginSucceeded, Runnable loginFailed, Runnable loginNetworkError) {
    	// A call made before the connection-success callback has fired does nothing and runs none
    	// of the three callbacks.
    	if (isApiConnected()) {
	    	
    		mLastLoginResult = null;
    		
    		mLoginSucceeded = loginSucceeded;
    		mLoginFailed = loginFailed;
    		mLoginNetworkError = loginNetworkError;
		
    	    OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
    	    // A cached result is handled at once on the calling thread; otherwise the callback
    	    // handles it when the pending result completes.
    	    if (opr.isDone()) { 
	    		Log.d(TAG, "Got cached login");
	    		// There's immediate result available.
 		   		GoogleSignInResult result = opr.get();
 		   		handleSilentSignInResult(result);
    	    } else {
	    		Log.d(TAG, "Need to wait");
	    		// If there is no cached result, we need to wait.
	   		   opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
	    		   @Override
	    		   public void onResult(GoogleSignInResult googleSignInResult) {
		    			handleSilentSignInResult(googleSignInResult);
	    		   }
	    		});
    	    }
    	}
    } 
    
    public static void doLogout(final Runnable unityCallback) {
    	// After the sign-out answer, the client is disconnected and discarded and the result and
    	// account are cleared before the callback runs. Without a connection, nothing runs, the
    	// callback included.
    	if (isApiConnected()) {
    		// final variable required for inner class.
    		final Runnable callback = unityCallback;
    		Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                	System.out.println("Logout completed.");
                	
                	mGoogleApiClient.disconnect();
                	mGoogleApiClient = null;
                	mLastLoginResult = null;
                	mAccount = null;
                	// Unity must callback create Api, when they are ready to receive results.
                	callback.run();
                }
    		});
    	}
    }
    
    public static void doRevokeAccess(final Runnable unityCallback) {
    	if (isApiConnected()) {
    		// final variable required for inner class.
    		final Runnable callback = unityCallback;
    		// Same clean-up as doLogout, but the request also revokes the access the user granted.
    		Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                	System.out.println("Revoke access completed.");
                	
                	mGoogleApiClient.disconnect();
                	mGoogleApiClient = null;
                	mLastLoginResult = null;
                	mAccount = null;
                	// Unity must callback create Api, when they are ready to receive results.
                	callback.run();
                }
    		});
    	}
    } 
    
    /**
     * Handles a result from the interactive flow. It records the result, stores the account on
     * success and shows a toast for every outcome. A NETWORK_ERROR status selects the network
     * callback; any other failure selects the login-failed one.
     */
    public static void handleSignInResult(GoogleSignInResult result) {
    	Log.d(TAG, "handleSignInResult:" + result.isSuccess());
    	setLoginResult(result);
    	if (result.isSuccess()) {
    		// Signed in successfully.
    		GoogleSignInAccount acct = result.getSignInAccount();
    		Log.d(TAG, "Login succeeded.");
    		setGoogleAccount(acct);
    		onLoginSucceeded(false);
    	} else {
    		// Sign-in failed.
    		if (result.getStatus().getStatusCode() == CommonStatusCodes.NETWORK_ERROR) {
    			Log.d(TAG, "Silent login failed: " + result.toString());
        		Log.d(TAG, "Silent login status message: "+result.getStatus().getStatusMessage());
    			onLoginNetworkError(false);
    			
    		} else {
        		Log.d(TAG, "Login failed: " + result.toString());
        		Log.d(TAG, "Login status message: "+result.getStatus().getStatusMessage());
    			onLoginFailed(false);
    		}		
    	}
    }

    /**
     * Same dispatch as handleSignInResult but with isSilent true, so no toast appears.
     */
    public static void handleSilentSignInResult(GoogleSignInResult result) {
    	Log.d(TAG, "handleSilentSignInResult:" + result.isSuccess());
    	setLoginResult(result);
    	if (result.isSuccess()) {
    		// Signed in successfully.
    		GoogleSignInAccount acct = result.getSignInAccount();
    		Log.d(TAG, "Silent login succeeded.");
    		setGoogleAccount(acct);
    		onLoginSucceeded(true);
    	} else {
    		// Sign-in failed.
    		if (result.getStatus().getStatusCode() == CommonStatusCodes.NETWORK_ERROR) {
    			// There may be no internet connection.
        		Log.d(TAG, "Silent login failed (NETWORK CONNECTION FAILED): " + result.toString());
        		Log.d(TAG, "Silent login status code: "+result.getStatus().getStatusCode());
    			onLoginNetworkError(true);
    		} else {
            		Log.d(TAG, "Silent login failed: " + result.getStatus().getStatusMessage());
            		Log.d(TAG, "Silent login status code: "+result.getStatus().getStatusCode());
            		onLoginFailed(true);
    		}
    	}
    }
    
    /**
     * One dialog is reused, so the message and the indeterminate flag are set only when it is
     * created.
     */
    private static void showProgressDialog() {
    	if (mProgressDialog == null) {
    		mProgressDialog = new ProgressDialog(mUnityActivity);
    		mProgressDialog.setMessage("Loading");
    		mProgressDialog.setIndeterminate(true);
    	}
    	mProgressDialog.show();
    }
    
    private static void hideProgressDialog() {
    	if (mProgressDialog != null && mProgressDialog.isShowing()) {
    		// hide keeps the dialog object for the next showProgressDialog instead of dismissing
    		// it.
    		mProgressDialog.hide();
    	}
    }
    
    // Handles Google API connection callbacks.
    static class ConnectionHandler implements GoogleApiClient.ConnectionCallbacks,
    			GoogleApiClient.OnConnectionFailedListener {
    
    	/**
    	 * Each client gets its own handler, holding the callbacks passed to createApiClient.
    	 */
    	public ConnectionHandler(Runnable connectionSucceeded, Runnable connectionFailed) {
    		successCallback = connectionSucceeded;
    		failureCallback = connectionFailed;
    	}
    	
    	Runnable successCallback;
    	Runnable failureCallback;
    
		@Override
        public void onConnected(Bundle bundle) {
        	System.out.println("Google API Connected.");
        	successCallback.run();
        }

        @Override
        public void onConnectionSuspended(int code) {
        	// A suspension only logs; the client is kept and no callback runs.
        	System.out.println("Google API Suspended.");
        }
        
		@Override
    	public void onConnectionFailed(ConnectionResult result) {
        	System.out.println("Google API Failed: "+result.getErrorMessage());
        	// The next createApiClient builds a new client
        	mGoogleApiClient = null;
        	failureCallback.run();
        }
	}
}
