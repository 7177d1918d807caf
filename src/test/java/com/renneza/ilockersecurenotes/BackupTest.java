/*
 * Drives the backup screen reached from the drawer. It checks the last-backup status, a local
 * backup under a shown key, a restore from a file picked in the picker, and the auto backup switch
 * with its schedules and worker. Setup grants storage permission, deletes the backup folder and
 * clears the backup preferences, since both outlive a test. Backups are checked by opening the zip
 * and decrypting the okTag in its data.json with the expected key. Database work runs on a
 * separate executor. Auto backup results are awaited through the worker's notification with id 1.
 */
package com.renneza.ilockersecurenotes;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.gson.JsonParser;
import com.renneza.ilockersecurenotes.backup.BackupActivity;
import com.renneza.ilockersecurenotes.backup.BackupHelper;
import com.renneza.ilockersecurenotes.database.AppDatabase;
import com.renneza.ilockersecurenotes.database.entity.EncryptedFile;
import com.renneza.ilockersecurenotes.database.entity.EncryptedFolder;
import com.renneza.ilockersecurenotes.database.entity.LabelEntity;
import com.renneza.ilockersecurenotes.database.entity.NoteEntity;
import com.renneza.ilockersecurenotes.database.entity.VoiceEntity;
import com.renneza.ilockersecurenotes.encryption.Encrypter;
import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.utils.FileUtils;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;
import com.renneza.ilockersecurenotes.worker.AutoBackupWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import io.reactivex.schedulers.Schedulers;

