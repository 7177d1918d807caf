/*
 * Helpers that play the user on the main screen's note list and in the note editor, and read what
 * the app saved in its Room database. Screen lookups lay the view tree out at 480x3000 px and
 * search it depth-first with a predicate; a tap is followed by AppDriver.idle so the main looper
 * runs what it queued. Database work goes through the one shared executor DB, because Room refuses
 * the main thread. Stored titles are encrypted with the passphrase from SharedPrefsHelper, so
 * titleOf decrypts them with a fresh Encrypter before waitForNote compares them.
 */
package com.renneza.ilockersecurenotes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.ilockersecurenotes.database.entity.NoteEntity;
import com.renneza.ilockersecurenotes.database.entity.VoiceEntity;
import com.renneza.ilockersecurenotes.encryption.Encrypter;
import com.renneza.ilockersecurenotes.ui.CreateNewNoteActivity;
import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.ui.NoteListFragment;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/** Plays the user on the note list and the note editor, and reads what the app stored. */
final class EditorDriver {

    /**
     * A single thread shared for the whole run, so queries run one at a time in the order they
     * were submitted.
     */
    private static final ExecutorService DB = Executors.newSingleThreadExecutor();

    private EditorDriver() {
    }

    /**
     * Lays the whole window out so the fragments' views have sizes, then returns the view of the
     * first NoteListFragment found, or fails when there is none.
     */
    static View noteList(MainActivity main) {
        layout(main.getWindow().getDecorView());
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NoteListFragment) return fragment.requireView();
        }
        throw new AssertionError("no note list");
    }

    static ActivityController<CreateNewNoteActivity> openNewNote(MainActivity main) {
        noteList(main).findViewById(R.id.fab_button).performClick();
        return AppDriver.followController(CreateNewNoteActivity.class);
    }

    static ActivityController<CreateNewNoteActivity> openNote(MainActivity main, String title) {
        // Waits because the card can appear only after later main-looper work; card is called
        // again below so the tap hits the current view.
        AppDriver.waitFor("the card " + title, () -> card(main, title) != null);
        card(main, title).performClick();
        return AppDriver.followController(CreateNewNoteActivity.class);
    }

    /** The list's card that shows this title, or null. */
    static View card(MainActivity main, String title) {
        // A title view matches only if it is shown and its text equals the title exactly. The loop
        // then climbs to the ancestor whose parent is a RecyclerView, which is the card row.
        View found = find(noteList(main), view -> view.getId() == R.id.note_title_textview
                && view.isShown() && title.contentEquals(((TextView) view).getText()));
        while (found != null && !(found.getParent() instanceof RecyclerView)) found = (View) found.getParent();
        return found;
    }

    static View find(View root, Predicate<View> wanted) {
        // The root is tested before its children, so an outer match wins over an inner one.
        if (wanted.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View findText(View root, String text) {
        // Unlike the search in CloudBackupTest, this needs exact equality, not a prefix.
        layout(root);
        return find(root, view -> view instanceof TextView && view.isShown()
                && text.contentEquals(((TextView) view).getText()));
    }

    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        // The EXACTLY specs make the root measure 480x3000 px, and it is placed at that size.
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    static String text(Activity activity, int field) {
        return ((TextView) activity.findViewById(field)).getText().toString();
    }

    static String text(Dialog dialog, int field) {
        return ((TextView) dialog.findViewById(field)).getText().toString();
    }

    /** Back from the editor: it finishes and goes through pause, stop and destroy. */
    static void goBack(ActivityController<? extends Activity> controller) {
        // onBackPressed lets the activity finish in its own way, and the controller then runs the
        // pause, stop and destroy callbacks.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        AppDriver.idle();
    }

    /** Taps an item of the editor's attach menu (the popup under btn_attach). */
    static void attach(Activity editor, int itemId) {
        editor.findViewById(R.id.btn_attach).performClick();
        // The attach popup's content is a ListView whose items are MenuItems, matched by id.
        ListView items = (ListView) shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                // Clicks by position without a row view, passing the position as the id too.
                items.performItemClick(null, i, i);
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no attach item " + itemId);
    }

    static Dialog latestDialog() {
        // Idles first so that a dialog opened by queued work is the one returned.
        AppDriver.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the button of the app's two-button dialog (DialogManager). */
    static void answerDialog(int button) {
        latestDialog().findViewById(button).performClick();
        AppDriver.idle();
    }

    /** The system's permission dialog: the user allows what the activity asked for. */
    static void allowRequestedPermissions(Activity activity) {
        // Takes the next started activity off the shadow's queue before the permission request is
        // read.
        shadowOf(activity).getNextStartedActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(AppDriver.app()).grantPermissions(request.requestedPermissions);
        // Every requested permission is reported as granted, in the order in which it was
        // requested.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Delivers the answer to the activity directly, as the system does once the dialog closes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        AppDriver.idle();
    }

    static Encrypter encrypter() {
        return new Encrypter(SharedPrefsHelper.INSTANCE.getPassphrase(AppDriver.app()));
    }

    /**
     * The stored title decrypted, or "" for a note of an earlier test: the database outlives a
     * test, the passphrase does not.
     */
    static String titleOf(NoteEntity note) {
        try {
            return encrypter().decrypt(note.getNoteTitle());
        } catch (Exception e) {
            return "";
        }
    }

    static NoteEntity waitForNote(String title, Predicate<NoteEntity> wanted) {
        List<NoteEntity> found = new ArrayList<>();
        // found is cleared on each try, so it holds only the matches from the latest database
        // read.
        AppDriver.waitFor("note " + title, () -> {
            found.clear();
            storedNotes().stream().filter(note -> title.equals(titleOf(note)) && wanted.test(note)).forEach(found::add);
            return !found.isEmpty();
        });
        // Exactly one stored note may have that title and pass the predicate; two such notes fail
        // here.
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** Runs a query off the main thread, as Room requires, and waits for it. */
    static <T> T onDb(java.util.concurrent.Callable<T> query) {
        try {
            // Blocks the caller until the query ends; any failure, including the query's own
            // exception, becomes an AssertionError.
            return DB.submit(query).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static List<NoteEntity> storedNotes() {
        return onDb(() -> NoteApplication.getInstance().getDatabase().noteDao().loadAllNotesSync());
    }

    static List<VoiceEntity> storedVoices() {
        return onDb(() -> NoteApplication.getInstance().getDatabase().voiceDao().loadAllVoicesSync());
    }

    /** A note stored as the editor stores one: title and text encrypted. */
    static long storeNote(String title, String content, Long... labels) {
        NoteEntity note = new NoteEntity();
        note.setNoteTitle(encrypter().encrypt(title));
        note.setNoteContent(encrypter().encrypt(content));
        note.setCreatedDate(new java.util.Date());
        note.setUpdatedDate(new java.util.Date());
        // The label ids are copied into a mutable ArrayList, not the fixed-size list returned by
        // Arrays.asList.
        note.setLabelList(new ArrayList<>(Arrays.asList(labels)));
        return onDb(() -> NoteApplication.getInstance().getRepository().insertNote(note));
    }

    static long storeLabel(String name, int color) {
        return onDb(() -> NoteApplication.getInstance().getRepository()
                .insertLabel(new com.renneza.ilockersecurenotes.database.entity.LabelEntity(0, name, color)));
    }
}
