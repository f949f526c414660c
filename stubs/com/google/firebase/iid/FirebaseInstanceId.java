package com.google.firebase.iid;

import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id, with no server: the token is made once in this process and
 * kept for it.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
            Log.d("FirebaseInstanceId", "token made on the device");
        }
        return token;
    }
}