/** The backup screen from the drawer: status, local backup, restore from a picked file, auto backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private final SharedPrefsHelper prefs = SharedPrefsHelper.INSTANCE;
    /**
     * Local backups are expected in this folder under external storage, and the assertions compare
     * zip parents with it.
     */
    private final File backupDir = new File(Environment.getExternalStorageDirectory(), "iLockerSecureNotes/Backup");
    private AppDatabase db;

    @Before
    public void grantStorage() {
        // the user allowed storage access earlier
        shadowOf(AppDriver.app()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // external storage and SharedPrefsHelper's preferences outlive a test here
        FileUtils.INSTANCE.deleteDir(backupDir);
        // Clearing the last backup place and time brings the screen back to its no-backup state.
        prefs.setLastBackupPlace(AppDriver.app(), "");
        prefs.setLastBackupTime(AppDriver.app(), "");
        // Auto backup off with no schedule, so the screen starts from the weekly default.
        prefs.setEnabledAutoBackup(AppDriver.app(), false);
        prefs.setAutoBackupSchedule(AppDriver.app(), "");
        db = NoteApplication.getInstance().getDatabase();
    }

    @Test
    public void statusShowsNoBackupThenTheNewestZipInTheBackupFolder() throws Exception {
        ActivityController<BackupActivity> screen = openBackupScreen();
        BackupActivity backup = screen.get();
        // Before any backup the status section is hidden and the auto backup switch cannot be
        // used.
        assertEquals(View.GONE, backup.findViewById(R.id.last_backup_section).getVisibility());
        assertFalse(backup.findViewById(R.id.auto_backup_switch).isEnabled());
        assertEquals("Create backup notes every week", text(backup, R.id.mess_auto_backup_schedule));

        backupDir.mkdirs();
        File older = new File(backupDir, "backup-01012024-101.zip");
        File newer = new File(backupDir, "backup-02012024-101.zip");
        Files.write(older.toPath(), new byte[]{1});
        Files.write(newer.toPath(), new byte[]{1});
        // Both files were just written, so their times would be almost equal. Moving the older one
        // a minute back keeps its time clearly earlier, and newer is also last by name.
        assertTrue(older.setLastModified(System.currentTimeMillis() - 60_000));
        // The status is read again on resume, so a pause and resume picks up the new zips.
        screen.pause().resume();

        AppDriver.waitFor("last backup shown", () -> backup.findViewById(R.id.last_backup_section).getVisibility() == View.VISIBLE);
        // The status shows the full path of the newest zip.
        assertEquals(newer.getAbsolutePath(), text(backup, R.id.last_backup_place));
    }

    @Test
    public void localBackupWithNotedKeyWritesEncryptedZipAndShowsIt() throws Exception {
        saveNote("Groceries");
        BackupActivity backup = openBackupScreen().get();

        backup.findViewById(R.id.fab_main).performClick();
        backup.findViewById(R.id.fab_backup).performClick();
        tapSheetItem(R.string.backup_local_storage);
        Dialog keyDialog = ShadowDialog.getLatestDialog();
        TextView keyView = keyDialog.findViewById(R.id.generated_numbers_tv);
        String key = keyView.getText().toString();
        // The shown key is 16 characters of upper-case letters and digits.
        assertTrue(key, key.matches("[A-Z0-9]{16}"));
        // Tapping the key copies it to the clipboard as the primary clip's first item.
        keyView.performClick();
        ClipboardManager clipboard = AppDriver.app().getSystemService(ClipboardManager.class);
        assertEquals(key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        keyDialog.findViewById(R.id.btn_backup_dialog).performClick();
        // Without the "took note" box ticked, pressing backup only shows a toast and leaves the
        // dialog open.
        assertEquals("You must take note of secret key first", ShadowToast.getTextOfLatestToast());
        assertTrue(keyDialog.isShowing());
        keyDialog.findViewById(R.id.takeNoteCheckbox).performClick();
        keyDialog.findViewById(R.id.btn_backup_dialog).performClick();

        String success = AppDriver.app().getString(R.string.backed_up_notes_success);
        AppDriver.waitFor("backup banner", () -> success.equals(text(backup, R.id.bottom_text_view)));
        String zipPath = text(backup, R.id.last_backup_place);
        assertEquals(backupDir.getAbsolutePath(), new File(zipPath).getParent());
        assertTrue(backup.findViewById(R.id.auto_backup_switch).isEnabled());
        // The okTag in the new zip's data.json decrypts to "ok" with the shown key in lower case.
        assertEquals("ok", new Encrypter(key.toLowerCase()).decrypt(okTagOf(zipPath)));
    }

    @Test
    public void restoreFromPickedZipBringsBackNotesLabelsVoicesAndFiles() throws Exception {
        MainActivity main = AppDriver.startApp();
        File files = AppDriver.app().getFilesDir();
        // The label's id is kept so it can be looked up after the restore.
        long labelId = onDb(() -> db.labelDao().insertLabel(new LabelEntity(0, "Work", 2)));
        long noteId = saveNote("Groceries");
        // Three-byte files in filesDir that the voice row and the vault entry point to. The
        // restore must bring them back after emptyAppData deletes them.
        File voice = write(new File(files, "voice_1.enc"));
        File doc = write(new File(files, "doc.encrypted"));
        File thumb = write(new File(files, "doc_thumb.png"));
        // The root folder with id 1 appears through work the app starts on its own, so the test
        // waits for it.
        AppDriver.waitFor("vault root folder", () -> root() != null);
        onDb(() -> {
            db.voiceDao().insertVoice(new VoiceEntity(voice.getPath(), "memo", 3, noteId, new Date()));
            EncryptedFolder root = db.encryptedFolderDao().getEncryptedFolderByIdSync(1);
            // A folder's files are kept in its own list, so the new file is added to the root's
            // list and the whole folder is updated.
            root.getFiles().add(new EncryptedFile(1, doc.getPath(), thumb.getPath(), new Date(), ".pdf", "doc"));
            db.encryptedFolderDao().updateEncryptedFolder(root);
            return null;
        });
        // The backup is made directly with key "k3ykey" and the current passphrase; blockingFirst
        // gives the zip's path.
        String zip = new BackupHelper(db, db.labelDao(), db.noteDao(), db.voiceDao())
                .createBackup("k3ykey", prefs.getPassphrase(main)).subscribeOn(Schedulers.io()).blockingFirst();
        // Read before emptyAppData replaces the passphrase, so the restore can be shown to bring
        // it back.
        String passphrase = prefs.getPassphrase(main);
        emptyAppData();

        BackupActivity backup = openBackupScreen().get();
        pickForRestore(backup, zip);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.generated_numbers_tv)).setText("K3YKEY");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_restore_dialog).performClick();
        // Polls until a restore toast appears, then checks that its exact text is the success
        // message.
        AppDriver.waitFor("restore", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Restore backup"));
        assertEquals("Restore backup successfully", ShadowToast.getTextOfLatestToast());

        // The restore puts back the passphrase that was in place when the backup was made.
        assertEquals(passphrase, prefs.getPassphrase(backup));
        assertEquals("Work", onDb(() -> db.labelDao().getLabelByIdSync(labelId)).getName());
        // The voice row comes back tied to the same note id.
        assertEquals(noteId, (long) onDb(() -> db.voiceDao().getVoiceByPathSync(voice.getPath())).getNoteId());
        assertEquals(doc.getPath(), root().getFiles().get(0).getPath());
        // The files deleted by emptyAppData are written back to their old paths.
        assertTrue(voice.exists() && doc.exists() && thumb.exists());
        // the restored note shows its decrypted title in the list
        MainActivity again = AppDriver.startApp();
        // A new start lists the note under its plain title, which it can show only after
        // decrypting with the restored passphrase.
        AppDriver.waitFor("note in the list", () -> find(again.getWindow().getDecorView(), "Groceries") != null);
    }

    @Test
    public void restoreRefusesAFileThatIsNotAZipAndAWrongKey() throws Exception {
        saveNote("Groceries");
        String zip = new BackupHelper(db, db.labelDao(), db.noteDao(), db.voiceDao())
                .createBackup("rightkey", prefs.getPassphrase(AppDriver.app())).subscribeOn(Schedulers.io()).blockingFirst();
        // A file that is not a zip, written into the backup folder where the picker can mark it.
        File text = write(new File(backupDir, "notes.txt"));
        emptyAppData();
        String passphrase = prefs.getPassphrase(AppDriver.app());
        BackupActivity backup = openBackupScreen().get();

        pickForRestore(backup, text.getPath());
        assertEquals("Invalid backup file selected", ShadowToast.getTextOfLatestToast());
        // After the refusal the picker is still the latest dialog, so no key dialog was opened.
        assertTrue(ShadowDialog.getLatestDialog() instanceof FilePickerDialog);

        pickForRestore(backup, zip);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.generated_numbers_tv)).setText("WRONGKEY");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_restore_dialog).performClick();
        AppDriver.waitFor("refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Restore backup"));
        assertEquals("Restore backup failed!", ShadowToast.getTextOfLatestToast());
        // A wrong key leaves the emptied notes table empty.
        assertEquals(0, onDb(() -> db.noteDao().loadAllNotesSync()).size());
        // The failed restore keeps the current passphrase.
        assertEquals(passphrase, prefs.getPassphrase(AppDriver.app()));
    }

    @Test
    public void autoBackupSwitchAndScheduleRunTheWorkerWhichBacksUpAndNotifies() throws Exception {
        // an earlier local backup left its place and key
        prefs.setLastBackupPlace(AppDriver.app(), new File(backupDir, "backup-01012024-101.zip").getPath());
        prefs.setLastBackupTime(AppDriver.app(), "yesterday");
        prefs.setLastBackupGeneratedCode(AppDriver.app(), "lastkey");
        BackupActivity backup = openBackupScreen().get();
        CompoundButton autoSwitch = backup.findViewById(R.id.auto_backup_switch);
        assertTrue(autoSwitch.isEnabled());

        // Tapping the whole section toggles the switch.
        backup.findViewById(R.id.auto_backup_section).performClick();
        assertTrue(autoSwitch.isChecked());
        // WorkManager runs the first period at once
        String zipPath = waitForAutoBackup();
        // no schedule picked yet: weekly, as the screen says
        assertEquals("Create backup notes every week", text(backup, R.id.mess_auto_backup_schedule));
        // The unique work's repeat interval is 7 days for the weekly default.
        assertEquals(TimeUnit.DAYS.toMillis(7), activeInterval());
        assertEquals(backupDir.getPath(), new File(zipPath).getParent());
        // The worker's zip is encrypted with the last backup key, "lastkey".
        assertEquals("ok", new Encrypter("lastkey").decrypt(okTagOf(zipPath)));
        NotificationManager notifications = AppDriver.app().getSystemService(NotificationManager.class);
        // The worker posts its notification with id 1 on the channel named by the backup channel
        // string, and that channel must exist.
        String channel = shadowOf(notifications).getNotification(1).getChannelId();
        assertEquals(AppDriver.app().getString(R.string.backup_notification_channel), channel);
        assertNotNull(notifications.getNotificationChannel(channel));

        // Every day repeats each 1 day and every month each 30 days. Each pick runs the work again
        // and ends in a new notification.
        pickSchedule(backup, R.string.schedule_every_day, "Create backup notes every day", 1);
        pickSchedule(backup, R.string.schedule_every_month, "Create backup notes every month", 30);

        backup.findViewById(R.id.auto_backup_section).performClick();
        assertFalse(autoSwitch.isChecked());
        // Turning auto backup off hides the schedule section.
        assertEquals(View.GONE, backup.findViewById(R.id.auto_backup_schedule_section).getVisibility());
        // Each work entry under the unique name, including those replaced by earlier schedules,
        // ends as cancelled.
        AppDriver.waitFor("work cancelled", () -> unique().stream().allMatch(w -> w.getState() == WorkInfo.State.CANCELLED));
    }

    @Test
    public void autoBackupWorkerReportsSuccessOnlyWithItsBackupMade() throws Exception {
        // an earlier local backup left its place and key
        String earlier = new File(backupDir, "backup-01012024-101.zip").getPath();
        prefs.setLastBackupPlace(AppDriver.app(), earlier);
        prefs.setLastBackupGeneratedCode(AppDriver.app(), "lastkey");
        // The worker is built by hand, with a run attempt count of 1 and its own background
        // executor, so doWork can be called without WorkManager.
        AutoBackupWorker worker = new AutoBackupWorker(AppDriver.app(), new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(), null, null, null, null));

        // WorkManager runs doWork on a background thread and takes its result as the run's end
        assertEquals(ListenableWorker.Result.success(), onDb(worker::doWork));
        String zipPath = prefs.getLastBackupPlace(AppDriver.app());
        // The worker stores the place of its new zip, which differs from the earlier one.
        assertNotEquals(earlier, zipPath);
        assertEquals("ok", new Encrypter("lastkey").decrypt(okTagOf(zipPath)));
    }

    // ----- the user's steps -----

    private static ActivityController<BackupActivity> openBackupScreen() {
        MainActivity main = AppDriver.startApp();
        // The backup entry is a drawer row, found by its text.
        tapRow(main.getWindow().getDecorView(), AppDriver.app().getString(R.string.backup));
        return AppDriver.followController(BackupActivity.class);
    }

    /** Restore sheet > local storage > the picker, where the user ticks the file and presses select. */
    private static void pickForRestore(BackupActivity backup, String path) {
        backup.findViewById(R.id.fab_main).performClick();
        backup.findViewById(R.id.fab_restore).performClick();
        tapSheetItem(R.string.backup_local_storage);
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        // markFiles stands for ticking the file. Pressing select then hands the marked path to the
        // screen.
        picker.markFiles(Collections.singletonList(path));
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        // Runs what the screen posted after the pick, such as the key dialog or the refusal toast.
        AppDriver.idle();
    }

    private static void tapSheetItem(int name) {
        // The bottom sheet shows through posted work, so the main thread is run before it is
        // searched.
        AppDriver.idle();
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppDriver.app().getString(name));
    }

    /** Taps the list row (drawer, bottom sheet) that shows the text. */
    private static void tapRow(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            // If the text is not found, the root is laid out at 1080 by 1920 so the list can bind
            // its rows, and the search is repeated.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            view = find(root, text);
        }
        assertNotNull("no row " + text, view);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        view.performClick();
        AppDriver.idle();
    }

    private static View find(View view, String text) {
        // Depth-first search; the first TextView showing exactly this text wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(BackupActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // ----- the app's data -----

    private long saveNote(String title) throws Exception {
        Encrypter encrypter = new Encrypter(prefs.getPassphrase(AppDriver.app()));
        NoteEntity note = new NoteEntity();
        // Title and content are stored encrypted with the current passphrase, the form the list
        // decrypts.
        note.setNoteTitle(encrypter.encrypt(title));
        note.setNoteContent(encrypter.encrypt("milk, eggs"));
        note.setCreatedDate(new Date());
        note.setUpdatedDate(new Date());
        // The insert's returned row id becomes the note id used for the voice.
        return onDb(() -> db.noteDao().insertNote(note));
    }

    /** The vault's root folder, which the secure files tab makes on the app's start. */
    private EncryptedFolder root() {
        try {
            // Wrapped so waitFor's BooleanSupplier can call it without a checked exception.
            return onDb(() -> db.encryptedFolderDao().getEncryptedFolderByIdSync(1));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What clearing the app's data and starting it leaves: a new passphrase, the seeded label, an empty root folder. */
    private void emptyAppData() throws Exception {
        onDb(() -> {
            db.noteDao().deleteAllNotes();
            db.voiceDao().deleteAllVoices();
            db.labelDao().deleteCustomizedLabels();
            for (EncryptedFolder folder : db.encryptedFolderDao().getEncryptedFolderAllSync()) {
                // Keeps the root folder with id 1 and deletes every other folder.
                if (folder.getId() != 1) db.encryptedFolderDao().deleteEncryptedFolderById(folder.getId());
            }
            EncryptedFolder root = db.encryptedFolderDao().getEncryptedFolderByIdSync(1);
            if (root != null) {
                // The root stays, but its file list is emptied.
                root.getFiles().clear();
                db.encryptedFolderDao().updateEncryptedFolder(root);
            }
            return null;
        });
        // listFiles returns only the top level of filesDir, and delete removes files and empty
        // directories only.
        for (File file : AppDriver.app().getFilesDir().listFiles()) file.delete();
        // A new passphrase, unlike the one in the backup, so the restore can be seen to replace
        // it.
        prefs.setPassPhrase(AppDriver.app(), "new-install-passphrase");
    }

    /** Waits for the worker's "finished" notification; gives the backup's place. */
    private String waitForAutoBackup() {
        NotificationManager notifications = AppDriver.app().getSystemService(NotificationManager.class);
        String done = AppDriver.app().getString(R.string.backup_notification_complete);
        AppDriver.waitFor("auto backup notification", () -> {
            Notification n = shadowOf(notifications).getNotification(1);
            // The wait ends only when notification 1 shows the "complete" text, not while it shows
            // progress.
            return n != null && done.equals(shadowOf(n).getContentText().toString());
        });
        // The worker stores its zip's place in the preferences, where it is read back.
        return prefs.getLastBackupPlace(AppDriver.app());
    }

    private static String okTagOf(String zipPath) throws Exception {
        try (ZipFile zip = new ZipFile(zipPath)) {
            // The zip must have a data.json entry whose JSON object carries a string okTag.
            String json = new String(zip.getInputStream(zip.getEntry("data.json")).readAllBytes(), "UTF-8");
            return JsonParser.parseString(json).getAsJsonObject().get("okTag").getAsString();
        }
    }

    private List<WorkInfo> unique() {
        try {
            return WorkManager.getInstance(AppDriver.app()).getWorkInfosForUniqueWork("auto_backup").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Picks the schedule; the screen shows it and the work that runs again repeats every so many days. */
    private void pickSchedule(BackupActivity backup, int name, String message, long days) throws Exception {
        // Clearing the old notification makes waitForAutoBackup wait for the run caused by this
        // pick.
        AppDriver.app().getSystemService(NotificationManager.class).cancelAll();
        backup.findViewById(R.id.auto_backup_schedule_section).performClick();
        tapSheetItem(name);
        assertEquals(message, text(backup, R.id.mess_auto_backup_schedule));
        waitForAutoBackup();
        assertEquals(TimeUnit.DAYS.toMillis(days), activeInterval());
    }

    /** The repeat interval of the auto backup work that is not cancelled. */
    private long activeInterval() throws Exception {
        // Earlier schedules stay under the unique name as cancelled. The first work entry that is
        // not cancelled is the current one.
        WorkInfo active = unique().stream().filter(w -> w.getState() != WorkInfo.State.CANCELLED).findFirst().get();
        // The interval is read from the spec row in WorkManager's own database, off the main
        // thread.
        return onDb(() -> WorkManagerImpl.getInstance(AppDriver.app())
                .getWorkDatabase().workSpecDao().getWorkSpec(active.getId().toString()).intervalDuration);
    }

    private static <T> T onDb(Callable<T> work) throws Exception {
        // Room refuses queries on the main thread, as on a device
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        // Three bytes of 7 are enough content to show that a file was restored.
        Files.write(file.toPath(), new byte[]{7, 7, 7});
        return file;
    }
}
