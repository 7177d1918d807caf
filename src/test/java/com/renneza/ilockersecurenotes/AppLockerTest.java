/*
 * Drives the app locker under Robolectric as a user and the system would. The protection screen
 * opens the locker. Its two list pages, all apps and locked apps only, add and remove rows in the
 * app-lock table, and the accessibility service raises the PIN screen when a locked app's window
 * comes to front. Setup empties that table, turns secure mode off and installs two launcher apps
 * into the shadow package manager. Teardown turns secure mode off again. Helpers lay lists out at
 * phone size before reading rows, find rows by their shown name, and run Room work on a separate
 * thread.
 */
package com.renneza.ilockersecurenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.ilockersecurenotes.database.dao.AppLockDao;
import com.renneza.ilockersecurenotes.database.entity.AppLockEntity;
import com.renneza.ilockersecurenotes.services.AppMonitorService;
import com.renneza.ilockersecurenotes.ui.AppListingFragment;
import com.renneza.ilockersecurenotes.ui.AppLockerActivity;
import com.renneza.ilockersecurenotes.ui.AppLockerFragment;
import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.ui.PasscodeProtectionActivity;
import com.renneza.ilockersecurenotes.ui.ProtectionActivity;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** The app locker (P9): choosing the apps to lock, and the lock screen over a locked app. */
@RunWith(RobolectricTestRunner.class)
public class AppLockerTest {

    /**
     * Package names of the two apps that installApp registers; they are not real packages on the
     * device.
     */
    private static final String CHAT = "com.example.chat";
    private static final String BANK = "com.example.bank";
    /**
     * The Robolectric application; each test gets it fresh from the sandbox when the test instance
     * is built.
     */
    private final Context app = AppDriver.app();

    @Before
    public void noLocksNoSecret() throws Exception {
        // the database and the preferences outlive a test in Robolectric's sandbox
        onIo(() -> { dao().deleteAllAppLocks(); return null; });
        // With no secure mode, no lock screen is laid over the main screen when the app starts.
        SharedPrefsHelper.INSTANCE.setSecureMode(app, SharedPrefsHelper.MODE_NO_SECURED);
        // Each test starts with both apps installed, so the all-apps list shows at least Chat and
        // Bank besides this app.
        installApp(CHAT, "Chat");
        installApp(BANK, "Bank");
    }

    @After
    public void forgetSecret() {
        // The PIN test sets passcode mode; turning it off here keeps that mode from leaking into
        // the next test through the shared preferences.
        SharedPrefsHelper.INSTANCE.setSecureMode(app, SharedPrefsHelper.MODE_NO_SECURED);
    }

    @Test
    public void chooseAppsToLockFromProtection() throws Exception {
        MainActivity main = AppDriver.startApp();
        openDrawerItem(main, R.string.protection);
        AppDriver.follow(ProtectionActivity.class).findViewById(R.id.layoutAppLocker).performClick();
        ActivityController<AppLockerActivity> locker = AppDriver.followController(AppLockerActivity.class);

        // without the service the locker offers the accessibility settings; the user enables it there
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        // The dialog's positive button must have started the system accessibility settings, so the
        // intent's action is checked rather than a component.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main.getApplication()).getNextStartedActivity().getAction());
        enableMonitorService();
        // Pausing and resuming the locker mirrors the return from the settings screen, with the
        // service now listed as enabled.
        locker.pause().resume();

        RecyclerView all = appList(locker.get(), false);
        RecyclerView locked = appList(locker.get(), true);
        // The app list fills from background work, so this polls until both installed apps appear.
        AppDriver.waitFor("apps listed", () -> appNames(all).containsAll(List.of("Chat", "Bank")));
        appRow(all, "Chat").findViewById(R.id.iv_lock).performClick();
        // Locking Chat moves it into the locked-only page as that page's sole entry besides this
        // app.
        AppDriver.waitFor("Chat locked", () -> appNames(locked).equals(List.of("Chat")));
        // A freshly locked app is stored with a last locked time of 0, so the first time it comes
        // to front it needs the PIN.
        assertEquals(0, onIo(() -> dao().getAppLockByAppPackageName(CHAT)).getLastLockedTime());

        ((EditText) rows(all).get(0).findViewById(R.id.et_search)).setText("BA");
        // The list filters at once on the typed text. "BA" keeps Bank, which shows that the match
        // ignores case, and drops Chat.
        assertEquals(List.of("Bank"), appNames(all));

        appRow(locked, "Chat").findViewById(R.id.iv_lock).performClick();
        AppDriver.waitFor("Chat unlocked", () -> appNames(locked).isEmpty());
        // Unlocking deletes the app's row, so the lookup by package name gives null rather than a
        // row with a flag.
        assertNull(onIo(() -> dao().getAppLockByAppPackageName(CHAT)));
    }

