/*
 * Checks the note editor as a user reaches it from the note list: creating, reopening and editing
 * notes, taking shared text, colour, favourite, trash and label chips, and the untouched new note
 * that is never stored. Notes are seeded with storeNote and storeLabel. Each test opens the editor
 * through openNewNote or openNote, acts on its views and leaves it with goBack or the delete
 * button. It then waits for the stored note, matched by its decrypted title, and for the list card
 * to follow. Activities the editor starts are built by hand from the captured intent, and their
 * results are passed back with receiveResult.
 */
package com.renneza.ilockersecurenotes;

import static com.renneza.ilockersecurenotes.EditorDriver.answerDialog;
import static com.renneza.ilockersecurenotes.EditorDriver.card;
import static com.renneza.ilockersecurenotes.EditorDriver.encrypter;
import static com.renneza.ilockersecurenotes.EditorDriver.findText;
import static com.renneza.ilockersecurenotes.EditorDriver.goBack;
import static com.renneza.ilockersecurenotes.EditorDriver.latestDialog;
import static com.renneza.ilockersecurenotes.EditorDriver.layout;
import static com.renneza.ilockersecurenotes.EditorDriver.noteList;
import static com.renneza.ilockersecurenotes.EditorDriver.openNewNote;
import static com.renneza.ilockersecurenotes.EditorDriver.openNote;
import static com.renneza.ilockersecurenotes.EditorDriver.storeLabel;
import static com.renneza.ilockersecurenotes.EditorDriver.storeNote;
import static com.renneza.ilockersecurenotes.EditorDriver.text;
import static com.renneza.ilockersecurenotes.EditorDriver.type;
import static com.renneza.ilockersecurenotes.EditorDriver.waitForNote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.renneza.ilockersecurenotes.database.entity.NoteEntity;
import com.renneza.ilockersecurenotes.ui.CreateNewNoteActivity;
import com.renneza.ilockersecurenotes.ui.LabelChooseActivity;
import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.ui.TrashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

