/*
 * Drives the note editor through Robolectric to check photo, cover, voice and bank-card
 * attachments from tap to storage. Each test opens the app or an activity through the AppDriver
 * and EditorDriver helpers and acts on views and dialogs. Results of started activities are handed
 * back by hand with receiveResult, because Robolectric launches nothing on its own. The tests then
 * wait until the stored NoteEntity or VoiceEntity reaches the expected state. Camera and gallery
 * input comes from picture(), list choices go through chooseItem, and key-by-key input goes
 * through typeKeys. Per-test @Config swaps in one of three MediaRecorder shadows: Microphone
 * writes a small MPEG-4 file on each start, TakenMicrophone refuses to start a part whose path
 * ends in 1.m4a, and SilentMicrophone throws on every stop.
 */
package com.renneza.ilockersecurenotes;

import static com.renneza.ilockersecurenotes.EditorDriver.allowRequestedPermissions;
import static com.renneza.ilockersecurenotes.EditorDriver.answerDialog;
import static com.renneza.ilockersecurenotes.EditorDriver.attach;
import static com.renneza.ilockersecurenotes.EditorDriver.card;
import static com.renneza.ilockersecurenotes.EditorDriver.encrypter;
import static com.renneza.ilockersecurenotes.EditorDriver.findText;
import static com.renneza.ilockersecurenotes.EditorDriver.goBack;
import static com.renneza.ilockersecurenotes.EditorDriver.latestDialog;
import static com.renneza.ilockersecurenotes.EditorDriver.layout;
import static com.renneza.ilockersecurenotes.EditorDriver.openNewNote;
import static com.renneza.ilockersecurenotes.EditorDriver.openNote;
import static com.renneza.ilockersecurenotes.EditorDriver.storedVoices;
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
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import com.renneza.ilockersecurenotes.database.entity.CreditCardModel;
import com.renneza.ilockersecurenotes.database.entity.NoteEntity;
import com.renneza.ilockersecurenotes.database.entity.VoiceEntity;
import com.renneza.ilockersecurenotes.ui.AddCreditCardActivity;
import com.renneza.ilockersecurenotes.ui.CreateNewNoteActivity;
import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.ui.PreviewPhotoActivity;
import com.renneza.ilockersecurenotes.ui.adapter.NoteMediaAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Photos, voice notes and bank cards attached in the note editor (jobs N14-N16). */
@RunWith(RobolectricTestRunner.class)
public class NoteAttachmentsTest {

    /**
     * The test plays the camera itself: it writes picture bytes to the URI the editor put in
     * EXTRA_OUTPUT, then returns RESULT_OK with a null data intent, so the picture can reach the
     * editor only through that URI.
     */
    @Test
    public void cameraPhotoIsStoredEncryptedListedSharedAndDeleted() throws Exception {
        Activity editor = openNewNote(AppDriver.startApp()).get();
        type(editor, R.id.et_note_title, "Holiday");
        attach(editor, R.id.menu_add_image);
        chooseItem(editor.getString(R.string.take_photo));
        // Permissions are granted first, and the started camera intent is read only after that.
        allowRequestedPermissions(editor);
        Intent camera = shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (OutputStream out = editor.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(picture());
        }
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);

        // getImages is a map whose values are file paths, so the single value is taken as the
        // stored file.
        NoteEntity note = waitForNote("Holiday", stored -> stored.getImages().size() == 1);
        File stored = new File(note.getImages().values().iterator().next());
        // The picture must sit directly in the app's private files directory, not in a subfolder.
        assertEquals(editor.getFilesDir(), stored.getParentFile());
        String content = new String(Files.readAllBytes(stored.toPath()));
        // The file is read as text and must differ from what the encrypter decrypts it to; this is
        // how the test checks that the picture was stored encrypted.
        assertNotEquals(content, encrypter().decrypt(content));
        RecyclerView media = editor.findViewById(R.id.rv_note_media);
        // The media list fills asynchronously, so the test waits for the adapter rather than
        // asserting at once.
        AppDriver.waitFor("the picture in the note", () -> media.getAdapter().getItemCount() == 1);

