package com.renneza.ilockersecurenotes.dropbox;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.android.Auth;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;

/**
 * Base class for Activities that require auth tokens
 */
public abstract class DropboxActivity extends AppCompatActivity {

    private SharedPrefsHelper prefsHelper = SharedPrefsHelper.INSTANCE;

    @Override
    protected void onResume() {
        // Runs on every resume, so returning from the Dropbox auth screen picks up the new token.
        super.onResume();

        // Check if the access token is available locally.
        String accessToken = prefsHelper.getDropboxToken(this);
        // A stored token takes priority. Auth.getOAuth2Token is only consulted when none is saved.
        if (TextUtils.isEmpty(accessToken)) {

            // If the access token is not available locally,
            // then get the access token from the Authorization Activity.

            accessToken = Auth.getOAuth2Token();

            // Null means no auth result is available. Nothing is stored and loadData is not
            // called.
            if (accessToken != null) {

                // Store the access token in the preferences.
                prefsHelper.setDropboxToken(this, accessToken);

                // Initialize DropboxClientFactory and load content.
                initAndLoadData(accessToken);
            }

        } else {

            // If the access token is available already locally,
            // then just initialize the DropboxClientFactory and load data.
            initAndLoadData(accessToken);
        }

        // Store the user ID if it differs from the stored one.
        String uid = Auth.getUid();
        // The uid check runs even when no token was obtained.
        String storedUid = prefsHelper.getDropboxUserId(this);
        if (uid != null && !uid.equals(storedUid)) {
            prefsHelper.setDropboxUserId(this, uid);
        }
    }

    /**
     * Initialize DbxClientV2 and call {@link #loadData()} to load data.
     * Always make sure initialization and calling {@link #loadData()} is done together.
     *
     * @param accessToken Access Token
     */
    private void initAndLoadData(String accessToken) {
        // init keeps the first client it builds, so a different token passed later is ignored.
        DropboxClientFactory.init(accessToken);
        loadData();
    }

    protected boolean hasToken() {
        return !TextUtils.isEmpty(prefsHelper.getDropboxToken(this));
    }

    protected abstract void loadData();
}
