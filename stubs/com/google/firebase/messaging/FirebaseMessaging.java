/*
 * Subscriptions stay in this process only; getTopics, which Firebase lacks, returns a sorted copy.
 */
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for Firebase messaging, with no server: the topics subscribed to are kept and logged.
 */
public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Set<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
        Log.d(TAG, "subscribed to " + topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        Log.d(TAG, "unsubscribed from " + topic);
    }

    public synchronized Set<String> getTopics() {
        return Collections.unmodifiableSet(new TreeSet<>(topics));
    }
}
