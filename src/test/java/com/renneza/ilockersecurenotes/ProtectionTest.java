/*
 * Robolectric tests that run the lock features from a launcher start: the first-run wizard setting
 * a PIN, password or fingerprint; the lock screens at launch and on return; and changes made on
 * the Protection screen. They also cover the inactivity timeout, self-destruction, clearing the
 * secure store and the Pro-only smart protection. Helpers drive the activities in the order the
 * platform would: over() pauses the screen below, picks up the started activity, then stops the
 * lower one; back() requires the top to be finishing and resumes the one below. Tests that skip
 * the wizard write the first-run flag, secret and secure mode into SharedPrefsHelper before
 * launching.
 */
package com.renneza.ilockersecurenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.renneza.ilockersecurenotes.database.entity.LabelEntity;
import com.renneza.ilockersecurenotes.ui.FingerprintActivity;
import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.ui.PasscodeProtectionActivity;
import com.renneza.ilockersecurenotes.ui.PasswordProtectionActivity;
import com.renneza.ilockersecurenotes.ui.ProtectionActivity;
import com.renneza.ilockersecurenotes.ui.SmartProtectionActivity;
import com.renneza.ilockersecurenotes.ui.WizardSetUpActivity;
import com.renneza.ilockersecurenotes.utils.SecurePrefsHelper;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.stream.Collectors;

