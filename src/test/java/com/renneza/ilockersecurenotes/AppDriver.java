package com.renneza.ilockersecurenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Plays the user and the system for the tests: starts the app from its launcher intent, starts
 * the activities that the app asks for, and waits for the work the app hands to other threads.
 */
public final class AppDriver {

    private AppDriver() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity as the launcher does, past the first-run wizard. */
    public static MainActivity startApp() {
        SharedPrefsHelper.INSTANCE.setFirstTimeLaunch(app(), false);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), MainActivity.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return main;
    }

    /** The system's part: the next activity the app started must be of this class; it is brought up. */
    public static <T extends Activity> T follow(Class<T> expected) {
        return followController(expected).get();
    }

    public static <T extends Activity> ActivityController<T> followController(Class<T> expected) {
        idle();
        Intent next = Shadows.shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started, expected " + expected.getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        idle();
        return controller;
    }

    /** Runs what is queued on the main thread. */
    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (Room, Rx io) finish, running the main thread meanwhile, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
