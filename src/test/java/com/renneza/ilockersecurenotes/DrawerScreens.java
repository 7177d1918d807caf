package com.renneza.ilockersecurenotes;

import static org.junit.Assert.fail;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renneza.ilockersecurenotes.database.entity.NoteEntity;
import com.renneza.ilockersecurenotes.encryption.Encrypter;
import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;

/** The user's hand on the main screen's drawer and on lists, for the drawer's screens' tests. */
final class DrawerScreens {

    private DrawerScreens() {
    }

    /** Taps the drawer item with this name, as the user does in the open drawer. */
    static void openDrawerItem(MainActivity main, int nameRes) {
        RecyclerView items = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        String name = main.getString(nameRes);
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            View item = row(items, i);
            TextView title = item.findViewById(R.id.title);
            if (title != null && name.contentEquals(title.getText())) {
                item.performClick();
                AppDriver.idle();
                return;
            }
        }
        fail("no drawer item " + name);
    }

    /** The view of the list's row at this position, laid out as on a phone screen. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) fail("no row " + position);
        return holder.itemView;
    }

    /** The card of the note with this title on the main screen's list, or null. */
    static View noteCard(MainActivity main, String title) {
        RecyclerView sections = main.findViewById(R.id.note_list_recyclerview);
        for (int i = 0; i < sections.getAdapter().getItemCount(); i++) {
            RecyclerView notes = row(sections, i).findViewById(R.id.recycler_view);
            for (int j = 0; notes != null && j < notes.getAdapter().getItemCount(); j++) {
                View card = row(notes, j);
                if (title.contentEquals(((TextView) card.findViewById(R.id.note_title_textview)).getText())) return card;
            }
        }
        return null;
    }

    /** Stores a note as the editor does: title and text encrypted. Returns its id. */
    static long insertNote(String title, long updated, long trashed, Long... labelIds) throws Exception {
        Encrypter encrypter = new Encrypter(SharedPrefsHelper.INSTANCE.getPassphrase(AppDriver.app()));
        NoteEntity note = new NoteEntity(-1L, new Date(updated), new Date(updated), encrypter.encrypt(title + " text"),
                encrypter.encrypt(title), 0, new HashMap<>(), false, false, new ArrayList<>(), trashed, 0L, 0L,
                new ArrayList<>(Arrays.asList(labelIds)));
        return onIo(() -> NoteApplication.getInstance().getRepository().insertNote(note));
    }

    /** The stored note, or null. */
    static NoteEntity storedNote(long id) {
        try {
            return onIo(() -> NoteApplication.getInstance().getRepository().getNoteByIdSync(id));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Room refuses the main thread, as on a device. */
    static <T> T onIo(java.util.concurrent.Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }
}