/** Protection (issue 7): the wizard, the lock screens and the Protection screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {

    /**
     * Shortcut to the preference singleton, shared by the tests and the static helpers.
     */
    static final SharedPrefsHelper PREFS = SharedPrefsHelper.INSTANCE;
    private final Application app = AppDriver.app();

    // ---- the user and the system ----

    /** Starts the launcher activity from the launcher intent, leaving the first-run flag as it is. */
    static ActivityController<MainActivity> launch() {
        // The launcher action and category plus an explicit class make the activity receive the
        // same intent as a start from the home screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(AppDriver.app(), MainActivity.class.getName());
        // setup() runs create, start, post-create and resume before the test continues.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        AppDriver.idle();
        return main;
    }

    /** Launches with this PIN set as the secure mode and enters it on the lock screen. */
    static ActivityController<MainActivity> launchUnlocked(String pin) {
        // Clearing the first-run flag skips the wizard. Passcode mode makes a PIN lock come up
        // over main at launch.
        PREFS.setFirstTimeLaunch(AppDriver.app(), false);
        PREFS.setPassCode(AppDriver.app(), pin);
        PREFS.setSecureMode(AppDriver.app(), SharedPrefsHelper.MODE_PASSCODE);
        ActivityController<MainActivity> main = launch();
        ActivityController<PasscodeProtectionActivity> lock = over(main, PasscodeProtectionActivity.class);
        // The correct PIN finishes the lock, and back() then returns main to resumed.
        enterPin(lock.get(), pin);
        back(lock, main);
        return main;
    }

    /** The activity the app started comes up over the one below, which stops. */
    static <T extends Activity> ActivityController<T> over(ActivityController<?> below, Class<T> cls) {
        // The lower screen pauses before the new one starts and stops only after it is up, which
        // is the ordering Android uses.
        below.pause();
        ActivityController<T> top = AppDriver.followController(cls);
        below.stop();
        return top;
    }

    /** The top activity has finished: the one below comes back. */
    static void back(ActivityController<?> top, ActivityController<?> below) {
        // The message names the top activity's class, so a failure shows which screen stayed open.
        assertTrue(top.get().getClass().getSimpleName() + " should have finished", top.get().isFinishing());
        top.pause();
        // The lower screen is restarted and resumed before the top one is stopped and destroyed,
        // as on a real back.
        below.restart().resume();
        top.stop().destroy();
        AppDriver.idle();
    }

    /** The user leaves the app (home) and comes back to it. */
    static void leaveAndReturn(ActivityController<?> top) {
        // Stopping and restarting the same activity is the return from the background that the
        // lock-on-return tests rely on.
        top.pause().stop();
        top.restart().resume();
        AppDriver.idle();
    }

    static void idleFor(long millis) {
        // Moves the main looper's clock forward and runs every delayed task that falls due within
        // the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void enterPin(Activity lock, String pin) {
        EditText field = lock.findViewById(R.id.et_pincode);
        // Appending digit by digit lets any text watcher see each keystroke. The 600 ms idle then
        // runs whatever the lock screen posts after the last digit.
        for (char digit : pin.toCharArray()) field.append(String.valueOf(digit));
        idleFor(600);
    }

    static void enterPassword(Activity lock, String password) {
        EditText field = lock.findViewById(R.id.et_password);
        field.setText(password);
        // IME_ACTION_DONE submits the field as the keyboard's done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleFor(600);
    }

    static String message(Activity lock) {
        TextView pin = lock.findViewById(R.id.tv_passcode_description);
        // A PIN screen has tv_passcode_description; otherwise the password screen's description is
        // read.
        return (pin != null ? pin : (TextView) lock.findViewById(R.id.tv_password_description)).getText().toString();
    }

    /** Lays the view tree out and clicks the row that shows this text. */
    static void clickText(View root, String text) {
        View view = EditorDriver.findText(root, text);
        assertNotNull("nothing shows \"" + text + "\"", view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        AppDriver.idle();
    }

    /** Picks an entry of the settings sheet the activity shows. */
    static void pick(FragmentActivity activity, int name) {
        AppDriver.idle();
        // The sheet is found by its fragment tag. The idle before it lets the fragment transaction
        // commit first.
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SettingBottomSheetDialogFragment");
        clickText(sheet.requireView(), activity.getString(name));
    }

    /** Drawer > Protection. */
    static ActivityController<ProtectionActivity> openProtection(ActivityController<MainActivity> main) {
        DrawerScreens.openDrawerItem(main.get(), R.string.protection);
        return over(main, ProtectionActivity.class);
    }

    /** A device with a fingerprint sensor, which the app may use. */
    private ShadowFingerprintManager fingerprintSensor() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // The sensor needs the feature flag, a detected sensor and the USE_FINGERPRINT permission.
        // This helper sets all three and returns the shadow, so tests can report scans.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        return sensor;
    }

    private static int mode(Activity lock) {
        // Reads the intent's "mode" extra, returning -1 when it is absent.
        return lock.getIntent().getIntExtra("mode", -1);
    }

    // ---- the jobs ----

    /** The wizard's intro, then its three slides to the last, then on to the choice of protection. */
    private void throughTheSlides(WizardSetUpActivity wizard) {
        // waitFor polls until the slides fragment is added, which happens only after the wizard's
        // intro.
        AppDriver.waitFor("the slides", () ->
                wizard.getSupportFragmentManager().findFragmentByTag("SecondWizardSetUpFragment") != null);
        ViewPager slides = wizard.findViewById(R.id.view_pager_wizard_setup);
        idleFor(300);
        LottieAnimationView safe = slides.findViewById(R.id.animation_view);
        // The safe animation must have a loaded composition before the pager jumps ahead.
        AppDriver.waitFor("the safe animation", () -> safe.getComposition() != null);
        // Item 2 is the third and last slide, where the next button reads "start".
        slides.setCurrentItem(2);
        TextView next = wizard.findViewById(R.id.btn_next);
        assertEquals(wizard.getString(R.string.start), next.getText().toString());
        next.performClick();
        AppDriver.idle();
    }

    /** S1: the wizard's slides, PIN chosen, entered twice; the main screen shows with nothing over it. */
    @Test
    public void firstLaunchWizardSetsUpPin() {
        ActivityController<MainActivity> main = launch();
        ActivityController<WizardSetUpActivity> wizard = over(main, WizardSetUpActivity.class);
        throughTheSlides(wizard.get());
        wizard.get().findViewById(R.id.btn_pin_code).performClick();
        pick(wizard.get(), R.string.four_digit);

        ActivityController<PasscodeProtectionActivity> pin = over(wizard, PasscodeProtectionActivity.class);
        enterPin(pin.get(), "1234");
        // After the first entry the screen asks for the PIN again; the second, matching entry
        // saves it.
        assertEquals(app.getString(R.string.please_reenter_new_passcode), message(pin.get()));
        enterPin(pin.get(), "1234");

        // The wizard finishes itself once the PIN is saved. It is destroyed directly because
        // nothing resumes it.
        assertTrue(wizard.get().isFinishing());
        wizard.destroy();
        back(pin, main);
        // Null means no lock or other screen was started over main after the set-up.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(main.get().isFinishing());
        assertEquals("1234", PREFS.getPassCode(app));
        assertEquals(SharedPrefsHelper.MODE_PASSCODE, PREFS.getSecureMode(app));
        assertFalse(PREFS.isFirstTimeLaunch(app));
    }

    /** S1: the wizard's fingerprint, with a backup password; the recognised finger leads to the main screen and ends the set-up left midway. */
    @Test
    public void firstLaunchWizardSetsUpFingerprint() {
        ShadowFingerprintManager sensor = fingerprintSensor();
        // Marks a fingerprint set-up left midway; the test ends by checking that the flag is
        // cleared.
        PREFS.setInMiddleOfSetupFingerprint(app, true);
        assertTrue(PREFS.isInMiddleOfSetupFingerprint(app));
        ActivityController<MainActivity> main = launch();
        ActivityController<WizardSetUpActivity> wizard = over(main, WizardSetUpActivity.class);
        throughTheSlides(wizard.get());
        wizard.get().findViewById(R.id.btn_finger_print).performClick();
        pick(wizard.get(), R.string.password);

        // Picking password as the backup opens the password screen before the fingerprint screen.
        ActivityController<PasswordProtectionActivity> backup = over(wizard, PasswordProtectionActivity.class);
        enterPassword(backup.get(), "secret");
        enterPassword(backup.get(), "secret");
        assertTrue(backup.get().isFinishing());
        // The backup screen is finishing, so after pausing it the fingerprint screen it started is
        // picked up. The backup is then destroyed rather than left stopped below.
        backup.pause();
        ActivityController<FingerprintActivity> finger = AppDriver.followController(FingerprintActivity.class);
        backup.stop().destroy();
        // The shadow reports a recognised finger to the app's authentication callback.
        sensor.authenticationSucceeds();

        assertTrue(wizard.get().isFinishing());
        wizard.destroy();
        back(finger, main);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(SharedPrefsHelper.MODE_FINGERPRINT, PREFS.getSecureMode(app));
        assertEquals("secret", PREFS.getPassword(app));
        assertFalse(PREFS.isInMiddleOfSetupFingerprint(app));
    }

    /** S2: the lock at launch (mode 0) refuses a wrong PIN; on return from the background it locks in mode 3. */
    @Test
    public void lockAtLaunchAndOnReturn() {
        PREFS.setFirstTimeLaunch(app, false);
        PREFS.setPassCode(app, "1234");
        PREFS.setSecureMode(app, SharedPrefsHelper.MODE_PASSCODE);
        ActivityController<MainActivity> main = launch();
        ActivityController<PasscodeProtectionActivity> lock = over(main, PasscodeProtectionActivity.class);
        // The lock shown at launch carries MODE_AUTHENTICATE.
        assertEquals(Constants.MODE_AUTHENTICATE, mode(lock.get()));

        // A wrong PIN shows the incorrect message and leaves the lock open.
        enterPin(lock.get(), "1111");
        assertEquals(app.getString(R.string.passcode_incorrect), message(lock.get()));
        assertFalse(lock.get().isFinishing());
        enterPin(lock.get(), "1234");
        back(lock, main);
        assertNull(shadowOf(app).getNextStartedActivity());

        leaveAndReturn(main);
        lock = over(main, PasscodeProtectionActivity.class);
        // Returning from the background starts the lock again, this time with
        // MODE_ON_RESUME_APPLICATION.
        assertEquals(Constants.MODE_ON_RESUME_APPLICATION, mode(lock.get()));
        enterPin(lock.get(), "1234");
        back(lock, main);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(main.get().isFinishing());

        // a new theme or a turned screen makes the activity anew: no return to the app, no lock
        main.recreate();
        AppDriver.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Back on the launch lock leaves the app closed; the next launch asks once again. */
    @Test
    public void backOnLaunchLockClosesTheApp() {
        PREFS.setFirstTimeLaunch(app, false);
        PREFS.setPassword(app, "secret");
        PREFS.setSecureMode(app, SharedPrefsHelper.MODE_PASSWORD);
        ActivityController<MainActivity> main = launch();
        ActivityController<PasswordProtectionActivity> lock = over(main, PasswordProtectionActivity.class);
        // Back on the launch lock must also finish main, so the app closes instead of showing
        // unlocked notes.
        lock.get().onBackPressed();
        back(lock, main);
        assertTrue(main.get().isFinishing());
        // Main is fully destroyed so that the next launch builds a new instance.
        main.pause().stop().destroy();

        main = launch();
        lock = over(main, PasswordProtectionActivity.class);
        assertEquals(Constants.MODE_AUTHENTICATE, mode(lock.get()));
        // Only one lock is started for the new launch.
        assertNull(shadowOf(app).getNextStartedActivity());
        enterPassword(lock.get(), "secret");
        back(lock, main);
        assertFalse(main.get().isFinishing());
    }

    /** P1: the wizard's password: a confirmation that doesn't match is refused, a matching one saves it. */
    @Test
    public void passwordConfirmationMustMatch() {
        ActivityController<MainActivity> main = launch();
        ActivityController<WizardSetUpActivity> wizard = over(main, WizardSetUpActivity.class);
        throughTheSlides(wizard.get());
        wizard.get().findViewById(R.id.btn_password).performClick();
        ActivityController<PasswordProtectionActivity> password = over(wizard, PasswordProtectionActivity.class);

        enterPassword(password.get(), "secret");
        // The confirmation differs only in letter case, and it is still refused.
        enterPassword(password.get(), "secreT");
        assertEquals(app.getString(R.string.password_not_match), message(password.get()));
        assertEquals("", PREFS.getPassword(app));
        assertFalse(password.get().isFinishing());

        // One more matching entry completes the set-up, so the first password was kept after the
        // mismatch.
        enterPassword(password.get(), "secret");
        assertTrue(password.get().isFinishing());
        assertTrue(wizard.get().isFinishing());
        assertEquals("secret", PREFS.getPassword(app));
        assertEquals(SharedPrefsHelper.MODE_PASSWORD, PREFS.getSecureMode(app));
        wizard.destroy();
        back(password, main);
    }

    /** P2: wrong passwords are refused and counted: the third one on beeps. */
    @Test
    public void wrongPasswordsAreRefusedAndBeepFromTheThird() {
        PREFS.setFirstTimeLaunch(app, false);
        PREFS.setPassword(app, "secret");
        PREFS.setSecureMode(app, SharedPrefsHelper.MODE_PASSWORD);
        ActivityController<MainActivity> main = launch();
        ActivityController<PasswordProtectionActivity> lock = over(main, PasswordProtectionActivity.class);

        enterPassword(lock.get(), "guess1");
        enterPassword(lock.get(), "guess2");
        assertEquals(app.getString(R.string.password_incorrect), message(lock.get()));
        // No tone plays on the first two wrong passwords; the third plays exactly one.
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        enterPassword(lock.get(), "guess3");
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertFalse(lock.get().isFinishing());

        enterPassword(lock.get(), "secret");
        back(lock, main);
        assertFalse(main.get().isFinishing());
    }

    /** P3: change the PIN (it must differ and be confirmed), then switch to a password, confirmed with the PIN. */
    @Test
    public void changePinThenSwitchToPassword() {
        ActivityController<MainActivity> main = launchUnlocked("1234");
        ActivityController<ProtectionActivity> protection = openProtection(main);

        protection.get().findViewById(R.id.layoutPasscodeProtection).performClick();
        // Picking the PIN entry while already in PIN mode opens the screen for changing the PIN.
        pick(protection.get(), R.string.pin_code);
        ActivityController<PasscodeProtectionActivity> change = over(protection, PasscodeProtectionActivity.class);
        TextView prompt = change.get().findViewById(R.id.tv_passcode_description);
        // The prompt colour is remembered to check that it is back to normal after the "must be
        // different" warning.
        int promptColor = prompt.getCurrentTextColor();
        enterPin(change.get(), "1234");
        enterPin(change.get(), "1234");
        // Two entries of the current PIN end in a refusal to reuse it as the new PIN.
        assertEquals(app.getString(R.string.new_passcode_must_be_different), message(change.get()));
        enterPin(change.get(), "5678");
        assertEquals(app.getString(R.string.please_reenter_new_passcode), message(change.get()));
        assertEquals(promptColor, prompt.getCurrentTextColor());
        // 5678 asks for confirmation and 5679 is a mismatch. The next 5678 then saves, so the
        // first new PIN is kept.
        enterPin(change.get(), "5679");
        assertEquals(app.getString(R.string.passcode_not_match), message(change.get()));
        enterPin(change.get(), "5678");
        back(change, protection);
        assertEquals("5678", PREFS.getPassCode(app));

        protection.get().findViewById(R.id.layoutPasscodeProtection).performClick();
        pick(protection.get(), R.string.password);
        ActivityController<PasscodeProtectionActivity> confirm = over(protection, PasscodeProtectionActivity.class);
        // Switching to a password first asks for the current PIN in MODE_CONFIRM. The old PIN 1234
        // is now refused.
        assertEquals(Constants.MODE_CONFIRM, mode(confirm.get()));
        enterPin(confirm.get(), "1234");
        assertEquals(app.getString(R.string.passcode_incorrect), message(confirm.get()));
        enterPin(confirm.get(), "5678");
        back(confirm, protection);
        // A correct confirmation finishes that screen, and the password-creation screen is then
        // started over Protection.
        ActivityController<PasswordProtectionActivity> create = over(protection, PasswordProtectionActivity.class);
        enterPassword(create.get(), "secret");
        enterPassword(create.get(), "secret");
        back(create, protection);

        assertEquals(SharedPrefsHelper.MODE_PASSWORD, PREFS.getSecureMode(app));
        assertEquals("secret", PREFS.getPassword(app));
        // Switching to a password clears the stored PIN.
        assertEquals("", PREFS.getPassCode(app));
        protection.pause().stop().destroy();
    }

    /** P4: switch to fingerprint (confirmed with the PIN); on return a failed finger offers the PIN, a recognised one unlocks. */
    @Test
    public void fingerprintEnabledThenUnlocks() {
        ShadowFingerprintManager sensor = fingerprintSensor();
        ActivityController<MainActivity> main = launchUnlocked("1234");
        ActivityController<ProtectionActivity> protection = openProtection(main);

        protection.get().findViewById(R.id.layoutPasscodeProtection).performClick();
        pick(protection.get(), R.string.fingerprint);
        ActivityController<PasscodeProtectionActivity> confirm = over(protection, PasscodeProtectionActivity.class);
        enterPin(confirm.get(), "1234");
        back(confirm, protection);
        // After the PIN is confirmed, a successful scan on the fingerprint screen switches the
        // mode to fingerprint.
        ActivityController<FingerprintActivity> enable = over(protection, FingerprintActivity.class);
        sensor.authenticationSucceeds();
        back(enable, protection);
        assertEquals(SharedPrefsHelper.MODE_FINGERPRINT, PREFS.getSecureMode(app));
        // Protection is finished by the test so that back() can return to main.
        protection.get().finish();
        back(protection, main);

        leaveAndReturn(main);
        ActivityController<FingerprintActivity> lock = over(main, FingerprintActivity.class);
        assertEquals(Constants.MODE_ON_RESUME_APPLICATION, mode(lock.get()));
        // A failed scan shows the error text and reveals the backup-PIN button.
        sensor.authenticationFails();
        assertEquals(app.getString(R.string.fingerprint_authentication_failed),
                ((TextView) lock.get().findViewById(R.id.tv_error)).getText().toString());
        assertEquals(View.VISIBLE, lock.get().findViewById(R.id.btn_use_pin_code).getVisibility());
        sensor.authenticationSucceeds();
        back(lock, main);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(main.get().isFinishing());
    }

    /** P4: the fingerprint lock's backup PIN unlocks the app. */
    @Test
    public void fingerprintLockFallsBackToPin() {
        fingerprintSensor();
        PREFS.setFirstTimeLaunch(app, false);
        PREFS.setPassCode(app, "1234");
        PREFS.setSecureMode(app, SharedPrefsHelper.MODE_FINGERPRINT);
        ActivityController<MainActivity> main = launch();
        ActivityController<FingerprintActivity> lock = over(main, FingerprintActivity.class);
        // The button finishes the fingerprint lock and starts a PIN lock, which keeps the launch
        // mode MODE_AUTHENTICATE.
        lock.get().findViewById(R.id.btn_use_pin_code).performClick();
        assertTrue(lock.get().isFinishing());
        lock.pause();
        ActivityController<PasscodeProtectionActivity> pin = AppDriver.followController(PasscodeProtectionActivity.class);
        lock.stop().destroy();
        assertEquals(Constants.MODE_AUTHENTICATE, mode(pin.get()));
        enterPin(pin.get(), "1234");
        back(pin, main);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(main.get().isFinishing());
    }

    /** P5: a two-minute timeout set on the Protection screen locks the app after two minutes without a touch. */
    @Test
    public void autoScreenLockAfterTimeout() {
        ActivityController<MainActivity> main = launchUnlocked("1234");
        ActivityController<ProtectionActivity> protection = openProtection(main);
        protection.get().findViewById(R.id.layoutAutoScreenLock).performClick();
        // The two-minute entry sets the timeout, and the row's description confirms it.
        pick(protection.get(), R.string.two_mins);
        assertEquals(app.getString(R.string.after_2_mins_inactivity),
                ((TextView) protection.get().findViewById(R.id.descAutoScreenLock)).getText().toString());
        protection.get().finish();
        back(protection, main);

        idleFor(60_000);
        // The touch at 60 s restarts the inactivity timer, so the 2-minute deadline moves from 120
        // s to 180 s.
        main.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idleFor(61_000);
        // At 121 s only 61 s have passed since the touch, so no lock is started yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        idleFor(60_000);
        // At 181 s, 121 s have passed since the touch, and the lock comes up with
        // MODE_ON_RESUME_APPLICATION.
        ActivityController<PasscodeProtectionActivity> lock = over(main, PasscodeProtectionActivity.class);
        assertEquals(Constants.MODE_ON_RESUME_APPLICATION, mode(lock.get()));
        enterPin(lock.get(), "1234");
        back(lock, main);
        assertFalse(main.get().isFinishing());
    }

    /**
     * P7: self-destruction switched on; the fifth wrong PIN wipes the notes, the user's labels, the
     * files and the settings, and keeps the "Misc" label that new notes are stored with.
     */
    @Test
    public void selfDestructionAfterFiveWrongPins() throws Exception {
        // A note, a user label and a file are created before launch, so the wipe has something of
        // each kind to remove.
        long noteId = DrawerScreens.insertNote("Bank", System.currentTimeMillis(), 0);
        EditorDriver.storeLabel("Travel", 2);
        File file = new File(app.getFilesDir(), "secret.bin");
        assertTrue(file.createNewFile());

        ActivityController<MainActivity> main = launchUnlocked("1234");
        ActivityController<ProtectionActivity> protection = openProtection(main);
        protection.get().findViewById(R.id.layoutSelfDestruction).performClick();
        // A single tap on the row turns the switch on.
        assertTrue(((SwitchCompat) protection.get().findViewById(R.id.swtSelfDestruction)).isChecked());
        protection.get().finish();
        back(protection, main);

        leaveAndReturn(main);
        ActivityController<PasscodeProtectionActivity> lock = over(main, PasscodeProtectionActivity.class);
        // Four wrong PINs leave self-destruction armed; the fifth one triggers the wipe.
        for (int i = 0; i < 4; i++) enterPin(lock.get(), "0000");
        assertTrue(PREFS.isEnabledSelfDestruction(app));
        enterPin(lock.get(), "0000");

        // The wipe completes asynchronously, so each result is polled until it holds.
        AppDriver.waitFor("the wipe", () -> lock.get().isFinishing() && !file.exists());
        AppDriver.waitFor("the notes wiped", () -> DrawerScreens.storedNote(noteId) == null);
        // Labels are read with a synchronous query on the database, and the names must be exactly
        // the single entry "Misc".
        AppDriver.waitFor("only Misc left", () -> EditorDriver.onDb(() -> NoteApplication.getInstance().getDatabase()
                .labelDao().getLabelListSync()).stream().map(LabelEntity::getName).collect(Collectors.toList())
                .equals(Collections.singletonList("Misc")));
        assertEquals("", PREFS.getPassCode(app));
        // The settings are reset too: the PIN is cleared and self-destruction is off again.
        assertFalse(PREFS.isEnabledSelfDestruction(app));
    }

    /** The earlier secure store, cleared in a new process before anything else reads it, keeps no secret. */
    @Test
    @SuppressWarnings("deprecation")
    public void secureStoreClearedInFreshProcess() {
        SecurePrefsHelper.INSTANCE.createPasscode(app, "1234");
        SecurePrefsHelper.INSTANCE.setDropboxToken(app, "token");
        // Nulling the cached static passcodePrefs makes the helper load its store again, as a new
        // process would.
        ReflectionHelpers.setStaticField(SecurePrefsHelper.class, "passcodePrefs", null);
        SecurePrefsHelper.INSTANCE.clearAll(app);
        // The field is nulled again so the following reads also go back to storage instead of a
        // cached instance.
        ReflectionHelpers.setStaticField(SecurePrefsHelper.class, "passcodePrefs", null);
        assertEquals("", SecurePrefsHelper.INSTANCE.getPasscode(app));
        assertEquals("", SecurePrefsHelper.INSTANCE.getDropboxToken(app));
    }

    /** P8: smart protection is Pro only: unpaid, the upgrade is offered and nothing opens. */
    @Test
    public void smartProtectionIsProOnly() {
        ActivityController<MainActivity> main = launchUnlocked("1234");
        ActivityController<ProtectionActivity> protection = openProtection(main);
        protection.get().findViewById(R.id.layoutSmartProtection).performClick();
        // Tapping the Pro-only row without a purchase starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Accepting the upgrade dialog still starts no activity.
        EditorDriver.answerDialog(R.id.btn_dialog_positive);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** P8 with Pro: smart protection opens and its switches are stored. */
    @Test
    @Config(shadows = PaidBilling.class)
    public void smartProtectionSwitchesAreStoredWithPro() {
        ActivityController<ProtectionActivity> protection = openProtection(launchUnlocked("1234"));
        protection.get().findViewById(R.id.layoutSmartProtection).performClick();
        ActivityController<SmartProtectionActivity> smart = over(protection, SmartProtectionActivity.class);
        smart.get().findViewById(R.id.layoutEnableSound).performClick();
        smart.get().findViewById(R.id.layoutDeepDetective).performClick();
        // Each row tap turns its setting off. Reading with a default of true shows that a false
        // value was actually stored.
        assertFalse(PREFS.getSettings(app, "enable_sound", true));
        assertFalse(PREFS.getSettings(app, "enable_deep_detective", true));
    }
}
