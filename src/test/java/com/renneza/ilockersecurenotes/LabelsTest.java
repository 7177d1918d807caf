/*
 * Drives the Labels screen and the label chooser through their views under Robolectric, then
 * checks each step against the database. Most tests reach the screen through the app's drawer.
 * They act on the list, where row 0 is the add row and each stored label follows it. After each
 * tap they wait until the list or the database shows the change, then assert on the stored labels
 * and notes.
 */
package com.renneza.ilockersecurenotes;

import static com.renneza.ilockersecurenotes.DrawerScreens.insertNote;
import static com.renneza.ilockersecurenotes.DrawerScreens.onIo;
import static com.renneza.ilockersecurenotes.DrawerScreens.row;
import static com.renneza.ilockersecurenotes.DrawerScreens.storedNote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renneza.ilockersecurenotes.database.entity.LabelEntity;
import com.renneza.ilockersecurenotes.ui.CreateNewNoteActivity;
import com.renneza.ilockersecurenotes.ui.LabelChooseActivity;
import com.renneza.ilockersecurenotes.ui.LabelsActivity;
import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.ui.TrashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Drawer > Labels (N11) and the label chooser the note editor opens (N12). */
@RunWith(RobolectricTestRunner.class)
public class LabelsTest {

    /**
     * Reads the label table afresh on each call through onIo. Any checked exception becomes an
     * AssertionError so that the wait-condition lambdas, which cannot throw checked exceptions,
     * can call this.
     */
    private static List<LabelEntity> storedLabels() {
        try {
            return onIo(() -> NoteApplication.getInstance().getDatabase().labelDao().getLabelListSync());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first stored label whose name matches exactly, case included, or null if none
     * does. It queries again on each call, so a wait condition that uses it sees the latest
     * writes.
     */
    private static LabelEntity stored(String name) {
        return storedLabels().stream().filter(l -> l.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * The wait expects one row more than the stored labels, the add row at position 0. For
     * example, two stored labels make three rows. Until the adapter has loaded, the counts differ
     * and the wait keeps going.
     */
    private static RecyclerView openLabels() {
        MainActivity main = AppDriver.startApp();
        DrawerScreens.openDrawerItem(main, R.string.labels);
        LabelsActivity labels = AppDriver.follow(LabelsActivity.class);
        RecyclerView list = labels.findViewById(R.id.recyclerView);
        AppDriver.waitFor("the labels listed", () -> list.getAdapter().getItemCount() == storedLabels().size() + 1);
        return list;
    }

    /**
     * Returns -1 for a card that is not shown yet. A wait for 0 or 1 chips then keeps polling
     * instead of throwing on a null view.
     */
    private static int chips(View noteCard) {
        return noteCard == null ? -1 : ((RecyclerView) noteCard.findViewById(R.id.labelList)).getAdapter().getItemCount();
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.textLabel)).getText().toString();
    }

    /** Taps the row's colour dot and a colour of the bottom sheet. */
    private static void pickColour(View row, int colourId) {
        // Each idle lets the click take effect: the first so the colour sheet is the latest
        // dialog, the second so the chosen colour reaches the row.
        row.findViewById(R.id.imgLabel).performClick();
        AppDriver.idle();
        ShadowDialog.getLatestDialog().findViewById(colourId).performClick();
        AppDriver.idle();
    }

    @Test
    public void labelIsAddedRenamedRecolouredAndDeleted() {
        RecyclerView list = openLabels();
        // The row count before the add, so the later waits check growth and shrinkage relative to
        // it whatever labels already exist.
        int rows = list.getAdapter().getItemCount();

        View add = row(list, 0);
        ((EditText) add.findViewById(R.id.textLabel)).setText("Gym");
        pickColour(add, R.id.color3);
        add.findViewById(R.id.imgDone).performClick();
        AppDriver.waitFor("the new label listed", () -> list.getAdapter().getItemCount() == rows + 1);
        // Picking color3 stores colour 3, and color5 later stores 5, so the view id's digit and
        // the stored value agree.
        assertEquals(3, stored("Gym").getColor());
        // The new label is asserted at position 1, directly under the add row.
        View gym = row(list, 1);
        assertEquals("Gym", name(gym));

        // The edit button is tapped before the text changes, so the row is in edit mode when the
        // name is replaced.
        gym.findViewById(R.id.imgEdit).performClick();
        ((EditText) gym.findViewById(R.id.textLabel)).setText("Sport");
        pickColour(gym, R.id.color5);
        gym.findViewById(R.id.imgDone).performClick();
        AppDriver.waitFor("the label renamed and recoloured", () -> stored("Sport") != null);
        assertEquals(5, stored("Sport").getColor());
        // The rename updated the same label rather than adding one, so the old name is gone.
        assertEquals(null, stored("Gym"));

        row(list, 1).findViewById(R.id.imgDelete).performClick();
        // Deleting brings the count back to the value from before the add.
        AppDriver.waitFor("the label deleted", () -> list.getAdapter().getItemCount() == rows);
        assertEquals(null, stored("Sport"));
    }

    @Test
    public void colourSheetOpenWhileTheScreenIsRecreatedLeavesTheScreenWorking() {
        MainActivity main = AppDriver.startApp();
        DrawerScreens.openDrawerItem(main, R.string.labels);
        ActivityController<LabelsActivity> labels = AppDriver.followController(LabelsActivity.class);
        // Opens the colour sheet on the add row and leaves it open, so the recreate happens with
        // the sheet still showing.
        row(labels.get().findViewById(R.id.recyclerView), 0).findViewById(R.id.imgLabel).performClick();
        AppDriver.idle();
        labels.recreate();
        // The list is looked up again on the recreated activity, because the earlier view belonged
        // to the destroyed instance.
        RecyclerView list = labels.get().findViewById(R.id.recyclerView);
        AppDriver.waitFor("the labels listed", () -> list.getAdapter().getItemCount() == storedLabels().size() + 1);

        View add = row(list, 0);
        ((EditText) add.findViewById(R.id.textLabel)).setText("Home");
        pickColour(add, R.id.color6);
        add.findViewById(R.id.imgDone).performClick();
        AppDriver.waitFor("the new label stored", () -> stored("Home") != null);
        assertEquals(6, stored("Home").getColor());
    }

    @Test
    public void emptyOrBlankLabelNameIsRefused() {
        RecyclerView list = openLabels();
        List<LabelEntity> before = storedLabels();
        // Both refusals must show this one message, so the same string is compared twice.
        String refused = AppDriver.app().getString(R.string.error_empty_cate_name);

        // The add row's name is still empty here.
        row(list, 0).findViewById(R.id.imgDone).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());

        // Clears the first toast so the next assertion can only pass on a new one.
        ShadowToast.reset();
        View label = row(list, 1);
        label.findViewById(R.id.imgEdit).performClick();
        ((EditText) label.findViewById(R.id.textLabel)).setText("   ");
        label.findViewById(R.id.imgDone).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());

        AppDriver.idle();
        // Compares the labels' string forms before and after, so any added, renamed or removed
        // label makes the test fail.
        assertEquals(before.toString(), storedLabels().toString());
    }