/** The note editor, reached from the note list as the user reaches it (jobs N2-N7, N12). */
@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {

    /**
     * Leaving the editor with back is what saves the note, and the editor must then be finishing.
     */
    @Test
    public void newNoteFromTheFabIsStoredEncryptedAndListed() {
        MainActivity main = AppDriver.startApp();
        ActivityController<CreateNewNoteActivity> editor = openNewNote(main);
        type(editor.get(), R.id.et_note_title, "Groceries");
        type(editor.get(), R.id.et_note_content, "milk, eggs");
        goBack(editor);
        assertTrue(editor.get().isFinishing());

        NoteEntity note = waitForNote("Groceries", stored -> true);
        // waitForNote matches by the decrypted title, while the stored title field holds
        // ciphertext, hence not equal to the plain text.
        assertNotEquals("Groceries", note.getNoteTitle());
        assertEquals("milk, eggs", encrypter().decrypt(note.getNoteContent()));
        AppDriver.waitFor("the card", () -> card(main, "Groceries") != null);
        // The card shows the decrypted content as well as the title.
        assertNotNull(findText(card(main, "Groceries"), "milk, eggs"));
    }

    @Test
    public void tappedNoteOpensDecryptedAndEditsAreSaved() {
        storeNote("Plans", "call Anna");
        MainActivity main = AppDriver.startApp();
        ActivityController<CreateNewNoteActivity> editor = openNote(main, "Plans");
        // The text is decrypted and filled asynchronously, so the content is awaited before the
        // title is checked.
        AppDriver.waitFor("the note text", () -> text(editor.get(), R.id.et_note_content).equals("call Anna"));
        assertEquals("Plans", text(editor.get(), R.id.et_note_title));

        type(editor.get(), R.id.et_note_content, "call Anna at six");
        goBack(editor);
        // The edit is saved on back, and the list card refreshes to the new content.
        waitForNote("Plans", note -> encrypter().decrypt(note.getNoteContent()).equals("call Anna at six"));
        AppDriver.waitFor("the edited card", () -> findText(card(main, "Plans"), "call Anna at six") != null);
    }

    @Test
    public void textSharedByAnotherAppBecomesANote() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Shared line");
        // The package manager resolves a plain-text ACTION_SEND to the editor first, so the
        // manifest filter is checked as well as the activity.
        List<ResolveInfo> targets = AppDriver.app().getPackageManager().queryIntentActivities(share, 0);
        assertEquals(CreateNewNoteActivity.class.getName(), targets.get(0).activityInfo.name);

        // The editor is built from the share intent aimed at the resolved class, as the system
        // would start it, and its content field takes EXTRA_TEXT.
        ActivityController<CreateNewNoteActivity> editor = Robolectric.buildActivity(CreateNewNoteActivity.class,
                share.setClassName(AppDriver.app(), targets.get(0).activityInfo.name)).setup();
        assertEquals("Shared line", text(editor.get(), R.id.et_note_content));
        type(editor.get(), R.id.et_note_title, "From the browser");
        goBack(editor);
        waitForNote("From the browser", note -> encrypter().decrypt(note.getNoteContent()).equals("Shared line"));
    }

    @Test
    public void pickedColourIsSavedAndShownWhenTheNoteOpensAgain() {
        MainActivity main = AppDriver.startApp();
        ActivityController<CreateNewNoteActivity> editor = openNewNote(main);
        type(editor.get(), R.id.et_note_title, "Colourful");
        editor.get().findViewById(R.id.btn_note_color).performClick();
        Dialog picker = latestDialog();
        layout(picker.getWindow().getDecorView());
        RecyclerView colours = picker.findViewById(R.id.recycler_view_colors);
        // Child index 2 is the third circle and is stored as colour 3, so colours are numbered
        // from 1 here. The dialog closes on the pick.
        colours.getChildAt(2).findViewById(R.id.img_circle).performClick();
        assertFalse(picker.isShowing());

        waitForNote("Colourful", note -> note.getColor() == 3);
        goBack(editor);
        ActivityController<CreateNewNoteActivity> again = openNote(main, "Colourful");
        ImageView colourButton = again.get().findViewById(R.id.btn_note_color);
        // On reopening, the colour button must carry cateColor3 as an SRC_IN filter, compared by
        // filter equality.
        PorterDuffColorFilter colour3 = new PorterDuffColorFilter(
                ContextCompat.getColor(main, R.color.cateColor3), PorterDuff.Mode.SRC_IN);
        AppDriver.waitFor("colour 3 on the button", () -> colour3.equals(colourButton.getColorFilter()));
    }

    @Test
    public void favouriteFromTheEditorShowsUnderTheFavouriteFilter() {
        MainActivity main = AppDriver.startApp();
        ActivityController<CreateNewNoteActivity> editor = openNewNote(main);
        type(editor.get(), R.id.et_note_title, "Loved");
        ImageView favourite = editor.get().findViewById(R.id.btn_favorite_icon);
        favourite.performClick();
        // The icon switches to the unfavourite drawable once the note is a favourite.
        AppDriver.waitFor("the unfavourite icon", () ->
                shadowOf(favourite.getDrawable()).getCreatedFromResId() == R.drawable.ic_unfavorite_black_24dp);
        goBack(editor);
        // A positive favourite date marks the note as a favourite.
        waitForNote("Loved", note -> note.getFavDate() > 0);

        TabLayout filters = noteList(main).findViewById(R.id.filter_tabs);
        // The favourite tab is found by its label text; contentEquals is used because a tab's text
        // is a CharSequence.
        for (int i = 0; i < filters.getTabCount(); i++) {
            if (main.getString(R.string.filter_favourite).contentEquals(filters.getTabAt(i).getText())) {
                filters.getTabAt(i).select();
            }
        }
        AppDriver.waitFor("the favourite card", () -> card(main, "Loved") != null);
    }

    @Test
    public void trashFromTheEditorAsksThenRemovesTheNoteFromTheList() {
        storeNote("Old idea", "never mind");
        MainActivity main = AppDriver.startApp();
        ActivityController<CreateNewNoteActivity> editor = openNote(main, "Old idea");
        AppDriver.waitFor("the note", () -> text(editor.get(), R.id.et_note_title).equals("Old idea"));

        editor.get().findViewById(R.id.btn_delete_note).performClick();
        // The negative answer must leave the editor open; only the positive answer trashes the
        // note and closes it.
        answerDialog(R.id.btn_dialog_negative);
        assertFalse(editor.get().isFinishing());
        editor.get().findViewById(R.id.btn_delete_note).performClick();
        answerDialog(R.id.btn_dialog_positive);
        AppDriver.waitFor("the editor to close", () -> editor.get().isFinishing());
        // The finished editor is driven through the rest of its lifecycle before the list and the
        // trash are checked.
        editor.pause().stop().destroy();

        waitForNote("Old idea", note -> note.getTrashedDate() > 0);
        AppDriver.waitFor("the card to go", () -> card(main, "Old idea") == null);
        // A freshly built TrashActivity must list the trashed note by its title.
        TrashActivity trash = Robolectric.buildActivity(TrashActivity.class).setup().get();
        AppDriver.waitFor("the note in the trash", () -> findText(trash.getWindow().getDecorView(), "Old idea") != null);
    }

    @Test
    public void labelChipRemovesTheLabelAndTheAddChipBringsOneBack() {
        // The label is stored first and its id is passed to storeNote, so the note opens with a
        // Work chip.
        long work = storeLabel("Work", 2);
        storeNote("Report", "due Friday", work);
        MainActivity main = AppDriver.startApp();
        ActivityController<CreateNewNoteActivity> editor = openNote(main, "Report");
        Activity activity = editor.get();
        AppDriver.waitFor("the Work chip", () -> findText(activity.getWindow().getDecorView(), "Work") != null);

        // Tapping a label chip removes that label from the note at once.
        findText(activity.getWindow().getDecorView(), "Work").performClick();
        waitForNote("Report", note -> note.getLabelList().isEmpty());
        findText(activity.getWindow().getDecorView(), activity.getString(R.string.add_label)).performClick();
        Intent chooserIntent = shadowOf(activity).getNextStartedActivity();
        LabelChooseActivity chooser = Robolectric.buildActivity(LabelChooseActivity.class, chooserIntent).setup().get();
        AppDriver.waitFor("Work in the chooser", () -> findText(chooser.getWindow().getDecorView(), "Work") != null);
        View row = findText(chooser.getWindow().getDecorView(), "Work");
        while (row.getId() != R.id.root_layout) row = (View) row.getParent();
        row.performClick();
        assertTrue(chooser.isFinishing());

        // The chooser finishes on the pick, and its result passed back must leave the note with
        // exactly the Work label and its chip shown again.
        shadowOf(activity).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        waitForNote("Report", note -> note.getLabelList().equals(Collections.singletonList(work)));
        AppDriver.waitFor("the chip back", () -> findText(activity.getWindow().getDecorView(), "Work") != null);
    }

    @Test
    public void untouchedNewNoteIsNotStoredAndTrashingItJustGoesBack() {
        MainActivity main = AppDriver.startApp();
        // The count is taken before the editor opens, so any row the editor created would change
        // it.
        int before = EditorDriver.storedNotes().size();
        ActivityController<CreateNewNoteActivity> editor = openNewNote(main);
        editor.get().findViewById(R.id.btn_delete_note).performClick();
        // Confirming trash on an untouched new note only finishes the editor: no activity starts
        // and the stored note count is unchanged.
        answerDialog(R.id.btn_dialog_positive);
        assertTrue(editor.get().isFinishing());
        editor.pause().stop().destroy();
        AppDriver.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(before, EditorDriver.storedNotes().size());
    }
}
