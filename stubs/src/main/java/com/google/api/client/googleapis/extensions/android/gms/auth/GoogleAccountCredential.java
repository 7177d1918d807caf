/*
 * Stand-in for google-api-client-android's GoogleAccountCredential, whose OAuth token comes from
 * Google Play services (GoogleAuthUtil.getToken), which can't run here. It keeps the context, the
 * scope and the account it is given, like the real one, but adds no token to the requests it
 * initializes: the Drive stand-in (DriveServer) asks for none. Holds only the members the app
 * calls.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {

    final Context context;
    final String scope;
    private Account selectedAccount;

    public GoogleAccountCredential(Context context, String scope) {
        this.context = context;
        this.scope = scope;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context, "oauth2: " + TextUtils.join(" ", scopes));
    }

    public final GoogleAccountCredential setSelectedAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;
        return this;
    }

    public final Account getSelectedAccount() {
        return selectedAccount;
    }

    @Override
    public void initialize(HttpRequest request) {
    }
}
