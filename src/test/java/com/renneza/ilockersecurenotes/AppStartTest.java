/*
 * Starts the app the way a launcher would and checks that it reaches the main screen. The launcher
 * activity is found by querying this package's launcher intents. The activity is then built from
 * that intent, with the first-run wizard already marked as done. The screen must have two tabs,
 * notes then files, a pager with an adapter, no further activity started over it, and must not be
 * finishing.
 */
package com.renneza.ilockersecurenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The app started as the launcher starts it reaches the main screen with its two tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentOpensMainScreenWithTwoTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's application class must be NoteApplication, since other code reaches the
        // database through NoteApplication.getInstance().
        assertTrue(app instanceof NoteApplication);
        // Marking the first launch as done keeps the wizard from replacing the main screen.
        SharedPrefsHelper.INSTANCE.setFirstTimeLaunch(app, false);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The first launcher activity found in this package must be MainActivity, so a launcher
        // opens that screen.
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        launcher.setClassName(app, found.get(0).activityInfo.name);

        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        // Tab order is checked by title: notes first, files second.
        assertEquals(app.getString(R.string.secure_notes_header), tabs.getTabAt(0).getText().toString());
        assertEquals(app.getString(R.string.secure_files_header), tabs.getTabAt(1).getText().toString());
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertNotNull(pager.getAdapter());
        // no secure mode set: nothing is laid over the main screen
        assertEquals(null, org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }
}
