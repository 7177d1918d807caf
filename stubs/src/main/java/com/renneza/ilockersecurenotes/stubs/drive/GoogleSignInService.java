/*
 * Stand-in for Google sign-in as Google Play services runs it (the account chooser behind
 * GoogleSignIn's sign-in intent), which can't run here. To the sign-in intent the app started,
 * it answers as Play services does on return: the result data holding the signed-in
 * GoogleSignInAccount (the library's default account), which GoogleSignIn.getSignedInAccountFromIntent
 * reads. The OAuth token Play services would add comes from nowhere: see the GoogleAccountCredential
 * stand-in.
 */
package com.renneza.ilockersecurenotes.stubs.drive;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class GoogleSignInService {

    private GoogleSignInService() {
    }

    public static Intent answer() {
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault());
    }
}
