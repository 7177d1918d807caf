/*
 * Stand-in for Dropbox's sign-in (the Dropbox app or its sign-in web page), which can't be had
 * here. Given the request that the SDK's AuthActivity sends out (the web sign-in address, holding
 * the app key "k" and the "state" nonce), it answers as Dropbox does on return: the app's
 * db-<app key>://1/connect address with an OAuth 2 access token that DropboxServer accepts, the
 * user's id and the same state. Delivered to AuthActivity (onNewIntent), it ends the sign-in.
 */
package com.renneza.ilockersecurenotes.stubs.dropbox;

import android.content.Intent;
import android.net.Uri;

public final class DropboxSignIn {

    private static final String USER_ID = "1001";

    private DropboxSignIn() {
    }

    public static Intent answer(Intent request) {
        Uri asked = request.getData();
        Uri answer = Uri.parse("db-" + asked.getQueryParameter("k") + "://1/connect").buildUpon()
                .appendQueryParameter("oauth_token", "oauth2:")
                .appendQueryParameter("oauth_token_secret", DropboxServer.issueToken())
                .appendQueryParameter("uid", USER_ID)
                .appendQueryParameter("state", asked.getQueryParameter("state"))
                .build();
        return new Intent(Intent.ACTION_VIEW, answer);
    }
}
