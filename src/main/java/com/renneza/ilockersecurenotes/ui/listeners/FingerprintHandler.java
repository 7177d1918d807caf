/*
 * Runs a fingerprint check for a FingerprintActivity and turns the results into screen text,
 * fallback authentication and success events. startAuth starts scanning only if the fingerprint
 * permission is granted, and the system then calls back into this object. Errors and hints go to
 * the activity's error text view. A lockout error or the fifth failed match opens backup
 * authentication at most once per handler. From the fifth failure on, if self-destruction is
 * enabled, each failure also shows a warning and calls DestructionServiceHelper.destroyAll. The
 * mode decides what success does: which event is posted and whether the activity or its whole task
 * is finished.
 */
package com.renneza.ilockersecurenotes.ui.listeners;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.renneza.ilockersecurenotes.NoteApplication;
import com.renneza.ilockersecurenotes.R;
import com.renneza.ilockersecurenotes.ui.FingerprintActivity;
import com.renneza.ilockersecurenotes.ui.events.SecureMethodAuthenticateSuccessEvent;
import com.renneza.ilockersecurenotes.ui.events.SecureMethodConfirmSuccessEvent;
import com.renneza.ilockersecurenotes.utils.DestructionServiceHelper;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;

import org.greenrobot.eventbus.EventBus;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private FingerprintActivity activity;
    private int mode;
    /**
     * This count lasts for the handler's lifetime and is never reset, so every failure from the
     * fifth on runs the threshold branch again.
     */
    private int failedAttempts = 0;
    /**
     * Ensures backup authentication launches at most once, whether lockout or failures trigger it.
     */
    private boolean alreadyLaunchedBackupSecure = false;

    public FingerprintHandler(FingerprintActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    public void startAuth(FingerprintManager fingerprintManager,
                          FingerprintManager.CryptoObject cryptoObject) {

        CancellationSignal cancellationSignal = new CancellationSignal();

        // Without the permission this returns quietly, and no callbacks arrive.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);

    }

    @Override
    public void onAuthenticationError(int errMsgId,
                                      CharSequence errString) {
        update(errString.toString());
        // Only a lockout error falls back to backup authentication; other errors are only shown.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT && !alreadyLaunchedBackupSecure) {
            activity.launchBackupAuthentication(mode);
            alreadyLaunchedBackupSecure = true;
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId,
                                     CharSequence helpString) {
        update(helpString.toString());
    }

    @Override
    public void onAuthenticationFailed() {
        // Each failed match offers the backup option. At attempts 5, 6 and later, the threshold
        // branch runs each time.
        update(activity.getString(R.string.fingerprint_authentication_failed));
        activity.showBackupOption();

        failedAttempts++;
        if (failedAttempts >= 5) {
            // Destruction runs only when enabled in settings, and the snackbar is shown before
            // destroyAll.
            if (SharedPrefsHelper.INSTANCE.isEnabledSelfDestruction(activity)) {
                showDestructionSnackBar();
                DestructionServiceHelper.destroyAll(activity);
            }

            if (!alreadyLaunchedBackupSecure) {
                activity.launchBackupAuthentication(mode);
                alreadyLaunchedBackupSecure = true;
            }
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Mode 1 also stores fingerprint as the secure mode and clears the setup-in-progress flag.
        if (mode == 1) {
            SharedPrefsHelper.INSTANCE.setSecureMode(activity, SharedPrefsHelper.MODE_FINGERPRINT);
            SharedPrefsHelper.INSTANCE.setInMiddleOfSetupFingerprint(activity, false);
            Toast.makeText(activity, R.string.create_fingerprint_succeed, Toast.LENGTH_SHORT).show();
        }

        // Mode 4 posts a confirm event; every other mode, including 1 and 5, posts an authenticate
        // event.
        if (mode == 4) {
            EventBus.getDefault().post(new SecureMethodConfirmSuccessEvent());
        } else
            EventBus.getDefault().post(new SecureMethodAuthenticateSuccessEvent());

        // Mode 5 updates the lock time and closes every activity in the task. Other modes record
        // the unlocked marker as the last stopped activity and close only this screen.
        if (mode == 5) {
            activity.updateLockTime();
            activity.finishAffinity();
        } else {
            NoteApplication.instance.setLastStoppedActivity("FingerprintActivity_Unlocked");
            activity.finish();
        }

    }

    private void update(String s) {

        // Requires a tv_error view in the activity's layout.
        TextView textView = activity.findViewById(R.id.tv_error);
        textView.setText(s);
    }

    private void showDestructionSnackBar() {
        // Indefinite length, so the warning stays until it is dismissed or its view goes away.
        Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.activity_fingerprint), R.string.self_destruction_snackbar_warning, Snackbar.LENGTH_INDEFINITE);

        snackbar.show();
    }

}
