/*
 * Tests LoginManager's Google sign-in flow. setUp gives it the activity and builds its API client,
 * and tearDown revokes access after each test. signIn launches LoginStubActivity, which starts the
 * sign-in screen; the test answers that screen and idles the main looper so the callbacks and
 * toasts run. Each callback is a named Runnable that adds its name to calls, so the final list
 * shows which callbacks ran and in what order. Alongside it the result code reads 1 after sign-in,
 * 0 after a failure, and -1 after logout or revoke.
 */
package com.welreno.androidutils.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.CommonStatusCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Activity activity;
    /**
     * Names of the callbacks in the order they ran; tearDown's entry comes after each test's
     * check, so it never shows up.
     */
    private final List<String> calls = new ArrayList<String>();

    private Runnable record(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                calls.add(name);
            }
        };
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginManager.setActivity(activity);
        // The connected callback runs here, which is why every expected list starts with
        // connected.
        LoginManager.createApiClient(record("connected"), record("connection failed"));
    }

    @After
    public void tearDown() {
        LoginManager.doRevokeAccess(record("revoked"));
    }

    // Launches the stub activity and gives the sign-in screen's answer
    private Activity signIn(Intent screenResult) {
        LoginManager.launchStubActivity(activity, record("succeeded"), record("failed"), record("network error"));
        // launchStubActivity starts the stub through the activity, so its intent is taken from
        // there and used to build the stub.
        Intent stubIntent = shadowOf(activity).getNextStartedActivity();
        Activity stub = Robolectric.buildActivity(LoginStubActivity.class, stubIntent).setup().get();
        Intent screen = shadowOf(stub).getNextStartedActivity();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, screen.getAction());
        // A null answer stands for a cancelled screen: it is delivered with RESULT_CANCELED and no
        // data.
        shadowOf(stub).receiveResult(screen, screenResult == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, screenResult);
        // Idling runs the posted result handling, so the callbacks and toast have happened when
        // signIn returns.
        shadowOf(activity.getMainLooper()).idle();
        return stub;
    }

    @Test
    public void signInSilentLoginAndLogout() {
        Activity stub = signIn(new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, new GoogleSignInAccount("ann@example.com")));
        // After a successful answer the stub finishes itself and hands control back to the caller.
        assertTrue(stub.isFinishing());
        assertEquals(1, LoginManager.getLoginResultCode());
        assertEquals("ann@example.com", LoginManager.getGoogleAccount().getEmail());
        assertEquals("Logged in.", ShadowToast.getTextOfLatestToast());

        LoginManager.doSilentLogin(record("silent succeeded"), record("silent failed"), record("silent network error"));
        // After an earlier sign-in, silent login succeeds without starting any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, LoginManager.getLoginResultCode());

        LoginManager.doLogout(record("logged out"));
        assertEquals(-1, LoginManager.getLoginResultCode());
        assertEquals("[connected, succeeded, silent succeeded, logged out]", calls.toString());
    }

    @Test
    public void failedSignInsAndRevoke() {
        signIn(null);
        assertEquals(0, LoginManager.getLoginResultCode());
        assertEquals("Login failed.", ShadowToast.getTextOfLatestToast());

        signIn(new Intent().putExtra(GoogleSignInApi.EXTRA_STATUS_CODE, CommonStatusCodes.NETWORK_ERROR));
        assertEquals(0, LoginManager.getLoginResultCode());
        assertEquals("Network Error - Check Connection", ShadowToast.getTextOfLatestToast());

        // No earlier sign-in in this process: silent login fails without a toast
        ShadowToast.reset();
        LoginManager.doSilentLogin(record("silent succeeded"), record("silent failed"), record("silent network error"));
        assertEquals(0, LoginManager.getLoginResultCode());
        assertEquals(0, ShadowToast.shownToastCount());

        LoginManager.doRevokeAccess(record("revoked"));
        assertEquals(-1, LoginManager.getLoginResultCode());
        // Each failure path runs only its own callback: a cancel runs failed, a network error runs
        // network error, and the silent attempt runs silent failed.
        assertEquals("[connected, failed, network error, silent failed, revoked]", calls.toString());
    }
}
