package com.renneza.ilockersecurenotes;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.renneza.ilockersecurenotes.stubs.dropbox.DropboxServer;
import com.renneza.ilockersecurenotes.stubs.drive.DriveServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: plays the Android launcher under Robolectric (the host). It resolves the manifest's
 * MAIN/LAUNCHER activity, lets Robolectric create the application from the manifest, brings the
 * activity up, follows the activities that the app itself starts (as the system would), prints
 * the activity that shows and the visible text of its screen, and writes the screen to a PNG.
 * Not a test (its name doesn't end in Test): run it with
 * {@code mvn -q test-compile exec:exec@run-app -Dscreenshot=target/screen.png}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = NoteApplication.class) // the manifest's application, not the tests' fresh-process one
public class LaunchMain {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LaunchMain.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // Dropbox's and Drive's servers are their stand-ins on this machine; the app's settings point there
        System.out.println("Dropbox stand-in keeps its files in " + DropboxServer.start() + ", Drive's in " + DriveServer.start());
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        launcher.setClassName(app.getPackageName(), found.get(0).activityInfo.name)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("launcher activity: " + found.get(0).activityInfo.name);

        Activity top = start(launcher);
        print(top);
        // the system starts what the app asks for: follow each started activity in turn
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            if (next == null) break;
            if (next.getComponent() == null) { System.out.println("started outside the app: " + next); continue; }
            top = start(next);
            System.out.println("opened over it by the app:");
            print(top);
        }
        System.out.println("activity shown: " + top.getClass().getName());
        View root = top.getWindow().getDecorView();

        String screenshot = System.getProperty("screenshot", "");
        if (!screenshot.isEmpty()) {
            int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + screenshot);
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().visible().get();
    }

    private static void print(Activity activity) {
        System.out.println("activity " + activity.getClass().getName() + ", title \"" + activity.getTitle() + "\":");
        print(activity.getWindow().getDecorView(), 1);
    }

    private static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try { line.append(" #").append(view.getResources().getResourceEntryName(view.getId())); } catch (Exception ignored) { }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            for (int i = 0; i < tabs.getTabCount(); i++) line.append(" [tab \"").append(tabs.getTabAt(i).getText()).append("\"]");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), depth + 1);
        }
    }
}