        // RecyclerView children exist only after a layout pass, so the window is laid out before
        // child 0 is clicked.
        layout(editor.getWindow().getDecorView());
        media.getChildAt(0).performClick();
        Dialog viewer = latestDialog();
        viewer.findViewById(R.id.button_share).performClick();
        // Sharing goes through a chooser, so the real share intent is wrapped in EXTRA_INTENT; its
        // EXTRA_STREAM must use the app's own content authority.
        Intent share = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(NoteApplication.getInstance().getAppAuthority(), shared.getAuthority());
        // Delete asks for confirmation first. The positive answer must close the viewer, empty the
        // note's image map, delete the file and empty the adapter.
        viewer.findViewById(R.id.button_delete).performClick();
        answerDialog(R.id.btn_dialog_positive);
        assertFalse(viewer.isShowing());
        waitForNote("Holiday", notes -> notes.getImages().isEmpty());
        assertFalse(stored.exists());
        assertEquals(0, media.getAdapter().getItemCount());
    }

    /**
     * The shadow content resolver is given picture bytes for a media URI, and that URI is returned
     * as the data of the gallery result.
     */
    @Test
    public void galleryCoverShowsOnTheCardAndCanBeDeleted() throws Exception {
        MainActivity main = AppDriver.startApp();
        ActivityController<CreateNewNoteActivity> editor = openNewNote(main);
        type(editor.get(), R.id.et_note_title, "Trip");
        editor.get().findViewById(R.id.btn_note_cover).performClick();
        chooseItem(main.getString(R.string.choose_from_gallery));
        allowRequestedPermissions(editor.get());
        Intent gallery = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(picture()));
        shadowOf(editor.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        // The save has happened once the cover path is non-empty; the path is kept to check the
        // file's deletion at the end.
        String cover = waitForNote("Trip", note -> !note.getCoverPath().isEmpty()).getCoverPath();
        assertEquals(View.VISIBLE, editor.get().findViewById(R.id.img_note_cover).getVisibility());
        // Leaving the editor returns to the list, whose card for the note must show the cover
        // view.
        goBack(editor);
        AppDriver.waitFor("the card", () -> card(main, "Trip") != null);
        assertEquals(View.VISIBLE, card(main, "Trip").findViewById(R.id.note_cover).getVisibility());

        Activity again = openNote(main, "Trip").get();
        // Reopening the note loads the cover asynchronously, hence the wait before opening the
        // cover menu.
        AppDriver.waitFor("the cover", () -> again.findViewById(R.id.img_note_cover).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.btn_note_cover).performClick();
        chooseItem(main.getString(R.string.delete_cover));
        // Confirming delete_cover must clear the note's cover path and remove the file on disk.
        answerDialog(R.id.btn_dialog_positive);
        waitForNote("Trip", note -> note.getCoverPath().isEmpty());
        assertFalse(new File(cover).exists());
    }

    /**
     * A local temp file's file: URI is typed into the link dialog, so the image is fetched from
     * disk rather than over the network.
     */
    @Test
    public void linkedImageBecomesTheCoverAndItsPreviewDeletesIt() throws Exception {
        Activity editor = openNewNote(AppDriver.startApp()).get();
        type(editor, R.id.et_note_title, "Linked");
        File remote = File.createTempFile("remote", ".jpg");
        try (FileOutputStream out = new FileOutputStream(remote)) {
            out.write(picture());
        }
        editor.findViewById(R.id.btn_note_cover).performClick();
        chooseItem(editor.getString(R.string.image_from_link));
        AlertDialog linkDialog = (AlertDialog) latestDialog();
        ((EditText) EditorDriver.find(linkDialog.getWindow().getDecorView(), view -> view instanceof EditText))
                .setText(remote.toURI().toString());
        linkDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String cover = waitForNote("Linked", note -> !note.getCoverPath().isEmpty()).getCoverPath();

        // Tapping the cover starts PreviewPhotoActivity with the cover path under IMAGE_PATH. The
        // test builds that activity itself from the captured intent.
        editor.findViewById(R.id.img_note_cover).performClick();
        Intent previewIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals(cover, previewIntent.getStringExtra(PreviewPhotoActivity.IMAGE_PATH));
        PreviewPhotoActivity preview = Robolectric.buildActivity(PreviewPhotoActivity.class, previewIntent).setup().get();
        // dummy_button is the preview's delete action; the next test covers how it runs.
        preview.findViewById(R.id.dummy_button).performClick();
        AppDriver.waitFor("the preview to close", preview::isFinishing);
        // The preview's result is passed back to the editor by hand. The editor must then clear
        // the cover path, delete the file and hide the cover view.
        shadowOf(editor).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        waitForNote("Linked", note -> note.getCoverPath().isEmpty());
        assertFalse(new File(cover).exists());
        assertEquals(View.GONE, editor.findViewById(R.id.img_note_cover).getVisibility());
    }

    /**
     * The main looper is not idled while the test thread polls, so main-thread tasks stay queued.
     * The file vanishing in that window shows the delete ran on another thread. The activity not
     * yet finishing shows that finish is posted to the main thread.
     */
    @Test
    public void previewDeletesThePhotoOffTheMainThreadAndClosesOnIt() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), picture());
        PreviewPhotoActivity preview = Robolectric.buildActivity(PreviewPhotoActivity.class, new Intent(AppDriver.app(),
                PreviewPhotoActivity.class).putExtra(PreviewPhotoActivity.IMAGE_PATH, photo.getPath())).setup().get();
        preview.findViewById(R.id.dummy_button).performClick();
        // The poll uses a five-second deadline in 20 ms steps, so a delete that never happens
        // fails the assertion instead of hanging.
        long end = System.currentTimeMillis() + 5_000;
        while (photo.exists() && System.currentTimeMillis() < end) Thread.sleep(20); // the main thread stands still
        assertFalse("deleted while the main thread stood still", photo.exists());
        assertFalse("closed only on the main thread", preview.isFinishing());
        // waitFor is relied on here to let the queued finish run.
        AppDriver.waitFor("the preview to close", preview::isFinishing);
        // The result reports RESULT_OK and carries the deleted path back under IMAGE_PATH, which
        // the editor uses to drop the cover.
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertEquals(photo.getPath(), shadowOf(preview).getResultIntent().getStringExtra(PreviewPhotoActivity.IMAGE_PATH));
    }

    @Test
    public void deniedCameraPermissionStartsNoCamera() {
        Activity editor = openNewNote(AppDriver.startApp()).get();
        attach(editor, R.id.menu_add_image);
        chooseItem(editor.getString(R.string.take_photo));
        // Drains any activity started so far, so the null check below only sees starts caused by
        // the denial.
        shadowOf(editor).getNextStartedActivity();
        String[] asked = shadowOf(editor).getLastRequestedPermission().requestedPermissions;
        // The denial is delivered by calling onRequestPermissionsResult directly, with the same
        // request code and permission names that were asked for.
        editor.onRequestPermissionsResult(shadowOf(editor).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(editor).getNextStartedActivity());
        String denied = editor.getString(R.string.permission_note_camera_denied);
        // The denial is shown as a snackbar text in the window, which appears asynchronously.
        AppDriver.waitFor("the denial snackbar", () -> findText(editor.getWindow().getDecorView(), denied) != null);
    }

    /**
     * The permission answer reaches the recreated editor instance, not the one that asked. The
     * gallery must still open, so the pending gallery choice has to survive recreation.
     */
    @Test
    public void galleryAllowedAfterTheEditorWasRecreatedOpensTheGallery() {
        ActivityController<CreateNewNoteActivity> editor = openNewNote(AppDriver.startApp());
        editor.get().findViewById(R.id.btn_note_cover).performClick();
        chooseItem(editor.get().getString(R.string.choose_from_gallery));
        shadowOf(editor.get()).getNextStartedActivity();
        String[] asked = shadowOf(editor.get()).getLastRequestedPermission().requestedPermissions;
        int code = shadowOf(editor.get()).getLastRequestedPermission().requestCode;
        editor.recreate();
        AppDriver.idle();

        // The permissions are granted on the application as well, so the runtime permission state
        // agrees with the granted result passed next.
        shadowOf(AppDriver.app()).grantPermissions(asked);
        editor.get().onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        AppDriver.idle();
        Intent gallery = shadowOf(editor.get()).getNextStartedActivity();
        assertNotNull(gallery);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
    }

    /**
     * Checks the full voice path: two recorded parts are joined into one file, stored encrypted,
     * played and deleted. Each part is written by the Microphone shadow.
     */
    @Test
    @Config(shadows = Microphone.class)
    public void voiceIsRecordedInTwoPartsSavedEncryptedPlayedAndDeleted() throws Exception {
        // Every media source reports a 1500 ms duration with no preparation delay, so players
        // become prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer created, so the one that starts playing can be
        // found later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity editor = openNewNote(AppDriver.startApp()).get();
        type(editor, R.id.et_note_title, "Memo");
        Dialog recorder = openRecorder(editor);
        // The positive button starts recording, and the negative one then reads Pause.
        recorder.findViewById(R.id.btn_dialog_positive).performClick();
        assertEquals("Pause", text(recorder, R.id.btn_dialog_negative));
        // Advancing the main looper by 1050 ms moves the timer past one second, which shows as
        // 00:00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
        assertEquals("00:00:01", text(recorder, R.id.tv_timer));
        recorder.findViewById(R.id.btn_dialog_negative).performClick();
        assertEquals("Continue", text(recorder, R.id.btn_dialog_negative));
        // Continue starts a second part, and the positive button (Done) then stops recording and
        // joins the two parts.
        recorder.findViewById(R.id.btn_dialog_negative).performClick();
        recorder.findViewById(R.id.btn_dialog_positive).performClick();
        // While the join runs, all three buttons must be disabled, so no second action can start.
        assertFalse("no second Done, Continue or close while the parts are joined",
                recorder.findViewById(R.id.btn_dialog_positive).isEnabled()
                        || recorder.findViewById(R.id.btn_dialog_negative).isEnabled()
                        || recorder.findViewById(R.id.btn_close).isEnabled());

        AppDriver.waitFor("the recorder to close", () -> !recorder.isShowing());
        RecyclerView media = editor.findViewById(R.id.rv_note_media);
        AppDriver.waitFor("the voice in the note", () -> media.getAdapter().getItemCount() == 1);
        // A positive id means the note row exists; the voice must point to this id.
        long noteId = waitForNote("Memo", note -> note.getId() > 0).getId();
        VoiceEntity voice = storedVoices().get(0);
        assertEquals(noteId, voice.getNoteId());
        assertEquals(editor.getFilesDir(), new File(voice.getPath()).getParentFile());
        // A plain MPEG-4 file contains the ftyp box name, so its absence shows the stored voice is
        // not the raw recording.
        assertFalse(new String(Files.readAllBytes(new File(voice.getPath()).toPath())).contains("ftyp"));
        // The voices subdirectory is left empty, so no part files remain after the join.
        assertEquals(0, new File(editor.getFilesDir(), "voices").list().length);
        layout(editor.getWindow().getDecorView());
        // The list item shows a length of one second.
        assertEquals("00:00:01", ((TextView) media.getChildAt(0).findViewById(R.id.tv_audio_length)).getText().toString());

        media.getChildAt(0).performClick();
        Dialog player = latestDialog();
        // The player dialog's title field shows the name stored with the voice.
        assertEquals(voice.getName(), text(player, R.id.et_record_title));
        player.findViewById(R.id.btn_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
        assertEquals("00:00:01", text(player, R.id.tv_audio_current_time));
        // Several players may exist; the one in STARTED state is the one the play button started.
        ShadowMediaPlayer playing = players.stream()
                .filter(shadow -> shadow.getState() == ShadowMediaPlayer.State.STARTED).findFirst().get();
        // The adapter's voice path is a decrypted copy, and it is that path, not the encrypted
        // file, that the player reads.
        String decrypted = ((NoteMediaAdapter) media.getAdapter()).getVoices().get(0).getPath();
        assertEquals(DataSource.toDataSource(decrypted), playing.getDataSource());
        // Microphone writes 8 AAC frames per part, and two parts give 16 samples, so this count
        // proves both parts ended up in the file.
        assertEquals("both parts joined", 16, MovieCreator.build(decrypted).getTracks().get(0).getSamples().size());
        player.findViewById(R.id.btn_delete_audio).performClick();
        AppDriver.waitFor("the voice to leave the note", () -> media.getAdapter().getItemCount() == 0);
        assertTrue(storedVoices().isEmpty());
        assertFalse(new File(voice.getPath()).exists());
    }

    /** The note's voice item, the microphone allowed: the recorder dialog. */
    private static Dialog openRecorder(Activity editor) {
        // The microphone permission is granted before the recorder dialog is looked up.
        attach(editor, R.id.menu_add_voice);
        allowRequestedPermissions(editor);
        return latestDialog();
    }

    /** Without the test's microphone no part is written: the join fails and nothing is saved. */
    @Test
    public void aRecordingThatLeftNoFileIsReportedAndNotSaved() {
        Activity editor = openNewNote(AppDriver.startApp()).get();
        Dialog recorder = openRecorder(editor);
        // The first click starts recording and the second stops it and joins the parts. The plain
        // ShadowMediaRecorder writes no file for the join to read.
        recorder.findViewById(R.id.btn_dialog_positive).performClick();
        recorder.findViewById(R.id.btn_dialog_positive).performClick();

        AppDriver.waitFor("the recorder to close", () -> !recorder.isShowing());
        // The failure is reported only as a toast; the dialog still closes.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error merging recorded audios"));
        assertTrue(storedVoices().isEmpty());
    }

    @Test
    @Config(shadows = Microphone.class)
    public void closingTheRecorderMidRecordingStopsItAndKeepsNoPart() {
        Activity editor = openNewNote(AppDriver.startApp()).get();
        Dialog recorder = openRecorder(editor);
        recorder.findViewById(R.id.btn_dialog_positive).performClick();
        recorder.findViewById(R.id.btn_close).performClick();
        // Idling past a second after closing shows that the timer no longer ticks, because it
        // still reads zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));

        assertFalse(recorder.isShowing());
        assertEquals("the timer stopped", "00:00:00", text(recorder, R.id.tv_timer));
        // The part that was being recorded is discarded, not kept in the voices folder or stored.
        assertEquals(0, new File(editor.getFilesDir(), "voices").list().length);
        assertTrue(storedVoices().isEmpty());
    }

    /**
     * Start, Pause, then Continue: the part started by Continue has a path ending in 1.m4a, which
     * TakenMicrophone refuses to start.
     */
    @Test
    @Config(shadows = TakenMicrophone.class)
    public void aMicrophoneTakenBeforeContinueIsReportedAndThePartBeforeIsSaved() {
        Activity editor = openNewNote(AppDriver.startApp()).get();
        type(editor, R.id.et_note_title, "Busy");
        Dialog recorder = openRecorder(editor);
        recorder.findViewById(R.id.btn_dialog_positive).performClick();
        recorder.findViewById(R.id.btn_dialog_negative).performClick();
        recorder.findViewById(R.id.btn_dialog_negative).performClick();
        // After the failed start the button still reads Continue and a toast reports it. Done then
        // saves only the first part.
        assertEquals("Continue", text(recorder, R.id.btn_dialog_negative));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to start recording"));
        recorder.findViewById(R.id.btn_dialog_positive).performClick();

        AppDriver.waitFor("the recorder to close", () -> !recorder.isShowing());
        AppDriver.waitFor("the first part saved", () -> storedVoices().size() == 1);
        // The leftover part file is cleared from the voices folder even on this partial path.
        assertEquals(0, new File(editor.getFilesDir(), "voices").list().length);
    }

    /**
     * Microphone writes the same bytes on every start. Recording over a zero-filled file twice the
     * fresh size must therefore leave it exactly the fresh size, with no stale tail. stopRecording
     * returns the path it was given.
     */
    @Test
    @Config(shadows = Microphone.class)
    public void aRecordingJoinedOverALongerOldFileLeavesOnlyTheNewOne() throws IOException {
        File fresh = new File(AppDriver.app().getFilesDir(), "fresh.m4a");
        File old = new File(AppDriver.app().getFilesDir(), "old.m4a");
        VoiceRecordHelper helper = new VoiceRecordHelper();
        helper.startRecording(fresh.getPath());
        assertEquals(fresh.getPath(), helper.stopRecording());
        Files.write(old.toPath(), new byte[2 * (int) fresh.length()]);

        helper.startRecording(old.getPath());
        assertEquals(old.getPath(), helper.stopRecording());
        assertEquals(fresh.length(), old.length());
    }

    @Test
    @Config(shadows = SilentMicrophone.class)
    public void aPauseRightAfterTheStartStillFreesTheRecorder() {
        VoiceRecordHelper helper = new VoiceRecordHelper();
        helper.startRecording(new File(AppDriver.app().getFilesDir(), "short.m4a").getPath());
        // The recorder is taken before pausing so its state can be checked after the pause.
        MediaRecorder started = helper.getRecorder();
        helper.pauseRecording();
        // With stop throwing, the pause must still reach release, leaving the recorder in
        // STATE_RELEASED.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(started)).getState());
    }

    /**
     * Without the pro flag, the bank-card menu shows the pro_feature_only dialog and starts no
     * card form.
     */
    @Test
    public void bankCardWithoutProOffersTheUpgrade() {
        Activity editor = openNewNote(AppDriver.startApp()).get();
        attach(editor, R.id.menu_add_bank_card);
        assertEquals(editor.getString(R.string.pro_feature_only), text(latestDialog(), R.id.dialog_title));
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    /**
     * With the PaidBilling shadow in place, the bank-card menu starts the card form, which the
     * test builds from the captured intent.
     */
    @Test
    @Config(shadows = PaidBilling.class)
    public void withProABankCardIsAddedListedAndOpenedAgainInPreview() {
        Activity editor = openNewNote(AppDriver.startApp()).get();
        type(editor, R.id.et_note_title, "Wallet");
        attach(editor, R.id.menu_add_bank_card);
        Intent form = shadowOf(editor).getNextStartedActivity();
        AddCreditCardActivity card = Robolectric.buildActivity(AddCreditCardActivity.class, form).setup().get();
        // The digits are sent as key events so the field's key listener groups them in fours; the
        // stored number comes back as "4111 1111 1111 1111".
        typeKeys(card.findViewById(R.id.credit_card_edt_number), "4111111111111111");
        type(card, R.id.credit_card_edt_name, "ANNA SMITH");
        // Typing 1228 into the expiry field is formatted as 12/28 on the card preview.
        typeKeys(card.findViewById(R.id.credit_card_edt_expire), "1228");
        assertEquals("12/28", text(card, R.id.credit_card_validity));
        assertEquals(R.drawable.ic_visa, resourceOf(card.findViewById(R.id.credit_card_type)));
        shadowOf(card).clickMenuItem(R.id.menu_save);
        // The form's result is passed back to the editor, which must store one card on the note.
        shadowOf(editor).receiveResult(form, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());

        CreditCardModel stored = waitForNote("Wallet", note -> note.getCreditCardList() != null
                && note.getCreditCardList().size() == 1).getCreditCardList().get(0);
        assertEquals("4111 1111 1111 1111", stored.getNumber());
        assertEquals("12/28", stored.getExpire());
        // The text view showing 1111 is found, and its parent row holds the brand icon and takes
        // the click.
        View row = findText(editor.getWindow().getDecorView(), "1111");
        assertEquals(R.drawable.ic_visa, resourceOf(((View) row.getParent()).findViewById(R.id.tv_card_type)));
        ((View) row.getParent()).performClick();
        // Opening a saved card shows it in preview mode: the number input layout is hidden until
        // menu_edit is chosen.
        AddCreditCardActivity again = Robolectric.buildActivity(AddCreditCardActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        assertEquals("4111 1111 1111 1111", text(again, R.id.credit_card_number));
        assertEquals(View.GONE, again.findViewById(R.id.credit_card_layout_card_number).getVisibility());
        assertNotNull(((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_edit));
        shadowOf(again).clickMenuItem(R.id.menu_edit);
        assertEquals(View.VISIBLE, again.findViewById(R.id.credit_card_layout_card_number).getVisibility());
    }

    /**
     * The input holds 19 digits and two letters. The letters are dropped and the digits stop at
     * 16, grouped into four blocks of four. A number with no known brand shows a transparent brand
     * icon.
     */
    @Test
    public void cardFormRefusesLettersAndLongNumbersAndShowsNoBrandForAnUnknownOne() {
        AddCreditCardActivity card = Robolectric.buildActivity(AddCreditCardActivity.class,
                AddCreditCardActivity.Companion.newIntent(AppDriver.app())).setup().get();
        typeKeys(card.findViewById(R.id.credit_card_edt_number), "9A9B99999999999999999");
        assertEquals("9999 9999 9999 9999", text(card, R.id.credit_card_edt_number));
        assertEquals(android.R.color.transparent, resourceOf(card.findViewById(R.id.credit_card_type)));
    }

    /** What a camera or a gallery hands over: a picture file's bytes. */
    private static byte[] picture() {
        // A blank 640 by 480 bitmap compressed as JPEG at quality 90 gives real image bytes that
        // an image decoder can read.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Taps an entry of the editor's list dialog (photo and cover choices). */
    private static void chooseItem(String item) {
        // The entries are matched by their displayed text and clicked with a null view.
        ListView items = ((AlertDialog) latestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
                // The main looper is idled so the dialog's click handler and what it posts run
                // before the caller continues.
                AppDriver.idle();
                return;
            }
        }
        // An AssertionError names the missing choice, so a renamed string fails here rather than
        // later.
        throw new AssertionError("no choice " + item);
    }

    /** Types as a keyboard does, through the field's key listener. */
    private static void typeKeys(EditText field, String keys) {
        // The virtual keyboard map turns each character into key-down and key-up events for
        // dispatch to the field.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(keys.toCharArray())) {
            field.dispatchKeyEvent(event);
        }
    }

    /** The drawable resource an image view shows. */
    private static int resourceOf(ImageView view) {
        // The shadow drawable records the resource id it was created from, which is compared with
        // the expected drawable.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
    /**
     * The test's microphone: Robolectric's MediaRecorder writes nothing, so each part that it
     * starts is written where the recorder was told to write, as MPEG-4 with a few AAC frames
     * (16 kHz, mono), which is what the app's recorder settings give on a device.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            // super.start keeps the shadow's own state changes before the file is written.
            super.start();
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            // Each frame is 7 header bytes plus a 32-byte zero payload, so length is 39. The
            // header carries it split by shifts: 39 >> 11 = 0, 39 >> 3 = 4, and (39 & 7) << 5 =
            // 224.
            byte[] payload = new byte[32];
            int length = 7 + payload.length;
            // Eight frames are written per part; the voice test counts these as samples.
            for (int i = 0; i < 8; i++) {
                frames.write(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x60, (byte) (0x40 | (length >> 11)),
                        (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC}, 0, 7);
                frames.write(payload, 0, payload.length);
            }
            Movie movie = new Movie();
            // getOutputPath is the file set on the recorder, so the MPEG-4 file appears exactly
            // where the app expects its part.
            try (FileChannel out = new FileOutputStream(getOutputPath()).getChannel()) {
                movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(frames.toByteArray())));
                new DefaultMp4Builder().build(movie).writeContainer(out);
            } catch (IOException e) {
                // Write failures become an AssertionError, so a broken file fails the test rather
                // than being passed on.
                throw new AssertionError(e);
            }
        }
    }

    /** A microphone that another app takes after the first part: starting the second part fails. */
    @Implements(MediaRecorder.class)
    public static class TakenMicrophone extends Microphone {
        @Implementation
        @Override
        protected void start() {
            // Only a part whose path ends in 1.m4a is refused; other parts record normally through
            // Microphone.
            if (getOutputPath().endsWith("1.m4a")) {
                throw new IllegalStateException("microphone in use");
            }
            super.start();
        }
    }

    /** Stopped before any sound came, a device's recorder fails to stop. */
    @Implements(MediaRecorder.class)
    public static class SilentMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Every stop throws, whatever state the recorder is in.
            throw new RuntimeException("stop failed");
        }
    }
}