    @Test
    public void deletingALabelThatNotesCarryKeepsTheNotesListAndTheTrash() throws Exception {
        // Stores the label first so its id can be given to both notes.
        long work = onIo(() -> NoteApplication.getInstance().getRepository().insertLabel(new LabelEntity(0, "Work", 2)));
        long now = System.currentTimeMillis();
        long listed = insertNote("Plans", now, 0, work);
        // This note gets the current time where the listed note gets 0, and the test later finds
        // it in the trash.
        long trashed = insertNote("Old plans", now, now, work);
        MainActivity main = AppDriver.startApp();
        // One chip on the card shows the label reached the listed note before the delete.
        AppDriver.waitFor("the note listed with its label", () -> chips(DrawerScreens.noteCard(main, "Plans")) == 1);

        DrawerScreens.openDrawerItem(main, R.string.labels);
        LabelsActivity labels = AppDriver.follow(LabelsActivity.class);
        RecyclerView list = labels.findViewById(R.id.recyclerView);
        AppDriver.waitFor("the labels listed", () -> list.getAdapter().getItemCount() == storedLabels().size() + 1);
        assertEquals("Work", name(row(list, 1)));
        row(list, 1).findViewById(R.id.imgDelete).performClick();
        AppDriver.waitFor("the label deleted", () -> stored("Work") == null);
        // Closing the Labels screen brings the main screen back so its card can be checked.
        labels.finish();

        AppDriver.waitFor("the note listed without the label", () -> chips(DrawerScreens.noteCard(main, "Plans")) == 0);
        // The stored note's label list is emptied as well, not just the chips on the card.
        assertTrue(storedNote(listed).getLabelList().isEmpty());
        DrawerScreens.openDrawerItem(main, R.string.trash);
        TrashActivity trash = AppDriver.follow(TrashActivity.class);
        RecyclerView trashList = trash.findViewById(R.id.recyclerView);
        AppDriver.waitFor("the trashed note listed", () -> trashList.getAdapter().getItemCount() > 0);
        assertEquals("Old plans", ((TextView) row(trashList, 0).findViewById(R.id.note_title_textview)).getText().toString());
        // The trashed note loses the label as well, both in its card and in the database.
        assertEquals(0, chips(row(trashList, 0)));
        assertTrue(storedNote(trashed).getLabelList().isEmpty());
    }