    /** A list paused and resumed three times (as a pager does with its pages) loads the apps once on a lock. */
    @Test
    public void listPausedAndResumedLoadsAppsOnceOnALock() throws Exception {
        enableMonitorService();
        MainActivity main = AppDriver.startApp();
        openDrawerItem(main, R.string.protection);
        AppDriver.follow(ProtectionActivity.class).findViewById(R.id.layoutAppLocker).performClick();
        ActivityController<AppLockerActivity> locker = AppDriver.followController(AppLockerActivity.class);
        RecyclerView all = appList(locker.get(), false);
        AppDriver.waitFor("apps listed", () -> appNames(all).contains("Chat"));
        // An array, so the anonymous observer can change the count that the lambdas below read.
        int[] loads = {0};
        all.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                loads[0]++;
            }
        });
        Fragment page = FragmentManager.findFragment(all);
        for (Lifecycle.State state : List.of(Lifecycle.State.STARTED, Lifecycle.State.RESUMED,
                Lifecycle.State.STARTED, Lifecycle.State.RESUMED, Lifecycle.State.STARTED, Lifecycle.State.RESUMED)) {
            // setMaxLifecycle with commitNow moves the page synchronously between STARTED and
            // RESUMED. Three RESUMED steps in the list give three resumes.
            page.getParentFragmentManager().beginTransaction().setMaxLifecycle(page, state).commitNow();
        }
        // Each resume reloads the list once, so three resumes give exactly three onChanged calls.
        AppDriver.waitFor("a load on each resume", () -> loads[0] == 3);

        appRow(all, "Chat").findViewById(R.id.iv_lock).performClick();
        AppDriver.waitFor("Chat locked", () -> loads[0] > 3);
        // The sleep and a final idle give any extra, late reload time to arrive. The count must
        // still be 4: one load for the lock, none repeated from the earlier resumes.
        Thread.sleep(300);
        AppDriver.idle();
        assertEquals(4, loads[0]);
    }

    @Test
    public void lockedAppOpensPinScreenAndOnlyTheRightPinLetsItThrough() throws Exception {
        // Passcode mode with PIN "2580". Both apps are then locked with last locked time 0, so
        // each needs the PIN on its first appearance.
        SharedPrefsHelper.INSTANCE.setPassCode(app, "2580");
        SharedPrefsHelper.INSTANCE.setSecureMode(app, SharedPrefsHelper.MODE_PASSCODE);
        onIo(() -> { dao().insertAppLock(new AppLockEntity(CHAT, 0)); dao().insertAppLock(new AppLockEntity(BANK, 0)); return null; });
        // the system binds the accessibility service that the manifest declares
        ResolveInfo declared = app.getPackageManager().resolveService(
                new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0);
        // The service is found by resolving the accessibility service action within this package.
        // This checks the manifest entry's class and its bind permission.
        assertEquals(AppMonitorService.class.getName(), declared.serviceInfo.name);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, declared.serviceInfo.permission);
        // setupService creates the service and runs onCreate, as the system does when it binds it.
        AppMonitorService service = Robolectric.setupService(AppMonitorService.class);

        comesToFront(service, CHAT);
        Intent lock = nextLockScreen();
        // The mode extra carries the value the PIN screen is expected to receive for a locked app,
        // next to the locked app's package.
        assertEquals(5, lock.getIntExtra("mode", 0));
        assertEquals(CHAT, lock.getStringExtra("package_name"));
        PasscodeProtectionActivity screen = Robolectric.buildActivity(PasscodeProtectionActivity.class, lock).setup().get();
        EditText pin = screen.findViewById(R.id.et_pincode);
        pin.setText("1111");
        assertFalse(screen.isFinishing());
        // A wrong PIN leaves the screen open, and the field is cleared by work posted on the main
        // looper within 300 ms. Advancing the looper's clock by that much runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The field is expected to be empty once that posted work has run.
        assertEquals(0, pin.getText().length());

        // the row that locks Chat is there already: storing the unlock time replaces it
        pin.setText("2580");
        // Entering the right PIN finishes the screen at once, without any looper time passing.
        assertTrue(screen.isFinishing());
        // The unlock time is written on a background thread, so the row is polled until its time
        // is above 0.
        AppDriver.waitFor("unlock time stored", () -> onIoUnchecked(() -> dao().getAppLockByAppPackageName(CHAT)).getLastLockedTime() > 0);

        // Chat is back in front within the grace after its unlock; Bank is still locked
        comesToFront(service, "com.android.launcher");
        // Coming back to the launcher and then to Chat right after the unlock must not raise a
        // lock screen for Chat.
        comesToFront(service, CHAT);
        comesToFront(service, BANK);
        assertEquals(BANK, nextLockScreen().getStringExtra("package_name"));
        // nextLockScreen took Bank's screen as the first one started. Nothing started after it, so
        // Chat raised no screen at all.
        assertNull(shadowOf(screen.getApplication()).getNextStartedActivity());
    }

    // --- the system's part: other apps, the accessibility service, window events ---

    private void installApp(String packageName, String label) {
        // Each app gets one activity named after its package, with a launcher intent filter, so a
        // query for launcher activities lists it under the given label.
        ComponentName launcherActivity = new ComponentName(packageName, packageName + ".MainActivity");
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcherActivity);
        activity.nonLocalizedLabel = label;
        // The label is set on the returned info and stored again, so the package manager reports
        // the new label.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcherActivity, launcher);
    }

    /** What the user switches on in the accessibility settings. */
    private void enableMonitorService() {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = app.getPackageName();
        resolveInfo.serviceInfo.name = AppMonitorService.class.getName();
        AccessibilityServiceInfo enabled = new AccessibilityServiceInfo();
        // Puts the ResolveInfo into the info's private field by reflection. That way the
        // enabled-services list names this package and AppMonitorService.
        ReflectionHelpers.setField(enabled, "mResolveInfo", resolveInfo);
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(enabled));
    }

    private static void comesToFront(AppMonitorService service, String packageName) {
        // A window state change that carries a package name is the event the system sends when
        // that app's window comes to front. The service is called directly with it.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    private Intent nextLockScreen() {
        // peek leaves the intent in the queue so the poll can repeat. getNextStartedActivity then
        // takes it out, so the next call sees only later intents.
        AppDriver.waitFor("a lock screen", () -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null);
        Intent next = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(PasscodeProtectionActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    // --- the user's hand ---

    private static void openDrawerItem(MainActivity main, int nameRes) {
        // The drawer's items live in the material drawer library's own RecyclerView, found by that
        // library's view id.
        RecyclerView items = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        for (View item : rows(items)) {
            TextView title = item.findViewById(R.id.title);
            // contentEquals compares against the CharSequence the TextView holds, which need not
            // be a String.
            if (title != null && main.getString(nameRes).contentEquals(title.getText())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no drawer item " + main.getString(nameRes));
    }

    private static RecyclerView appList(AppLockerActivity locker, boolean lockedOnly) {
        // The locker hosts one AppLockerFragment in its container; the list pages are that
        // fragment's children.
        Fragment tabs = locker.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(tabs instanceof AppLockerFragment);
        // Laying the tabs fragment out at phone size puts its pages and their views in place
        // before the child fragments are searched.
        layOut(tabs.requireView());
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            // The show_locked_app_only argument tells the two AppListingFragment pages apart: true
            // for the locked list, false for all apps.
            if (page instanceof AppListingFragment && page.requireArguments().getBoolean("show_locked_app_only") == lockedOnly) {
                return page.requireView().findViewById(R.id.app_list);
            }
        }
        throw new AssertionError("no tab");
    }

    /** The rows of a list, laid out as on a phone screen. */
    private static List<View> rows(RecyclerView list) {
        layOut(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives only bound rows. The 4000-pixel height set in
            // layOut lets each position of these short lists be bound.
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** The app names listed, leaving out this app itself. */
    private List<String> appNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            TextView name = row.findViewById(R.id.tv_app_name);
            // The list also shows this app itself, matched here by its app_name string. Leaving it
            // out lets the lists be compared with just Chat and Bank.
            if (name != null && !name.getText().toString().equals(app.getString(R.string.app_name))) names.add(name.getText().toString());
        }
        return names;
    }

    private static View appRow(RecyclerView list, String name) {
        for (View row : rows(list)) {
            TextView label = row.findViewById(R.id.tv_app_name);
            if (label != null && name.contentEquals(label.getText())) return row;
        }
        throw new AssertionError("no app " + name);
    }

    private static AppLockDao dao() {
        return NoteApplication.getInstance().getDatabase().appLockDao();
    }

    /** Room refuses the main thread, as on a device. */
    private static <T> T onIo(Callable<T> work) throws Exception {
        // Each call runs on a new single-thread executor. get blocks until the work ends and
        // rethrows a failure wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static <T> T onIoUnchecked(Callable<T> work) {
        try {
            return onIo(work);
        } catch (Exception e) {
            // Checked exceptions are wrapped so the call fits inside the BooleanSupplier that
            // waitFor polls.
            throw new AssertionError(e);
        }
    }
}
