/*
 * Starts the app under Robolectric and drives its main screen as a finger would: it taps or
 * long-presses the views showing a given text, then checks the texts left on screen. Notes and
 * folders go straight into the database on a worker thread. Before each test the notes, customized
 * labels and folders are cleared and the sort order is reset, because the database and preferences
 * carry over between tests. The settle helper advances the main looper and draws frames so that
 * drawer, button and snackbar animations finish before the next check.
 */
package com.renneza.ilockersecurenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renneza.ilockersecurenotes.backup.BackupActivity;
import com.renneza.ilockersecurenotes.database.entity.EncryptedFolder;
import com.renneza.ilockersecurenotes.database.entity.LabelEntity;
import com.renneza.ilockersecurenotes.database.entity.NoteEntity;
import com.renneza.ilockersecurenotes.encryption.Encrypter;
import com.renneza.ilockersecurenotes.ui.LabelsActivity;
import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.ui.OptionsActivity;
import com.renneza.ilockersecurenotes.ui.ProtectionActivity;
import com.renneza.ilockersecurenotes.ui.SupportActivity;
import com.renneza.ilockersecurenotes.ui.TrashActivity;
import com.renneza.ilockersecurenotes.ui.view.CustomSwitchDrawerItem;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import io.reactivex.plugins.RxJavaPlugins;

