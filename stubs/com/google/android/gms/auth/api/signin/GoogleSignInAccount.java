package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

/**
 * Stand-in for Google Play services' signed-in account (sign-in is not rebuilt here): the account
 * picked on the sign-in screen, which hands it back as the extra GoogleSignInApi.EXTRA_ACCOUNT.
 */
public class GoogleSignInAccount implements Serializable {

    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