    @Test
    public void chooserFromTheEditorHidesTheNotesLabelsAndReturnsANewLabel() throws Exception {
        long errands = onIo(() -> NoteApplication.getInstance().getRepository().insertLabel(new LabelEntity(0, "Errands", 2)));
        long noteId = insertNote("Trip", System.currentTimeMillis(), 0, errands);
        MainActivity main = AppDriver.startApp();
        AppDriver.waitFor("the note listed", () -> DrawerScreens.noteCard(main, "Trip") != null);
        DrawerScreens.noteCard(main, "Trip").performClick();
        CreateNewNoteActivity editor = AppDriver.follow(CreateNewNoteActivity.class);
        RecyclerView chips = editor.findViewById(R.id.rv_note_labels);
        // The editor shows two chip items for this note with one label, and the second one opens
        // the chooser.
        AppDriver.waitFor("the note's label shown", () -> chips.getAdapter().getItemCount() == 2);

        row(chips, 1).performClick();
        // Peeking leaves the start request queued so the chooser can still be followed, and keeps
        // its intent for delivering the result later.
        ShadowActivity.IntentForResult started = shadowOf(editor).peekNextStartedActivityForResult();
        LabelChooseActivity chooser = AppDriver.follow(LabelChooseActivity.class);
        RecyclerView list = chooser.findViewById(R.id.recyclerView);
        // the add row, then every label but the note's own
        AppDriver.waitFor("the labels listed", () -> list.getAdapter().getItemCount() == 2);
        // Misc is the only label offered, because the chooser leaves out the note's own Errands.
        assertEquals("Misc", name(row(list, 1)));

        View add = row(list, 0);
        ((EditText) add.findViewById(R.id.textLabel)).setText("Travel");
        pickColour(add, R.id.color4);
        add.findViewById(R.id.imgDone).performClick();
        // Saving a new label in the chooser closes it without a further tap.
        AppDriver.waitFor("the chooser closed", chooser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        long travel = stored("Travel").getId();
        // A default of 0 makes a missing labelId extra fail the assertion instead of matching.
        assertEquals(travel, shadowOf(chooser).getResultIntent().getLongExtra("labelId", 0));

        // Robolectric does not return results on its own, so the chooser's result intent is handed
        // to the editor under the original request.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        // The note now holds both its old label and the new one.
        AppDriver.waitFor("the note saved with both labels", () -> storedNote(noteId).getLabelList().size() == 2);
        assertTrue(storedNote(noteId).getLabelList().contains(travel));
    }
}
