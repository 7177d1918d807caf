/*
 * Drives the app through its backup screen as a user would, backing notes up to Dropbox or Google
 * Drive and restoring them, while the two servers are local folders that the tests list to see
 * what arrived. Before each test, emptyAppAndServers clears both folders, the database and the
 * preferences. backUpTo opens the backup screen, picks the place, answers its sign-in and keeps
 * the shown key in notedKey. Restore tests then wipe the app, come back through openBackup and
 * tap, pick the file, type a key with restoreWithKey, and end in assertNoteOpens. The backup field
 * is replaced on each openBackup, so later steps always act on the newest backup screen.
 */
package com.renneza.ilockersecurenotes;

import static com.renneza.ilockersecurenotes.AppDriver.app;
import static com.renneza.ilockersecurenotes.AppDriver.followController;
import static com.renneza.ilockersecurenotes.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.android.AuthActivity;
import com.renneza.ilockersecurenotes.backup.BackupActivity;
import com.renneza.ilockersecurenotes.backup.drive.DrivePickerActivity;
import com.renneza.ilockersecurenotes.database.entity.NoteEntity;
import com.renneza.ilockersecurenotes.dropbox.FilesActivity;
import com.renneza.ilockersecurenotes.encryption.Encrypter;
import com.renneza.ilockersecurenotes.stubs.dropbox.DropboxServer;
import com.renneza.ilockersecurenotes.stubs.dropbox.DropboxSignIn;
import com.renneza.ilockersecurenotes.stubs.drive.DriveServer;
import com.renneza.ilockersecurenotes.stubs.drive.GoogleSignInService;
import com.renneza.ilockersecurenotes.ui.CreateNewNoteActivity;
import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.utils.DestructionServiceHelper;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Backups to Dropbox and Google Drive (their stand-in servers on this machine) and restores from them. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {

    /**
     * Folder returned by DropboxServer.start(); its file count is how the tests tell that an
     * upload arrived.
     */
    private File dropbox;
    /**
     * Folder returned by DriveServer.start(); the Drive test counts only its entries whose names
     * end in .json.
     */
    private File drive;
    /**
     * Set by openBackup; tap, signInToDropbox and noteKeyAndBackUp all use it, so openBackup has
     * to run before them.
     */
    private ActivityController<BackupActivity> backup;
    /** The key the backup dialog showed, as the user noted it. */
    private String notedKey;

    /**
     * Runs before each test, so file counts start at zero and no note, preference or Dropbox
     * sign-in result from an earlier test carries over.
     */
    @Before
    public void emptyAppAndServers() throws Exception {
        dropbox = DropboxServer.start();
        drive = DriveServer.start();
        // Removes what earlier tests uploaded, so assertions such as exactly one stored file hold
        // for this test alone.
        for (File file : dropbox.listFiles()) file.delete();
        for (File file : drive.listFiles()) file.delete();
        emptyApp();
        // Granted through Robolectric's shadow application, so any check the app makes for storage
        // access passes without a system dialog.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void backUpToDropbox() throws Exception {
        backUpTo(R.string.dropbox);

        File[] stored = dropbox.listFiles();
        assertEquals(1, stored.length);
        assertEquals("Dropbox", ((TextView) backup.get().findViewById(R.id.last_backup_place)).getText().toString());
        // The uploaded file's name is looked up under iLockerSecureNotes/Backup on external
        // storage, and no copy may be left there after the upload.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "iLockerSecureNotes/Backup/" + stored[0].getName()).exists());
    }

    @Test
    public void restoreFromDropboxIntoEmptiedApp() throws Exception {
        // A note is stored first so that the restore has something to bring back.
        addNote("Trip");
        backUpTo(R.string.dropbox);
        // Wiping after the backup removes the note and replaces the passphrase, so only the
        // restore can make the note show again.
        emptyApp();

        openBackup();
        tap(R.id.fab_restore, R.string.dropbox);
        signInToDropbox();
        // The file list opens only after the Dropbox sign-in that follows the restore choice.
        ActivityController<FilesActivity> files = followController(FilesActivity.class);
        RecyclerView list = files.get().findViewById(R.id.files_list);
        // One row is expected because the folder was emptied before the test and only one backup
        // was made.
        waitFor("the Dropbox folder's list", () -> list.getAdapter().getItemCount() == 1);
        // Backup file names start with "backup-", and tapText matches by prefix.
        tapText(list, "backup-");
        waitFor("the download", () -> files.get().isFinishing());
        // The finished file list's result is handed to the backup screen here, as the system would
        // on return.
        shadowOf(backup.get()).receiveResult(files.get().getIntent(), Activity.RESULT_OK, shadowOf(files.get()).getResultIntent());
        // Types the key that the backup dialog showed into the key dialog that is now the latest
        // one.
        restoreWithKey(notedKey);

        assertEquals("Restore backup successfully", ShadowToast.getTextOfLatestToast());
        assertNoteOpens("Trip");
    }

    @Test
    public void backUpToGoogleDrive() throws Exception {
        backUpTo(R.string.google_drive);

        // Only .json files are counted, and there must be exactly one.
        assertEquals(1, drive.listFiles((folder, name) -> name.endsWith(".json")).length);
        assertEquals("Drive", ((TextView) backup.get().findViewById(R.id.last_backup_place)).getText().toString());
        // After a Drive backup, the test expects the auto-backup switch to be disabled.
        assertFalse(backup.get().findViewById(R.id.auto_backup_switch).isEnabled());
    }

    @Test
    public void restoreFromGoogleDriveRefusesAWrongKey() throws Exception {
        addNote("Trip");
        backUpTo(R.string.google_drive);
        emptyApp();

        openBackup();
        tap(R.id.fab_restore, R.string.google_drive);
        DrivePickerActivity picker = followController(DrivePickerActivity.class).get();
        // The picker starts Google sign-in for a result; that request is taken from the shadow and
        // answered with GoogleSignInService.answer().
        Intent signIn = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(signIn, Activity.RESULT_OK, GoogleSignInService.answer());
        RecyclerView list = picker.findViewById(R.id.files_list);
        waitFor("the Drive file list", () -> list.getAdapter().getItemCount() == 1);

        tapText(list, "backup-");
        // This key is not the noted one, so the restore must fail with a toast and leave the
        // picker open for another try.
        restoreWithKey("0123456789ABCDEF");
        assertEquals("Restore backup failed!", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // The same row is tapped again to bring the key dialog back, this time for the right key.
        tapText(list, "backup-");
        restoreWithKey(notedKey);
        // With the right key, the picker finishes by itself once the restore is done.
        waitFor("the restore", picker::isFinishing);
        assertNoteOpens("Trip");
    }

    @Test
    public void drivePickerDestroyedDuringARestoreClosesItsProgressDialog() throws Exception {
        backUpTo(R.string.google_drive);
        // The passphrase in use at backup time. emptyApp makes a new one, and the restore writes
        // this one back, which is the signal the loop below waits for.
        String passphrase = SharedPrefsHelper.INSTANCE.getPassphrase(app());
        emptyApp();

        openBackup();
        tap(R.id.fab_restore, R.string.google_drive);
        ActivityController<DrivePickerActivity> picker = followController(DrivePickerActivity.class);
        Intent signIn = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
        shadowOf(picker.get()).receiveResult(signIn, Activity.RESULT_OK, GoogleSignInService.answer());
        RecyclerView list = picker.get().findViewById(R.id.files_list);
        waitFor("the Drive file list", () -> list.getAdapter().getItemCount() == 1);
        tapText(list, "backup-");
        Dialog keyDialog = ShadowDialog.getLatestDialog();
        ((TextView) keyDialog.findViewById(R.id.generated_numbers_tv)).setText(notedKey);
        keyDialog.findViewById(R.id.btn_restore_dialog).performClick();
        // The dialog that the restore button opens, which must be showing while the restore runs.
        Dialog restoring = ShadowDialog.getLatestDialog();
        assertTrue(restoring.isShowing());

        // the restore ends in the background while its answer waits on the main thread; the phone
        // turns then: the picker is destroyed and takes its dialog along
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 20 ms for up to 10 seconds until the stored passphrase matches the backed-up
        // one. Thread.sleep does not run the main looper, so the restore's reply stays queued.
        while (!passphrase.equals(SharedPrefsHelper.INSTANCE.getPassphrase(app())) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The picker is destroyed while that reply is still pending, and its progress dialog must
        // be closed by then.
        picker.pause().stop().destroy();
        assertFalse(restoring.isShowing());
    }

    // ---- the user's steps ----

    /** Drawer > Backup > the FAB's backup sheet > the place; its sign-in; the key dialog. */
    private void backUpTo(int place) {
        openBackup();
        tap(R.id.fab_backup, place);
        // Dropbox signs in through AuthActivity; Drive signs in through a request started for a
        // result on the backup screen itself.
        if (place == R.string.dropbox) {
            signInToDropbox();
        } else {
            Intent signIn = shadowOf(backup.get()).getNextStartedActivityForResult().intent;
            shadowOf(backup.get()).receiveResult(signIn, Activity.RESULT_OK, GoogleSignInService.answer());
            // Runs the main-looper work queued by the sign-in result before the key dialog is
            // read.
            AppDriver.idle();
        }
        noteKeyAndBackUp();
    }

    /** Drawer > Backup. */
    private void openBackup() {
        // Starts the app afresh on each call, so after emptyApp a restore begins from a new main
        // screen.
        MainActivity main = AppDriver.startApp();
        tapText(main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view), main.getString(R.string.backup));
        // Replaces the backup field, so every later step uses this screen.
        backup = followController(BackupActivity.class);
    }

    /** The FAB menu, one of its two mini FABs, then the item of the sheet it opens. */
    private void tap(int fab, int item) {
        // fab_main has to open the FAB menu before the mini FAB is clicked. idle lets the sheet
        // dialog appear before its item is looked up by text.
        backup.get().findViewById(R.id.fab_main).performClick();
        backup.get().findViewById(fab).performClick();
        AppDriver.idle();
        // The sheet is the latest dialog, and its row is found by the start of the place's string.
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), backup.get().getString(item));
    }

    /** Dropbox's sign-in (its stand-in) answers AuthActivity's web sign-in; the app comes back to the front. */
    private void signInToDropbox() {
        ActivityController<AuthActivity> auth = followController(AuthActivity.class);
        // AuthActivity's web sign-in request is taken from the shadow application.
        // DropboxSignIn.answer turns it into the intent that AuthActivity receives as a new
        // intent.
        Intent webSignIn = shadowOf(app()).getNextStartedActivity();
        auth.newIntent(DropboxSignIn.answer(webSignIn));
        // Pausing and then resuming the backup screen plays the user coming back to it after
        // sign-in.
        backup.pause().resume();
        AppDriver.idle();
    }

    /** The key dialog: note the key, tick that it is noted, back up; the status tells the end. */
    private void noteKeyAndBackUp() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Kept in notedKey for the restore tests.
        notedKey = ((TextView) dialog.findViewById(R.id.generated_numbers_tv)).getText().toString();
        // The checkbox is ticked before the backup button is pressed, as the dialog asks the user
        // to confirm the key is noted.
        dialog.findViewById(R.id.takeNoteCheckbox).performClick();
        dialog.findViewById(R.id.btn_backup_dialog).performClick();
        TextView status = backup.get().findViewById(R.id.bottom_text_view);
        // Waits until the status leaves the backing-up text, then requires the success text rather
        // than any other outcome.
        waitFor("the backup", () -> !status.getText().toString().equals(app().getString(R.string.data_is_backing_up)));
        assertEquals(app().getString(R.string.backed_up_notes_success), status.getText().toString());
    }

    private static void restoreWithKey(String key) {
        // Toasts are cleared first, so the wait below sees only this attempt's toast.
        ShadowToast.reset();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.generated_numbers_tv)).setText(key);
        dialog.findViewById(R.id.btn_restore_dialog).performClick();
        // Both the success toast and the failure toast start with "Restore backup", so the wait
        // ends either way and the caller checks which one appeared.
        waitFor("the restore's end", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Restore backup"));
    }

    /** The app started again shows the note in its list; a tap opens it in the editor. */
    private static void assertNoteOpens(String title) {
        MainActivity main = AppDriver.startApp();
        tapText(main.findViewById(R.id.note_list_recyclerview), title);
        // Following the tap must open the editor, and its title field must show the restored
        // title.
        CreateNewNoteActivity note = AppDriver.follow(CreateNewNoteActivity.class);
        assertEquals(title, ((TextView) note.findViewById(R.id.et_note_title)).getText().toString());
    }

    // ---- the app's data ----

    private static void emptyApp() throws Exception {
        // Room refuses queries on the main thread, so the tables are cleared on a worker.
        onIo(() -> {
            NoteApplication.getInstance().getDatabase().clearAllTables();
            return null;
        });
        // Deleting the preferences removes the passphrase, and the next line makes a new one, as
        // on a first run.
        SharedPrefsHelper.INSTANCE.deleteAllPrefs(app());
        DestructionServiceHelper.generatePassphraseIfNecessary(app());
        // a new process holds no Dropbox sign-in result
        AuthActivity.result = null;
        // Clears toasts so that restoreWithKey and the asserts never read a toast from before the
        // wipe.
        ShadowToast.reset();
    }

    private static void addNote(String title) throws Exception {
        // Encrypts with the current passphrase, as the editor stores notes; the note's text is the
        // title plus " text".
        Encrypter encrypter = new Encrypter(SharedPrefsHelper.INSTANCE.getPassphrase(app()));
        NoteEntity note = new NoteEntity();
        note.setNoteTitle(encrypter.encrypt(title));
        note.setNoteContent(encrypter.encrypt(title + " text"));
        note.setCreatedDate(new Date());
        note.setUpdatedDate(new Date());
        onIo(() -> NoteApplication.getInstance().getRepository().insertNote(note));
    }

    private static <T> T onIo(Callable<T> work) throws Exception {
        // Each call makes a new single-thread executor and blocks on its Future; an exception
        // thrown inside work surfaces as an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    // ---- the user's hand ----

    /** Lays the view out at phone size and taps the row holding a text that starts so. */
    private static void tapText(View root, String text) {
        // The view is measured and laid out three times at 1080x4000 px before the search, so rows
        // the lists create during layout are in place.
        for (int i = 0; i < 3; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 4000);
        }
        // Returns the first TextView in depth-first order whose text starts with the given text; a
        // missing row fails the assert below.
        View found = find(root, text);
        assertNotNull("no row showing " + text, found);
        while (!found.isClickable()) found = (View) found.getParent();
        found.performClick();
        AppDriver.idle();
    }

    private static View find(View view, String text) {
        // A view is tested before its children, and children are tested in order, so the first
        // match found wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
