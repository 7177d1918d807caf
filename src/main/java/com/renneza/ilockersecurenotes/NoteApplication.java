package com.renneza.ilockersecurenotes;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.renneza.ilockersecurenotes.database.AppDatabase;
import com.renneza.ilockersecurenotes.ui.FingerprintActivity;
import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.ui.PasscodeProtectionActivity;
import com.renneza.ilockersecurenotes.ui.PasswordProtectionActivity;
import com.renneza.ilockersecurenotes.ui.WizardSetUpActivity;
import com.renneza.ilockersecurenotes.utils.DestructionServiceHelper;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;
import com.renneza.ilockersecurenotes.worker.AutoBackupWorker;

import java.util.concurrent.TimeUnit;

/**
 * The app's Application. It makes the passphrase and seed on first run, before anything encrypts,
 * and hands out the database and the repository. It lays the first-run wizard and the lock screens
 * over the app's screens: at launch (mode 0), when the user comes back to the app and after the
 * auto screen lock timeout (mode 3). It also schedules the automatic backup.
 */
public class NoteApplication extends Application implements Application.ActivityLifecycleCallbacks,
        Configuration.Provider {

    /**
     * Set in onCreate. Read as a field from Kotlin and Java, and through getInstance.
     */
    public static NoteApplication instance;

    private static final String AUTO_BACKUP_WORK = "auto_backup";

    private AppExecutors mAppExecutors;

    // Marker of the last protection screen that stopped (unlocked or cancelled).
    private String mLastStoppedActivity;

    // elapsedRealtime of the last touch or key event reported by an activity.
    private long mLastInteractionTime;

    // Activities between onStart and onStop: 0 means the app is in the background.
    private int mStartedActivities;
    private boolean mInBackground;
    // A lock screen this class opened (at launch or on return) is waiting for the secret.
    private boolean mLockPending;
    private Activity mResumedActivity;
    private boolean mAutoScreenLockBound;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mAutoScreenLock = new Runnable() {
        @Override
        public void run() {
            long idle = SystemClock.elapsedRealtime() - mLastInteractionTime;
            long timeout = SharedPrefsHelper.INSTANCE.getTimeAutoScreenLock(NoteApplication.this);
            if (idle < timeout) {
                mHandler.postDelayed(this, timeout - idle);
            } else if (mResumedActivity != null) {
                showLockScreen(mResumedActivity, Constants.MODE_ON_RESUME_APPLICATION);
            }
        }
    };

    public static NoteApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mAppExecutors = new AppExecutors();
        // Every Encrypter needs the passphrase; an empty one makes encryption throw.
        DestructionServiceHelper.generatePassphraseIfNecessary(this);
        registerActivityLifecycleCallbacks(this);
        if (SharedPrefsHelper.INSTANCE.isEnableAutoScreenLock(this)) bindAutoScreenLockService();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.backup_notification_channel);
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    channelId, getString(R.string.backup_notification_title), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public AppDatabase getDatabase() {
        return AppDatabase.getInstance(this, mAppExecutors);
    }

    public DataRepository getRepository() {
        return DataRepository.getInstance(getDatabase());
    }

    /**
     * Authority of the FileProvider declared in the manifest.
     */
    public String getAppAuthority() {
        return getPackageName() + ".fileprovider";
    }

    public void onUserInteraction() {
        mLastInteractionTime = SystemClock.elapsedRealtime();
    }

    public void setLastStoppedActivity(String lastStoppedActivity) {
        mLastStoppedActivity = lastStoppedActivity;
    }

    public String getLastStoppedActivity() {
        return mLastStoppedActivity;
    }

    /**
     * Locks the app after the stored time without user interaction.
     */
    public void bindAutoScreenLockService() {
        mAutoScreenLockBound = true;
        onUserInteraction();
        mHandler.removeCallbacks(mAutoScreenLock);
        mHandler.postDelayed(mAutoScreenLock, SharedPrefsHelper.INSTANCE.getTimeAutoScreenLock(this));
    }

    public void unbindAutoScreenLockService() {
        mAutoScreenLockBound = false;
        mHandler.removeCallbacks(mAutoScreenLock);
    }

    /**
     * Schedules the automatic backup at the stored interval while it is switched on.
     */
    public void checkAndStartAutoBackupScheduler() {
        if (!SharedPrefsHelper.INSTANCE.isAutoBackupEnabled(this)) return;
        String schedule = SharedPrefsHelper.INSTANCE.getAutoBackupSchedule(this);
        // an unset or unknown schedule is weekly, as the backup screen shows it
        long days = AutoBackupWorker.AUTO_BACKUP_MODE_MONTH.equals(schedule) ? 30
                : AutoBackupWorker.AUTO_BACKUP_MODE_DAY.equals(schedule) ? 1 : 7;
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(AUTO_BACKUP_WORK, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(AutoBackupWorker.class, days, TimeUnit.DAYS).build());
    }

    public void cancelAutoBackupSchedule() {
        WorkManager.getInstance(this).cancelUniqueWork(AUTO_BACKUP_WORK);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    private static boolean isLockScreen(Activity activity) {
        return activity instanceof PasscodeProtectionActivity || activity instanceof PasswordProtectionActivity
                || activity instanceof FingerprintActivity || activity instanceof WizardSetUpActivity;
    }

    /**
     * Opens the lock screen of the secure mode over the activity, if a secure mode is set.
     */
    private void showLockScreen(Activity activity, int mode) {
        mLockPending = SharedPrefsHelper.INSTANCE.getSecureMode(this) != SharedPrefsHelper.MODE_NO_SECURED;
        switch (SharedPrefsHelper.INSTANCE.getSecureMode(this)) {
            case SharedPrefsHelper.MODE_PASSCODE:
                activity.startActivity(PasscodeProtectionActivity.newIntent(this, mode,
                        SharedPrefsHelper.INSTANCE.getPassCode(this).length(), false));
                break;
            case SharedPrefsHelper.MODE_PASSWORD:
                activity.startActivity(PasswordProtectionActivity.newIntent(this, mode, false));
                break;
            case SharedPrefsHelper.MODE_FINGERPRINT:
                activity.startActivity(FingerprintActivity.newIntent(this, mode, false));
                break;
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        if (activity instanceof MainActivity && savedInstanceState == null) {
            // A launch after the app was closed is no return: its own screen is enough.
            mInBackground = false;
            if (SharedPrefsHelper.INSTANCE.isFirstTimeLaunch(this)) {
                activity.startActivity(WizardSetUpActivity.Companion.newIntent(this));
            } else {
                showLockScreen(activity, Constants.MODE_AUTHENTICATE);
            }
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Back from the background: the lock screen comes first, except over a screen that is
        // itself a lock screen (an app lock, or one the app just opened) or the launch itself.
        if (mStartedActivities++ == 0 && mInBackground && !isLockScreen(activity)) {
            showLockScreen(activity, Constants.MODE_ON_RESUME_APPLICATION);
        }
        mInBackground = false;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        mResumedActivity = activity;
        if (isLockScreen(activity)) return;
        // The app's lock screen left without the secret closes the app behind it.
        if (PasscodeProtectionActivity.CANCELED.equals(mLastStoppedActivity)) {
            mLastStoppedActivity = null;
            if (mLockPending) {
                mLockPending = false;
                activity.finishAffinity();
                return;
            }
        }
        if (PasscodeProtectionActivity.UNLOCKED.equals(mLastStoppedActivity)
                || PasswordProtectionActivity.UNLOCKED.equals(mLastStoppedActivity)
                || "FingerprintActivity_Unlocked".equals(mLastStoppedActivity)) {
            mLastStoppedActivity = null;
            mLockPending = false;
            onUserInteraction();
        }
        if (mAutoScreenLockBound) bindAutoScreenLockService();
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (mResumedActivity == activity) mResumedActivity = null;
        mHandler.removeCallbacks(mAutoScreenLock);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // An activity made anew (a new theme, a turned screen) doesn't take the app to the background.
        if (--mStartedActivities == 0 && !activity.isChangingConfigurations()) mInBackground = true;
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
