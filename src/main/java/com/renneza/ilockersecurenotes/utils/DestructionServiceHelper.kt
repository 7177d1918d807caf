/*
 * Wipes the app's stored data once a self-destruction is triggered. destroyAll resets preferences
 * synchronously, keeping or regenerating the passphrase and seed. It then runs the file and
 * database deletions on a background scheduler and finishes the task's activities when they are
 * done. Each deletion helper starts a thread and joins it at once, so the steps run strictly in
 * the listed order. Each step records a finish time in preferences, and the time from the last
 * step is the one left.
 */
package com.renneza.ilockersecurenotes.utils

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.renneza.ilockersecurenotes.AppExecutors
import com.renneza.ilockersecurenotes.database.AppDatabase
import com.renneza.ilockersecurenotes.database.entity.EncryptedFolder
import com.renneza.ilockersecurenotes.encryption.RandomString
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import kotlin.system.exitProcess

object DestructionServiceHelper {
  /**
   * Prefs are wiped first. The attempt time, a new passphrase and seed, and the migration flag are
   * then written. The context must be an AppCompatActivity, or the cast in the subscriber throws.
   */
  @JvmStatic fun destroyAll(context: Context) {
    SharedPrefsHelper.deleteAllPrefs(context)
    SharedPrefsHelper.setSelfDestructionAttemptAt(
     context, System.currentTimeMillis())
    // Runs after the wipe, so whichever of the passphrase and seed then reads as empty gets a
    // fresh random string.
    generatePassphraseIfNecessary(context)
    SharedPrefsHelper.setMigratedSecurePrefs(context)
    val database : AppDatabase = AppDatabase.getInstance(context, AppExecutors())
    // The deletions run on the io scheduler, each waited for. On completion, every activity in the
    // task is finished.
    Completable.fromAction(Action {
     // An exception thrown inside a helper's thread ends only that thread; join still returns and
     // the next step runs.
     deleteAllFiles(context)
     deleteAllNotes(context, database)
     deleteAllCategories(context, database)
     deleteAllVoices(context, database)
     deleteAllAppLocks(context, database)
     deleteAllFolders(context, database)
    }).subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe {
     (context as AppCompatActivity).runOnUiThread { ActivityCompat.finishAffinity(context) }
    }
  }

  /**
   * Leaves an existing passphrase or seed untouched and writes only the ones that read back empty.
   * Any exception ends the whole process instead of continuing without them.
   */
  @JvmStatic fun generatePassphraseIfNecessary(context: Context) {
   try {
    val passphrase = SharedPrefsHelper.getPassphrase(context)
    if (passphrase.length == 0) {
     val randomString = RandomString()
     val newPassphrase = randomString.nextString()
     SharedPrefsHelper.setPassPhrase(context, newPassphrase)
    }

    // seed value
    val seed = SharedPrefsHelper.getSeedValue(context)
    if (seed.length == 0) {
     val randomString = RandomString()
     val seedValue = randomString.nextString()
     SharedPrefsHelper.setSeedValue(context, seedValue)
    }
   } catch (e: Exception) {
    Timber.e(e)
    // exitProcess is reached only if killing the process by its own pid has not already ended it.
    android.os.Process.killProcess(android.os.Process.myPid())
    exitProcess(1)
   }
  }

  private fun deleteAllFiles(context: Context) {
   // The join below makes the caller wait until the directory is deleted before the notes step
   // begins.
   val thread: Thread = Thread { FileUtils.deleteDir(context.filesDir) }
   thread.start()
   thread.join()
  }

  private fun deleteAllNotes(context: Context, database: AppDatabase) {
   val thread: Thread = Thread {
    database.noteDao().deleteAllNotes()
    // Each later step overwrites this, so only the time from the folders step remains at the end.
    SharedPrefsHelper.setTimeOfSelfDestructionFinished(
     context, System.currentTimeMillis())
   }
   thread.start()
   thread.join()
  }

  private fun deleteAllCategories(context: Context, database: AppDatabase) {
   val thread: Thread = Thread {
    database.labelDao().deleteCustomizedLabels()
    SharedPrefsHelper.setTimeOfSelfDestructionFinished(
     context, System.currentTimeMillis())
   }
   thread.start()
   thread.join()
  }

  private fun deleteAllVoices(context: Context, database: AppDatabase) {
   val thread: Thread = Thread {
    database.voiceDao().deleteAllVoices()
    SharedPrefsHelper.setTimeOfSelfDestructionFinished(
     context, System.currentTimeMillis())
   }
   thread.start()
   thread.join()
  }

  private fun deleteAllAppLocks(context: Context, database: AppDatabase) {
   val thread: Thread = Thread {
    database.appLockDao().deleteAllAppLocks()
    SharedPrefsHelper.setTimeOfSelfDestructionFinished(
     context, System.currentTimeMillis())
   }
   thread.start()
   thread.join()
  }

  private fun deleteAllFolders(context: Context, database: AppDatabase) {
   val thread: Thread = Thread {
    // the folder with id 1 is kept but emptied, all others are deleted
    for (encryptedFolder: EncryptedFolder in database.encryptedFolderDao().getEncryptedFolderAllSync()) {
     if (encryptedFolder.id != 1L) {
      database.encryptedFolderDao().deleteEncryptedFolderById(encryptedFolder.id)
     } else {
      encryptedFolder.files.clear()
      encryptedFolder.itemCount = 0
      // Writes back the emptied file list and zero count, so folder 1 survives with no contents.
      database.encryptedFolderDao().updateEncryptedFolder(encryptedFolder)
     }
    }
    SharedPrefsHelper.setTimeOfSelfDestructionFinished(
     context, System.currentTimeMillis())
   }
   thread.start()
   thread.join()
  }
}