/** The main screen as the user drives it: drawer, notes list, multi-select, search, sort, Pro. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Uses the passphrase held in the preferences, so notes saved by this test are encrypted the
     * same way the app reads them back.
     */
    private final Encrypter encrypter = new Encrypter(SharedPrefsHelper.INSTANCE.getPassphrase(AppDriver.app()));

    @Before
    public void startEmpty() throws Exception {
        // the database and the preferences outlive a test in Robolectric's sandbox
        background(() -> {
            // Room needs the background helper here, so all three deletes run inside it.
            NoteApplication.getInstance().getDatabase().noteDao().deleteAllNotes();
            NoteApplication.getInstance().getDatabase().labelDao().deleteCustomizedLabels();
            // Returning the blocking result gives the Callable a value and waits until the folder
            // delete has finished.
            return repository().deleteFolderByParentId(1).blockingGet();
        });
        // The order tests expect oldest-first by date, whatever an earlier test chose.
        SharedPrefsHelper.INSTANCE.setSortingType(AppDriver.app(), SharedPrefsHelper.SORT_BY_DATE_ASC);
    }

    @Test
    public void drawerOpensEachScreenTabsSwitchAndBackClosesTheDrawerFirst() {
        MainActivity main = AppDriver.startApp();
        View screen = main.getWindow().getDecorView();
        // The classes line up by index with the drawer texts below, so each tap is checked against
        // the activity it must start.
        List<Class<?>> screens = Arrays.asList(LabelsActivity.class, ProtectionActivity.class,
                BackupActivity.class, TrashActivity.class, OptionsActivity.class, SupportActivity.class);
        String[] items = {"Labels", "Protection", "Backup", "Trash", "Options", "Support"};
        for (int i = 0; i < items.length; i++) {
            openDrawer(main);
            tap(screen, items[i], false);
            settle(main);
            Intent started = shadowOf(AppDriver.app()).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
        }

        tap(main.findViewById(R.id.tab_layout), "Secure files", false);
        // The second tab is the files tab, index 1 of the pager.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());

        openDrawer(main);
        // The first back only closes the drawer: its items are hidden afterwards and the activity
        // keeps running.
        main.onBackPressed();
        settle(main);
        assertNull(find(screen, "Labels"));
        assertFalse(main.isFinishing());
        // With the drawer closed, the second back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pauseAndResumeKeepTheOneDrawer() {
        MainActivity main = AppDriver.startApp();
        // The controller is read from a private field of the activity's shadow, so the same
        // activity can be paused and resumed.
        ActivityController<MainActivity> screen = ReflectionHelpers.getField(shadowOf(main), "controller");
        screen.pause().resume();
        AppDriver.idle();
        // Exactly one DrawerLayout after pause and resume, meaning the drawer was not built twice.
        assertEquals(1, drawerLayouts(main.getWindow().getDecorView()));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void switchRowReboundToAnotherItemLeavesTheFirstItemAsItWas() {
        MainActivity main = AppDriver.startApp();
        List<Boolean> changes = new ArrayList<>();
        IDrawerItem on = new CustomSwitchDrawerItem().withName("On").withChecked(true)
                .withOnCheckedChangeListener((item, button, checked) -> changes.add(checked));
        IDrawerItem off = new CustomSwitchDrawerItem().withName("Off").withChecked(false)
                .withOnCheckedChangeListener((item, button, checked) -> changes.add(checked));
        RecyclerView.ViewHolder row = on.getViewHolder(new android.widget.FrameLayout(main));
        // Binds the same row to the checked item, then the unchecked one, then the checked one
        // again. None of these binds may fire a listener, and the switch must end checked.
        on.bindView(row, new ArrayList<>());
        off.bindView(row, new ArrayList<>());
        on.bindView(row, new ArrayList<>());
        assertEquals(new ArrayList<>(), changes);
        assertTrue(((SwitchCompat) row.itemView.findViewById(R.id.material_drawer_switch)).isChecked());
    }

    @Test
    public void notesListShowsPinnedFirstByFilterWithLabelsAndTutorialWhenEmpty() throws Exception {
        MainActivity main = AppDriver.startApp();
        View notes = main.findViewById(R.id.note_list_recyclerview);
        // With no notes stored yet, the screen shows the tutorial.
        waitFor("the tutorial", () -> main.findViewById(R.id.tutorial_view).isShown());

        long work = background(() -> repository().insertLabel(new LabelEntity(0, "Work", 1)));
        save("Plan", "steps", 1000, note -> note.addLabel(work));
        save("Loved", "poem", 2000, note -> note.setFavDate(1));
        save("Keys", "1234", 3000, note -> note.setPined(true));
        save("Old", "letter", 4000, note -> note.setArchiveDate(1));
        // Of the five notes, the archived and trashed ones are left out of the default list.
        save("Gone", "junk", 5000, note -> note.setTrashedDate(System.currentTimeMillis()));
        waitFor("the notes", () -> shownTexts(notes).contains("Plan"));

        assertFalse(main.findViewById(R.id.tutorial_view).isShown());
        // The pinned note appears under its own header before Others. The others follow oldest
        // first: Plan at 1000 with its Work label, then the favourite Loved at 2000.
        assertEquals(Arrays.asList("Pinned", "Keys", "1234", "Others", "Plan", "steps", "Work", "Loved", "poem"),
                shownTexts(notes));
        tap(main.findViewById(R.id.filter_tabs), "Favorites", false);
        assertEquals(Arrays.asList("Loved", "poem"), shownTexts(notes));
        tap(main.findViewById(R.id.filter_tabs), "Archived", false);
        assertEquals(Arrays.asList("Old", "letter"), shownTexts(notes));
    }

    @Test
    public void deletedLabelLeavesItsNotesListed() throws Exception {
        // The label is stored before the app starts, so the note is listed with its chip from the
        // beginning.
        long temp = background(() -> repository().insertLabel(new LabelEntity(0, "Temp", 2)));
        save("Draft", "text", 1000, note -> note.addLabel(temp));
        MainActivity main = AppDriver.startApp();
        View notes = main.findViewById(R.id.note_list_recyclerview);
        waitFor("the label", () -> shownTexts(notes).contains("Temp"));

        background(() -> {
            // Deletes through a fresh entity carrying the stored id, name and colour, not an
            // object that came from a query.
            repository().deleteLabel(new LabelEntity(temp, "Temp", 2));
            return null;
        });
        waitFor("the label gone", () -> !shownTexts(notes).contains("Temp"));
        // The note stays listed with only its title and text.
        assertEquals(Arrays.asList("Draft", "text"), shownTexts(notes));
    }

    @Test
    public void longPressSelectsAndTheBarSharesPinsFavouritesArchivesAndTrashes() throws Exception {
        save("Alpha", "first", 1000, note -> { });
        save("Beta", "second", 2000, note -> { });
        MainActivity main = AppDriver.startApp();
        View notes = main.findViewById(R.id.note_list_recyclerview);
        View list = (View) notes.getParent();
        FloatingActionButton fab = list.findViewById(R.id.fab_button);
        waitFor("the notes", () -> shownTexts(notes).contains("Beta"));
        // nothing selected, no bar: the + button sits at the bottom
        assertTrue(list.getHeight() - fab.getBottom() < fab.getHeight());

        tap(notes, "Alpha", true);
        settle(main);
        assertTrue(list.findViewById(R.id.bottom_menu_view).isShown());
        assertFalse(fab.isShown());
        list.findViewById(R.id.action_share_view).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Shares through a chooser whose inner intent carries the title between stars, a line
        // break, then the text.
        assertEquals("** Alpha ** \nfirst",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        settle(main);
        assertFalse(list.findViewById(R.id.bottom_menu_view).isShown());
        assertTrue(fab.isShown());
        // Sharing ends the selection: the bar goes, and the button is back at full size after its
        // animation.
        assertEquals(1f, fab.getScaleX(), 0f);

        tap(notes, "Beta", true);
        list.findViewById(R.id.action_pin_view).performClick();
        // Waits until the list starts with the Pinned header and Beta.
        waitFor("Beta pinned", () -> shownTexts(notes).subList(0, 2).equals(Arrays.asList("Pinned", "Beta")));
        tap(notes, "Alpha", true);
        list.findViewById(R.id.action_fav_view).performClick();
        // The filter tabs sit under the list's parent, so tapping Favorites from there switches
        // the filter.
        tap(list, "Favorites", false);
        waitFor("Alpha a favourite", () -> shownTexts(notes).equals(Arrays.asList("Alpha", "first")));
        tap(list, "Recent", false);
        tap(notes, "Alpha", true);
        list.findViewById(R.id.action_archive_view).performClick();
        waitFor("Alpha archived", () -> !shownTexts(notes).contains("Alpha"));

        tap(notes, "Beta", true);
        list.findViewById(R.id.action_delete_view).performClick();
        // Trashing asks first; the positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        waitFor("Beta in the trash", () -> !shownTexts(notes).contains("Beta"));
        settle(main);
        // Settling lets the snackbar appear before its text is searched.
        assertNotNull(find(main.getWindow().getDecorView(), "Moved to the trash"));
    }

    @Test
    public void deleteAnsweredAfterTheScreenIsClosedReportsNothing() throws Exception {
        long id = DrawerScreens.insertNote("Gamma", 1000, 0);
        MainActivity main = AppDriver.startApp();
        ActivityController<MainActivity> screen = ReflectionHelpers.getField(shadowOf(main), "controller");
        View notes = main.findViewById(R.id.note_list_recyclerview);
        waitFor("the note", () -> shownTexts(notes).contains("Gamma"));
        List<Throwable> errors = new ArrayList<>();
        // Gathers RxJava errors that would otherwise reach its default handler, so the test can
        // assert there are none.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            tap(notes, "Gamma", true);
            ((View) notes.getParent()).findViewById(R.id.action_delete_view).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
            // the database is done; its answer waits on the main thread while the user leaves
            while (DrawerScreens.storedNote(id).getTrashedDate() == 0) Thread.sleep(20);
            screen.pause().stop().destroy();
            // Running the looper now delivers the result to the destroyed screen, and that must
            // not raise an error.
            AppDriver.idle();
            assertEquals(new ArrayList<>(), errors);
        } finally {
            // Restores RxJava's handler so later tests use the default again.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void searchFiltersNotesAndFilesAsTheUserTypes() throws Exception {
        save("Trip plan", "Rome", 1000, note -> { });
        save("Groceries", "milk", 2000, note -> { });
        MainActivity main = AppDriver.startApp();
        View notes = main.findViewById(R.id.note_list_recyclerview);
        View folders = main.findViewById(R.id.rvFolder);
        // Folders can only be added once the files tab has built its root, so they are inserted
        // after the app starts.
        folder(main, "Trips", 1000);
        folder(main, "Taxes", 2000);
        waitFor("the notes and folders", () -> shownTexts(notes).contains("Groceries") && find(folders, "Taxes") != null);

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // a late reload of the two inserted folders lists them all again, so the query is typed until it holds
        waitFor("the search", () -> {
            search.setQuery("trip", false);
            AppDriver.idle();
            return find(folders, "Taxes") == null;
        });

        // The query matches case-insensitively: trip keeps Trip plan among the notes and Trips
        // among the folders.
        assertEquals(Arrays.asList("Trip plan", "Rome"), shownTexts(notes));
        assertNotNull(find(folders, "Trips"));
    }

    @Test
    public void sortMenuStoresTheChoiceAndReordersNotesAndFiles() throws Exception {
        // Saved with update times 1000, 3000 and 2000, so date order and title order differ.
        save("Banana", "b", 1000, note -> { });
        save("Cherry", "c", 3000, note -> { });
        save("Apple", "a", 2000, note -> { });
        MainActivity main = AppDriver.startApp();
        View notes = main.findViewById(R.id.note_list_recyclerview);
        View folders = main.findViewById(R.id.rvFolder);
        folder(main, "Zeta", 2000);
        folder(main, "Alpha", 1000);
        waitFor("the notes and folders", () -> shownTexts(notes).contains("Apple") && find(folders, "Alpha") != null);
        // the default: date, oldest first
        assertEquals(Arrays.asList("Banana", "b", "Apple", "a", "Cherry", "c"), shownTexts(notes));

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_sort_title_asc, 0);
        AppDriver.idle();
        // The menu choice is written to the preferences as well as applied.
        assertEquals(SharedPrefsHelper.SORT_BY_TITLE_ASC, SharedPrefsHelper.INSTANCE.getSortingType(main));
        assertEquals(Arrays.asList("Apple", "a", "Banana", "b", "Cherry", "c"), shownTexts(notes));
        assertEquals(Arrays.asList("Alpha", "Zeta"), folderNames(folders));
        menu.performIdentifierAction(R.id.action_sort_date_dsc, 0);
        AppDriver.idle();
        assertEquals(Arrays.asList("Cherry", "c", "Apple", "a", "Banana", "b"), shownTexts(notes));
        // Folders follow the same order: newest first puts Zeta (2000) before Alpha (1000).
        assertEquals(Arrays.asList("Zeta", "Alpha"), folderNames(folders));
        menu.performIdentifierAction(R.id.action_sort_date_asc, 0);
        AppDriver.idle();
        assertEquals(Arrays.asList("Banana", "b", "Apple", "a", "Cherry", "c"), shownTexts(notes));
        assertEquals(Arrays.asList("Alpha", "Zeta"), folderNames(folders));
    }

    @Test
    public void proItemOffersThePurchaseWhichFailsUnpaid() {
        MainActivity main = AppDriver.startApp();
        View screen = main.getWindow().getDecorView();
        openDrawer(main);
        tap(screen, "Upgrade to Pro", false);
        // Confirms the purchase, which fails here because the billing is not paid.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        settle(main);
        assertNotNull(find(screen, "The purchase failed"));
        openDrawer(main);
        // After the failure the drawer still offers the upgrade.
        assertNotNull(find(screen, "Upgrade to Pro"));
    }

    @Test
    @Config(shadows = PaidBilling.class)
    public void proItemReadsProWhenPaid() {
        MainActivity paid = AppDriver.startApp();
        openDrawer(paid);
        assertNotNull(find(paid.getWindow().getDecorView(), "Pro"));
        assertNull(find(paid.getWindow().getDecorView(), "Upgrade to Pro"));
    }

    private static DataRepository repository() {
        return NoteApplication.getInstance().getRepository();
    }

    /**
     * Runs the work on a new single-thread executor and blocks on its result, so a failure in the
     * work reaches the test as the exception from get.
     */
    private static <T> T background(Callable<T> work) throws Exception {
        // Room refuses queries on the main thread, as on a device
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /**
     * Creation and update dates both take the given time, so date sorting follows it. The setUp
     * callback adjusts the note before it is inserted.
     */
    private void save(String title, String text, long updated, Consumer<NoteEntity> setUp) throws Exception {
        NoteEntity note = new NoteEntity();
        note.setNoteTitle(encrypter.encrypt(title));
        note.setNoteContent(encrypter.encrypt(text));
        note.setCreatedDate(new Date(updated));
        note.setUpdatedDate(new Date(updated));
        setUp.accept(note);
        background(() -> repository().insertNote(note));
    }

    /** A folder in the root folder of the files tab, once the tab has made that root. */
    private static void folder(MainActivity main, String name, long created) throws Exception {
        // Secure docs is the root folder's name in the folder tree, and folders are inserted only
        // once it shows.
        waitFor("the root folder", () -> find(main.findViewById(R.id.tv_folder_tree), "Secure docs") != null);
        background(() -> repository().insertFolder(new EncryptedFolder(1, name, new Date(created), new ArrayList<>(), 0)).blockingGet());
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        AppDriver.waitFor(what, condition);
    }

    /** Lets animations (drawer, FAB, snackbar) run to their end, drawing the screen frame by frame as a device does. */
    private static void settle(Activity activity) {
        // Twenty frames of 50 ms advance the main looper by one second in all, drawing the window
        // into a 320 by 470 bitmap after each step.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(screen);
        }
    }

    private static void openDrawer(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Clicks every ImageButton on the toolbar, the navigation button among them, then settles
        // until the drawer is open.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        settle(main);
    }

    /** Taps (or long-presses) the text as a finger would: the nearest view around it that takes it. */
    private static void tap(View root, String text, boolean longPress) {
        View view = find(root, text);
        assertNotNull("nothing shows " + text, view);
        while (!(longPress ? view.isLongClickable() : view.isClickable())) view = (View) view.getParent();
        if (longPress) view.performLongClick(); else view.performClick();
        AppDriver.idle();
    }

    private static TextView find(View view, String text) {
        // Hidden subtrees are skipped, so items of a closed drawer or a stale filter are not
        // found. The search is depth-first and returns the first exact match.
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static int drawerLayouts(View view) {
        // Counts DrawerLayouts at every depth, nested ones included.
        int found = view instanceof DrawerLayout ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found += drawerLayouts(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** The texts the user sees under the view, in layout order. */
    private static List<String> shownTexts(View view) {
        // Collects the text of every shown TextView in depth-first child order, empty texts
        // included, skipping hidden subtrees.
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static List<String> folderNames(View folders) {
        List<String> names = new ArrayList<>();
        // Reads the name view of each child in order, so the result follows the folder list's
        // layout order.
        for (int i = 0; i < ((ViewGroup) folders).getChildCount(); i++) {
            names.add(((TextView) ((ViewGroup) folders).getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }
}
