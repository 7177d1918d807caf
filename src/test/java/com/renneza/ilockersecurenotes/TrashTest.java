/*
 * Drives the app through Robolectric to check the trash screen and the purge of old trashed notes.
 * Each test seeds notes straight into storage with insertNote, giving two timestamps, the second
 * being when the note was trashed (0 for never), then starts the app and waits on stored state and
 * visible rows. The first test opens Trash from the drawer, restores one note and deletes the
 * other for good. The second checks that startup removes only notes trashed over a week ago.
 */
package com.renneza.ilockersecurenotes;

import static com.renneza.ilockersecurenotes.DrawerScreens.insertNote;
import static com.renneza.ilockersecurenotes.DrawerScreens.row;
import static com.renneza.ilockersecurenotes.DrawerScreens.storedNote;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.ui.TrashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Drawer > Trash (N13), and the purge of notes trashed over a week ago. */
@RunWith(RobolectricTestRunner.class)
public class TrashTest {

    /**
     * One day in milliseconds, 86,400,000; the long suffix keeps products such as 30 * DAY (about
     * 2.6 billion) from overflowing int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Collects every row's title in adapter order, so tests can compare positions.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.note_title_textview)).getText().toString());
        }
        return titles;
    }

    /** Taps the note in the trash and one of the dialog's two buttons. */
    private static void tap(RecyclerView list, String title, int buttonId) {
        row(list, titles(list).indexOf(title)).performClick();
        // Lets the dialog opened by the click show before ShadowDialog fetches the latest one.
        AppDriver.idle();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    @Test
    public void trashListsNewestFirstRestoresAndDeletesForGood() throws Exception {
        long now = System.currentTimeMillis();
        long older = insertNote("Trashed yesterday", now - 3 * DAY, now - DAY);
        // Trashed one minute ago, later than the other note's one day ago, so newest-first puts it
        // above.
        long newer = insertNote("Trashed just now", now - 2 * DAY, now - 60_000);
        MainActivity main = AppDriver.startApp();

        DrawerScreens.openDrawerItem(main, R.string.trash);
        TrashActivity trash = AppDriver.follow(TrashActivity.class);
        RecyclerView list = trash.findViewById(R.id.recyclerView);
        AppDriver.waitFor("the trashed notes listed", () -> titles(list).contains("Trashed yesterday"));
        assertTrue(titles(list).indexOf("Trashed just now") < titles(list).indexOf("Trashed yesterday"));

        // The negative button restores: the trashed date goes back to 0 and the note reappears on
        // the main list.
        tap(list, "Trashed just now", R.id.btn_dialog_negative);
        AppDriver.waitFor("the note restored", () -> storedNote(newer).getTrashedDate() == 0);
        AppDriver.waitFor("the note back on the main list", () -> DrawerScreens.noteCard(main, "Trashed just now") != null);
        AppDriver.waitFor("the note gone from the trash", () -> !titles(list).contains("Trashed just now"));

        // The positive button deletes outright, so storedNote then finds nothing.
        tap(list, "Trashed yesterday", R.id.btn_dialog_positive);
        AppDriver.waitFor("the note deleted for good", () -> storedNote(older) == null);
        AppDriver.waitFor("the note gone from the trash", () -> !titles(list).contains("Trashed yesterday"));
    }

    @Test
    public void onlyNotesTrashedOverAWeekAgoArePurged() throws Exception {
        long now = System.currentTimeMillis();
        // Eight and six days sit either side of the seven-day cut-off, so only this note should
        // go.
        long stale = insertNote("Trashed 8 days ago", now - 30 * DAY, now - 8 * DAY);
        long recent = insertNote("Trashed 6 days ago", now - 30 * DAY, now - 6 * DAY);
        long kept = insertNote("Never trashed", now - 30 * DAY, 0);

        AppDriver.startApp();
        AppDriver.waitFor("the stale note purged", () -> storedNote(stale) == null);
        // Checked only once the stale note is gone, so the purge has already run.
        assertNotNull(storedNote(recent));
        assertNotNull(storedNote(kept));
    }
}
