/*
 * Drives the secure files tab of MainActivity under Robolectric. It acts as the user through taps
 * on list rows, the bottom sheet and dialogs, and it also plays the document picker, the content
 * provider and the system that runs EncryptDecryptFileService. Before each test, openFilesTab
 * empties the database and its id counters so the root folder comes back as row 1, selects the
 * second tab, and keeps the FileListFragment in the files field for every helper. Assertions read
 * both what the fragment's RecyclerViews show and what root() loads from the repository. Adding or
 * exporting a file needs runStartedService after the app starts the service, because Robolectric
 * only records that start.
 */
package com.renneza.ilockersecurenotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.renneza.ilockersecurenotes.database.AppDatabase;
import com.renneza.ilockersecurenotes.database.entity.EncryptedFile;
import com.renneza.ilockersecurenotes.database.entity.EncryptedFolder;
import com.renneza.ilockersecurenotes.services.EncryptDecryptFileService;
import com.renneza.ilockersecurenotes.ui.FileListFragment;
import com.renneza.ilockersecurenotes.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/** The secure files tab (F1-F6): folders, and files encrypted into the app and exported back. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * The activity from AppDriver.startApp for the current test; every shadow and view lookup in
     * the helpers goes through it.
     */
    private MainActivity main;
    /**
     * Set in openFilesTab from the attached fragments; helpers call requireView on it, so it must
     * be found before any helper runs, or the first one throws on null.
     */
    private FileListFragment files;

    @Before
    public void openFilesTab() throws Exception {
        // the database outlives a test in Robolectric's sandbox: start empty, the root to be made as id 1
        Executors.newSingleThreadExecutor().submit(() -> {
            // Done on a one-off executor and awaited with get(), so the tables are empty before
            // startApp lets the app create its root folder.
            AppDatabase database = NoteApplication.getInstance().getDatabase();
            database.clearAllTables();
            // Resets the AUTOINCREMENT counters; without it the new root would get a higher id,
            // and root(), which loads id 1, would read no row or the wrong one.
            database.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM sqlite_sequence");
        }).get();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // only real images decode, as on a device
        main = AppDriver.startApp();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppDriver.idle();
        // Picks the files fragment out of all fragments the activity holds after the tab switch;
        // if several match, the last one wins.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FileListFragment) files = (FileListFragment) fragment;
        }
        // The root folder's breadcrumb is only its name, so this wait also confirms that the root
        // row exists before a test begins.
        AppDriver.waitFor("the root folder", () -> "Secure docs".equals(breadcrumb()));
    }

    @Test
    public void browseOpensSubFolderAndBackReturnsToParentThenLeaves() {
        createFolder("Work");
        // Opening a folder is a plain click on its row. A long click opens the folder's sheet
        // instead, as the rename and delete tests use it.
        tap(R.id.rvFolder, "Work").performClick();
        // the breadcrumb changes at the tap, the list when the sub-folder's rows have loaded
        AppDriver.waitFor("Work opened", () -> "Secure docs / Work".equals(breadcrumb())
                && list(R.id.rvFolder).getAdapter().getItemCount() == 0);

        // The first back press moves up one folder and keeps the activity; only a back press at
        // the root finishes it.
        main.onBackPressed();
        AppDriver.waitFor("back at the root", () -> names(R.id.rvFolder).contains("Work"));
        assertEquals("Secure docs", breadcrumb());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void createdFolderIsListedAndCountedInItsParent() {
        createFolder("Work");
        // A new folder row counts its direct children: none yet, so "0 items".
        assertEquals("0 items", text(tap(R.id.rvFolder, "Work"), R.id.tvItemCount));
        tap(R.id.rvFolder, "Work").performClick();
        AppDriver.waitFor("Work opened", () -> breadcrumb().endsWith("Work") && names(R.id.rvFolder).isEmpty());
        createFolder("Plans");

        main.onBackPressed();
        // After Plans is made inside Work, the parent row reads "1 item", in the singular form.
        AppDriver.waitFor("Work counts Plans", () -> names(R.id.rvFolder).contains("Work")
                && "1 item".equals(text(tap(R.id.rvFolder, "Work"), R.id.tvItemCount)));
        // The root still counts one item, because Plans is counted in Work and not in the root.
        assertEquals(1, root().getItemCount());
    }

    @Test
    public void addedFileIsEncryptedIntoTheAppWithItsThumbnail() throws Exception {
        // A blank 64 by 48 image written as real PNG bytes, so it decodes under the strict bitmap
        // setting and a thumbnail can be made.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        EncryptedFile file = addFile("photo.png", png.toByteArray());

        // The picked name is split at its dot: "photo.png" becomes display name "photo" and
        // extension ".png", and the stored copy is that name plus ".encrypted" in filesDir.
        assertEquals("photo", file.getDisplayName());
        assertEquals(".png", file.getExtension());
        assertEquals(new File(main.getFilesDir(), "photo.png.encrypted").getAbsolutePath(), file.getPath());
        // A size different from the plain PNG shows that the stored bytes are not a plain copy.
        assertNotEquals(png.size(), new File(file.getPath()).length());
        assertTrue(new File(file.getThumbPath()).exists());
        // With a thumbnail the row shows its image, which is why names() leaves out rows whose
        // name is hidden.
        assertEquals(View.VISIBLE, rows(list(R.id.rvFile)).get(0).findViewById(R.id.thumb).getVisibility());
        assertEquals(1, root().getItemCount());
    }

    @Test
    public void filesEncryptedInOneStartAreAllFiledAndCounted() {
        // 3 << 20 is 3,145,728 bytes per document, and the same array backs all three streams.
        byte[] content = new byte[3 << 20]; // a few megabytes, as a photo or a document has
        ArrayList<String> documents = new ArrayList<>();
        for (String name : List.of("a.jpg", "b.jpg", "c.jpg")) {
            Uri document = Uri.parse("content://documents/" + name);
            shadowOf(main.getContentResolver()).setCursor(document, new DisplayNameCursor(name));
            shadowOf(main.getContentResolver()).registerInputStreamSupplier(document, () -> new ByteArrayInputStream(content));
            documents.add(document.toString());
        }
        // Folder id 1 is the root, and the URIs travel as strings in a single list extra.
        main.startService(new Intent(main, EncryptDecryptFileService.class)
                .putExtra(EncryptDecryptFileService.EXTRA_FOLDER_ID, 1L)
                .putStringArrayListExtra(EncryptDecryptFileService.EXTRA_URIS_TO_ENCRYPT, documents));
        runStartedService();

        List<String> filed = new ArrayList<>();
        for (EncryptedFile file : root().getFiles()) filed.add(file.getDisplayName());
        // The files are filed in the order they were sent, and each one is counted in its folder.
        assertEquals(List.of("a", "b", "c"), filed);
        assertEquals(3, root().getItemCount());
    }

    @Test
    public void aSecondFileOfTheSameNameLeavesTheFirstOneIntact() throws Exception {
        EncryptedFile first = addFile("notes.txt", "first".getBytes());
        // Same picked name twice; the second copy must get its own path, so the first file's
        // encrypted bytes are not overwritten.
        EncryptedFile second = addFile("notes.txt", "second".getBytes());

        assertNotEquals(first.getPath(), second.getPath());
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        // The first copy is decrypted with the encrypter from EditorDriver and must still hold
        // "first".
        EditorDriver.encrypter().decryptStream(new FileInputStream(first.getPath()), decrypted);
        assertEquals("first", decrypted.toString());
    }

    @Test
    public void exportWritesTheDecryptedBytesToTheChosenDocument() {
        // A non-zero pattern, byte (i * 31): for example i = 9 gives 279, stored as 23. A dropped,
        // added or shifted byte then changes the comparison.
        byte[] content = new byte[5003];
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 31);
        addFile("notes.txt", content);

        tap(R.id.rvFile, "notes").performClick();
        chooseInSheet(R.string.decrypt_file);
        // Export asks for a target with ACTION_CREATE_DOCUMENT and suggests the display name, an
        // underscore, digits and the extension.
        IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertTrue(create.intent.getStringExtra(Intent.EXTRA_TITLE).matches("notes_\\d+\\.txt"));
        Uri chosen = Uri.parse("content://documents/export");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Whatever the service writes to the chosen URI lands in this buffer.
        shadowOf(main.getContentResolver()).registerOutputStream(chosen, written);
        // Plays the user choosing a document. The app then starts the service, which does the
        // decrypting and writing.
        shadowOf(main).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        runStartedService();

        assertArrayEquals(content, written.toByteArray());
    }

    @Test
    public void renameFileAndFolder() {
        addFile("notes.txt", "draft".getBytes());
        tap(R.id.rvFile, "notes").performClick();
        chooseInSheet(R.string.rename);
        // The same dialog serves for both renames; btn_change applies the text in edt_name.
        fillDialog("minutes", R.id.btn_change);
        AppDriver.waitFor("file renamed", () -> names(R.id.rvFile).contains("minutes"));

        createFolder("Work");
        tap(R.id.rvFolder, "Work").performLongClick();
        chooseInSheet(R.string.rename);
        // For a folder the dialog's title reads change_folder_name, so the check tells a folder
        // rename apart from a file rename.
        assertEquals(main.getString(R.string.change_folder_name), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edt_title)).getText().toString());
        fillDialog("Projects", R.id.btn_change);
        AppDriver.waitFor("folder renamed", () -> names(R.id.rvFolder).contains("Projects"));
        // Renaming the folder leaves the stored name of the file renamed before it unchanged.
        assertEquals("minutes", root().getFiles().get(0).getDisplayName());
    }

    @Test
    public void deleteFileWithItsEncryptedCopyAndFolderAfterConfirm() {
        EncryptedFile file = addFile("notes.txt", "draft".getBytes());
        tap(R.id.rvFile, "notes").performClick();
        chooseInSheet(R.string.delete_file);
        // The positive button confirms the delete; no delete happens before this click.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        AppDriver.waitFor("file gone", () -> list(R.id.rvFile).getAdapter().getItemCount() == 0);
        // Deleting the entry also removes its encrypted copy from filesDir.
        assertFalse(new File(file.getPath()).exists());

        createFolder("Work");
        tap(R.id.rvFolder, "Work").performLongClick();
        chooseInSheet(R.string.delete_folder);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        // After both deletes the root's count drops back to 0, so each delete also updates the
        // count.
        AppDriver.waitFor("folder gone and uncounted", () -> names(R.id.rvFolder).isEmpty() && root().getItemCount() == 0);
    }

    @Test
    public void blankFolderNameAndCancelledDeleteChangeNothing() {
        // The helper createFolder is not used here, since it waits for a new row and a blank name
        // must never add one.
        files.requireView().findViewById(R.id.fab_button).performClick();
        chooseInSheet(R.string.create_new_folder);
        fillDialog("  ", R.id.btn_create);
        addFile("notes.txt", "draft".getBytes());

        tap(R.id.rvFile, "notes").performClick();
        chooseInSheet(R.string.delete_file);
        // The negative button dismisses the confirm and must leave both the list row and the file
        // on disk.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_negative).performClick();
        AppDriver.idle();

        assertTrue(names(R.id.rvFolder).isEmpty());
        assertEquals(List.of("notes"), names(R.id.rvFile));
        assertTrue(new File(root().getFiles().get(0).getPath()).exists());
    }

    @Test
    public void toolbarSearchFiltersFoldersAndFiles() {
        createFolder("Work");
        createFolder("Home");
        addFile("workplan.txt", "x".getBytes());
        addFile("recipe.txt", "y".getBytes());

        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // "WOR" is upper case, yet it matches "Work" and "workplan", so the filter ignores case;
        // "Home" and "recipe" must drop out. Passing false sets the query without submitting it.
        search.setQuery("WOR", false);

        assertEquals(List.of("Work"), names(R.id.rvFolder));
        assertEquals(List.of("workplan"), names(R.id.rvFile));
    }

    // --- the user's hand, and the other apps Robolectric plays ---

    private void createFolder(String name) {
        // Returns only once the folder list has grown by one, so a name the app rejects would
        // leave this wait unmet.
        int before = names(R.id.rvFolder).size();
        files.requireView().findViewById(R.id.fab_button).performClick();
        chooseInSheet(R.string.create_new_folder);
        fillDialog(name, R.id.btn_create);
        AppDriver.waitFor("folder " + name, () -> names(R.id.rvFolder).size() == before + 1);
    }

    /** Adds a file as the user does; the document picker offers a document with this name and content. */
    private EncryptedFile addFile(String name, byte[] content) {
        Uri document = Uri.parse("content://documents/" + name);
        shadowOf(main.getContentResolver()).setCursor(document, new DisplayNameCursor(name));
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(document, () -> new ByteArrayInputStream(content));
        // The new file is expected at index before, which relies on root().getFiles() keeping
        // insertion order.
        int before = root().getFiles().size();

        files.requireView().findViewById(R.id.fab_button).performClick();
        chooseInSheet(R.string.add_file);
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document));
        runStartedService();

        AppDriver.waitFor("file listed", () -> list(R.id.rvFile).getAdapter().getItemCount() == before + 1);
        return root().getFiles().get(before);
    }

    /** The system's part: runs the service the app started, in the foreground, until it stops itself. */
    private void runStartedService() {
        // Takes the oldest service start that has not been read yet and checks that it targets the
        // encryption service.
        Intent started = shadowOf(AppDriver.app()).getNextStartedService();
        assertEquals(EncryptDecryptFileService.class.getName(), started.getComponent().getClassName());
        // Builds the service from the app's own intent and calls onStartCommand with flags 0 and
        // start id 1.
        EncryptDecryptFileService service = Robolectric.buildService(EncryptDecryptFileService.class, started)
                .create().startCommand(0, 1).get();
        // The service must put itself in the foreground with a notification before it works.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The test is done only once the service calls stopSelf; the idle after that lets the UI
        // show the result.
        AppDriver.waitFor("service done", () -> shadowOf(service).isStoppedBySelf());
        AppDriver.idle();
    }

    private void chooseInSheet(int itemName) {
        // Idling first lets the sheet's fragment transaction commit; otherwise the tag lookup
        // finds nothing and the test fails on null.
        AppDriver.idle();
        Fragment sheet = main.getSupportFragmentManager().findFragmentByTag("SettingBottomSheetDialogFragment");
        RecyclerView items = sheet.requireView().findViewById(R.id.list);
        // Items are matched by their label, resolved from the string resource, not by position.
        find(items, R.id.text, main.getString(itemName)).performClick();
        AppDriver.idle();
    }

    private void fillDialog(String name, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edt_name)).setText(name);
        dialog.findViewById(button).performClick();
        AppDriver.idle();
    }

    private String breadcrumb() {
        return ((TextView) files.requireView().findViewById(R.id.tv_folder_tree)).getText().toString();
    }

    private RecyclerView list(int id) {
        // Measuring and laying out at 1080 by 4000 pixels makes the RecyclerView bind its rows.
        // Without it, findViewHolderForAdapterPosition returns null and rows() fails.
        RecyclerView list = files.requireView().findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private View tap(int listId, String name) {
        return find(list(listId), R.id.tvName, name);
    }

    private static View find(RecyclerView list, int textId, String text) {
        for (View row : rows(list)) {
            if (text.equals(text(row, textId))) return row;
        }
        // A missing row fails the test with its text, rather than returning null to the caller.
        throw new AssertionError("no row " + text);
    }

    private static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only works for rows bound by the layout in list(); rows below 4000 pixels would have
            // no view holder.
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /** The names shown in the list's rows (a file with a thumbnail shows none). */
    private List<String> names(int listId) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list(listId))) {
            // A hidden name field is skipped, so a file shown by its thumbnail adds no entry.
            if (row.findViewById(R.id.tvName).getVisibility() == View.VISIBLE) names.add(text(row, R.id.tvName));
        }
        return names;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static EncryptedFolder root() {
        try {
            // The repository's sync read runs off the main thread and is awaited. Any failure is
            // rethrown as an AssertionError, so tests need not declare the exception.
            return Executors.newSingleThreadExecutor().submit(() ->
                    NoteApplication.getInstance().getRepository().getEncryptedFolderByIdSync(1)).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the document provider answers for the picked document: its display name. */
    private static final class DisplayNameCursor extends BaseCursor {
        private final String name;

        DisplayNameCursor(String name) {
            this.name = name;
        }

        /**
         * moveToFirst always succeeds, so there is exactly one row.
         */
        @Override public boolean moveToFirst() { return true; }
        /**
         * Only DISPLAY_NAME gets an index, 0; any other column answers -1.
         */
        @Override public int getColumnIndex(String column) { return MediaStore.MediaColumns.DISPLAY_NAME.equals(column) ? 0 : -1; }
        /**
         * Returns the name for any column index.
         */
        @Override public String getString(int column) { return name; }
        /**
         * Closing does nothing, so the app may close the cursor as it likes.
         */
        @Override public void close() { }
    }
}
