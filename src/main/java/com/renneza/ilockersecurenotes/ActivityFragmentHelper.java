/*
 * Adds a fragment to a container view through a FragmentManager in one committed transaction, with
 * or without custom animations.
 */
package com.renneza.ilockersecurenotes;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Puts a screen's fragment into its container.
 */
public class ActivityFragmentHelper {

    public static void addFragment(FragmentManager fragmentManager, int containerId, Fragment fragment, String tag) {
        fragmentManager.beginTransaction().add(containerId, fragment, tag).commit();
    }

    public static void addFragment(FragmentManager fragmentManager, int containerId, Fragment fragment, String tag,
                                   int enter, int exit, int popEnter, int popExit) {
        // The animations are set before add because they apply only to the operations added after
        // them in the transaction.
        fragmentManager.beginTransaction().setCustomAnimations(enter, exit, popEnter, popExit)
                .add(containerId, fragment, tag).commit();
    }
}
