package com.renneza.ilockersecurenotes;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.impl.WorkManagerImpl;

import com.renneza.ilockersecurenotes.database.AppDatabase;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;

import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * NoteApplication as it starts in a new process. All tests run in one JVM, where the static
 * singletons of an earlier test (its database, repository, preferences, view model factory, WorkManager) would
 * outlive it; they are dropped before the app's own onCreate. Set in robolectric.properties.
 */
public class FreshProcessApplication extends NoteApplication {

    @Override
    public void onCreate() {
        // the app's default process, named after its package as Android names it
        ShadowApplication.setProcessName(getPackageName());
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppDatabase.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DataRepository.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SharedPrefsHelper.class, "sharedPrefs", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        super.onCreate();
    }
}
