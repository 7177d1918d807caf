/*
 * Stand-in for the Firebase SDK (Firebase Analytics), which is not served here. Nothing is sent
 * anywhere: each event is only written to the Android log. Holds only the members the app calls.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "logEvent: " + name + " " + params);
    }

    public static class Param {
        public static final String VALUE = "value";

        private Param() {
        }
    }
}
