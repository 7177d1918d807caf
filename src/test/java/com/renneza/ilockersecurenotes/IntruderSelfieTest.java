/*
 * Tests the intruder selfie feature through the lock and settings screens, using the launch,
 * navigation and input helpers of ProtectionTest and EditorDriver. Setup registers a front camera
 * at index 0 and allows drawing over other apps; a test that needs otherwise overrides this
 * itself. One test turns the feature on, fails a PIN, and follows the new photo into the main
 * screen's alert and the review screen's share and delete. Another checks with selfieTaken that
 * the owner's own PIN and password flows save no photo. The last covers the permission chain from
 * camera to overlay.
 */
package com.renneza.ilockersecurenotes;

import static com.renneza.ilockersecurenotes.ProtectionTest.PREFS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.ui.PasscodeProtectionActivity;
import com.renneza.ilockersecurenotes.ui.PasswordProtectionActivity;
import com.renneza.ilockersecurenotes.ui.ProtectionActivity;
import com.renneza.ilockersecurenotes.ui.notification.IntruderSelfieAlertActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.Arrays;

/**
 * Intruder selfie (issue 8), from the app's start. The lock screens time the selfies with
 * System.currentTimeMillis: their package is instrumented so that it follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renneza.ilockersecurenotes.ui")
public class IntruderSelfieTest {

    private final Application app = AppDriver.app();
    /**
     * Folder under filesDir where photos are expected; tests only read its listing and one seeded
     * file.
     */
    private final File selfies = new File(app.getFilesDir(), Constants.INTRUDER_SELFIE_DIR);

    @Before
    public void frontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // One camera, id 0, facing front, so a lookup for the front camera finds it.
        ShadowCamera.addCameraInfo(0, front);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The dialog on screen if it shows this text, else null. */
    private static Dialog latestDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Showing and holding the text are both required. Any other dialog gives null, so the
        // result can be polled in a waitFor condition.
        boolean shown = dialog != null && dialog.isShowing()
                && EditorDriver.findText(dialog.getWindow().getDecorView(), text) != null;
        return shown ? dialog : null;
    }

    /** P6: switched on, a wrong PIN takes a photo; the main screen alerts with it, the latest; the review screen shows, shares and deletes it. */
    @Test
    public void wrongPinTakesSelfieThatIsReviewedSharedAndDeleted() throws Exception {
        ActivityController<MainActivity> main = ProtectionTest.launchUnlocked("1234");
        ActivityController<ProtectionActivity> protection = ProtectionTest.openProtection(main);
        // Tapping the row prompts for permissions; once they are granted the switch and the stored
        // preference must both be on.
        protection.get().findViewById(R.id.layoutIntruderSelfie).performClick();
        EditorDriver.allowRequestedPermissions(protection.get());
        assertTrue(((SwitchCompat) protection.get().findViewById(R.id.swtIntruderSelfie)).isChecked());
        assertTrue(PREFS.isEnableIntruderSelfie(app));
        protection.get().finish();
        ProtectionTest.back(protection, main);

        // Leaving and coming back brings up the PIN lock over the main screen.
        ProtectionTest.leaveAndReturn(main);
        ActivityController<PasscodeProtectionActivity> lock = ProtectionTest.over(main, PasscodeProtectionActivity.class);
        // Moves the clock six seconds on before the wrong PIN; the lock screen reads time through
        // the instrumented package.
        ProtectionTest.idleFor(6_000);
        selfies.mkdirs();
        // Seeds an older photo, so the folder then holds two files and the alert must name the
        // newly taken one, not just any file.
        assertTrue(new File(selfies, "20200101_000000000.png").createNewFile());
        ProtectionTest.enterPin(lock.get(), "0000");
        AppDriver.waitFor("the selfie", () -> selfies.list().length == 2);
        File[] photos = selfies.listFiles();
        // Sorted by path, the new photo is taken to be the second entry, and the review screen
        // must be given that path.
        Arrays.sort(photos);
        File photo = photos[1];
        // The right PIN unlocks, and returning to the main screen is what brings up the alert.
        ProtectionTest.enterPin(lock.get(), "1234");
        ProtectionTest.back(lock, main);

        AppDriver.waitFor("the alert", () -> latestDialog(app.getString(R.string.intruder_attempt_detected)) != null);
        EditorDriver.answerDialog(R.id.btn_dialog_positive);
        ActivityController<IntruderSelfieAlertActivity> review = ProtectionTest.over(main, IntruderSelfieAlertActivity.class);
        assertEquals(photo.getPath(), review.get().getIntent().getStringExtra(IntruderSelfieAlertActivity.EXTRA_PATH));
        TextView description = review.get().findViewById(R.id.description_textview);
        // The capture time is filled in after the screen opens, so the test waits for any text.
        AppDriver.waitFor("the capture time", () -> description.getText().length() > 0);

        ShadowActivity shadowReview = shadowOf(review.get());
        shadowReview.clickMenuItem(R.id.menu_email);
        // The share menu starts a chooser whose EXTRA_INTENT holds the send intent: a PNG attached
        // through the app's file provider, with the capture description as its text.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", stream.getAuthority());
        assertEquals(description.getText().toString(), send.getStringExtra(Intent.EXTRA_TEXT));

        shadowReview.clickMenuItem(R.id.menu_delete);
        // Deleting from the review screen removes the file from disk.
        assertFalse(photo.exists());
    }

    /** Whether a selfie is saved within a second (the camera writes it on a thread of its own). */
    private boolean selfieTaken() throws InterruptedException {
        // Up to 50 tries with 20 ms sleeps, about one second plus idle time. A missing folder
        // (list() is null) counts as no photo.
        for (int i = 0; i < 50; i++) {
            AppDriver.idle();
            if (selfies.list() != null && selfies.list().length > 0) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Switched on, the owner changing the PIN, setting a password, then changing it, is not taken for an intruder. */
    @Test
    public void settingOrChangingPinOrPasswordTakesNoSelfie() throws Exception {
        ActivityController<MainActivity> main = ProtectionTest.launchUnlocked("1234");
        ActivityController<ProtectionActivity> protection = ProtectionTest.openProtection(main);
        protection.get().findViewById(R.id.layoutIntruderSelfie).performClick();
        EditorDriver.allowRequestedPermissions(protection.get());

        protection.get().findViewById(R.id.layoutPasscodeProtection).performClick();
        ProtectionTest.pick(protection.get(), R.string.pin_code);
        ActivityController<PasscodeProtectionActivity> pin = ProtectionTest.over(protection, PasscodeProtectionActivity.class);
        // Changing the PIN: the current 1234 once, then the new 5678 twice.
        ProtectionTest.enterPin(pin.get(), "1234");
        ProtectionTest.enterPin(pin.get(), "5678");
        ProtectionTest.enterPin(pin.get(), "5678");
        assertFalse(selfieTaken());
        ProtectionTest.back(pin, protection);

        protection.get().findViewById(R.id.layoutPasscodeProtection).performClick();
        ProtectionTest.pick(protection.get(), R.string.password);
        ActivityController<PasscodeProtectionActivity> confirm = ProtectionTest.over(protection, PasscodeProtectionActivity.class);
        // Switching to a password first asks for the current PIN, now 5678, on its own screen.
        ProtectionTest.enterPin(confirm.get(), "5678");
        ProtectionTest.back(confirm, protection);
        ActivityController<PasswordProtectionActivity> create = ProtectionTest.over(protection, PasswordProtectionActivity.class);
        ProtectionTest.enterPassword(create.get(), "secret");
        ProtectionTest.enterPassword(create.get(), "secret");
        assertFalse(selfieTaken());
        ProtectionTest.back(create, protection);

        protection.get().findViewById(R.id.layoutPasscodeProtection).performClick();
        ProtectionTest.pick(protection.get(), R.string.password);
        ActivityController<PasswordProtectionActivity> change = ProtectionTest.over(protection, PasswordProtectionActivity.class);
        // Changing the password: the current "secret", then "better" once, which must be what gets
        // stored.
        ProtectionTest.enterPassword(change.get(), "secret");
        ProtectionTest.enterPassword(change.get(), "better");
        assertFalse(selfieTaken());
        ProtectionTest.back(change, protection);
        assertEquals("better", PREFS.getPassword(app));
    }

    /** The main screen's upkeep: the camera granted at its prompt, it asks for drawing over other apps. */
    @Test
    public void mainScreenAsksForOverlayOnceCameraIsGranted() {
        // Overlay drawing is denied and the first-launch flow is skipped, so the main screen goes
        // straight to its permission checks for the enabled feature.
        ShadowSettings.setCanDrawOverlays(false);
        PREFS.setFirstTimeLaunch(app, false);
        PREFS.setEnableIntruderSelfie(app, true);
        ActivityController<MainActivity> main = ProtectionTest.launch();
        EditorDriver.allowRequestedPermissions(main.get());
        assertNotNull(latestDialog(app.getString(R.string.permission_overlay_rationale)));
        EditorDriver.answerDialog(R.id.btn_dialog_positive);
        // The positive answer opens the system's overlay permission settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
    }
}
