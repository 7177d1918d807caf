/*
 * Checks, through the app's own classes under Robolectric, that the application creates a
 * passphrase and seed when it starts and keeps them across a second onCreate. It also checks that
 * a stored note's title and text are encrypted with that passphrase and decrypt back, and that the
 * PIN round-trips through SharedPrefsHelper.
 */
package com.renneza.ilockersecurenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renneza.ilockersecurenotes.database.dao.NoteDao_Impl;
import com.renneza.ilockersecurenotes.database.entity.NoteEntity;
import com.renneza.ilockersecurenotes.encryption.Encrypter;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.Executors;

/** The rules the data layer rests on, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void passphraseIsMadeOnFirstRunAndKept() {
        Context context = RuntimeEnvironment.getApplication();
        // Read before the test sets anything, so this passphrase must come from the application's
        // own start.
        String passphrase = SharedPrefsHelper.INSTANCE.getPassphrase(context);
        assertFalse(passphrase.isEmpty());
        assertFalse(SharedPrefsHelper.INSTANCE.getSeedValue(context).isEmpty());
        // A second onCreate plays another start, and it must not replace the passphrase.
        NoteApplication.getInstance().onCreate();
        assertEquals(passphrase, SharedPrefsHelper.INSTANCE.getPassphrase(context));
    }

    @Test
    public void noteIsSavedEncryptedAndReadBackDecrypted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NoteApplication app = NoteApplication.getInstance();
        // The DAO must be Room's generated NoteDao_Impl, so the round trip below uses the real
        // database code.
        assertTrue(app.getDatabase().noteDao() instanceof NoteDao_Impl);
        Encrypter encrypter = new Encrypter(SharedPrefsHelper.INSTANCE.getPassphrase(context));
        NoteEntity note = new NoteEntity();
        note.setNoteTitle(encrypter.encrypt("Groceries"));
        note.setNoteContent(encrypter.encrypt("milk, eggs"));
        note.setCreatedDate(new Date());
        note.setUpdatedDate(new Date());

        // Room refuses queries on the main thread, as on a device
        NoteEntity read = Executors.newSingleThreadExecutor().submit(() ->
                app.getRepository().getNoteByIdSync(app.getRepository().insertNote(note))).get();

        // The stored title must differ from the plain text, and it must decrypt back with the same
        // passphrase.
        assertNotEquals("Groceries", read.getNoteTitle());
        assertEquals("Groceries", encrypter.decrypt(read.getNoteTitle()));
        assertEquals("milk, eggs", encrypter.decrypt(read.getNoteContent()));
    }

    @Test
    public void pinIsStoredAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        // The PIN is stored as a string and read back unchanged.
        SharedPrefsHelper.INSTANCE.setPassCode(context, "4321");
        assertEquals("4321", SharedPrefsHelper.INSTANCE.getPassCode(context));
    }
}
