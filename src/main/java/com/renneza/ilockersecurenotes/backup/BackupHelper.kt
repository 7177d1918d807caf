/*
 * Packs the app's database rows and the note files they point to into a zip archive on external
 * storage, and unpacks such an archive back into the database and the app's files directory.
 * createBackup writes a data.json entry first, holding labels, notes, voices, folders and an
 * encrypted passphrase, then adds each referenced file under its bare file name. restoreBackup
 * unzips into a temp folder, checks the key against a stored marker, inserts all rows in one
 * transaction, copies the other files and finally saves the decrypted passphrase. Both run lazily
 * inside RxJava sources, so nothing happens until a subscriber subscribes.
 */
package com.renneza.ilockersecurenotes.backup

import android.content.Context
import android.os.Environment
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.renneza.ilockersecurenotes.database.AppDatabase
import com.renneza.ilockersecurenotes.database.dao.LabelDao
import com.renneza.ilockersecurenotes.database.dao.NoteDao
import com.renneza.ilockersecurenotes.database.dao.VoiceDao
import com.renneza.ilockersecurenotes.database.entity.CategoryEntity
import com.renneza.ilockersecurenotes.database.entity.LabelEntity
import com.renneza.ilockersecurenotes.encryption.Encrypter
import com.renneza.ilockersecurenotes.extensions.day
import com.renneza.ilockersecurenotes.extensions.hour
import com.renneza.ilockersecurenotes.extensions.minute
import com.renneza.ilockersecurenotes.extensions.month
import com.renneza.ilockersecurenotes.extensions.year
import com.renneza.ilockersecurenotes.utils.FileUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import io.reactivex.Completable
import io.reactivex.Observable
import timber.log.Timber
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class BackupHelper(private val database: AppDatabase,private val labelDao: LabelDao,private val noteDao: NoteDao, private val voiceDao: VoiceDao) {



    companion object {

        /**
         * Relative to the external storage root; getBackupDir prepends that root.
         */
        private val DIR_BACKUP = "iLockerSecureNotes" + File.separator + "Backup"

        /**
         * Relative to the app's private files directory and deleted after each restore attempt.
         */
        private const val DIR_TEMP = "temp"

        private const val BACKUP_FILE_DATA = "data.json"

        /**
         * Byte size of the copy buffer used in every read and write loop below.
         */
        private const val BUFFER = 2048

        private const val TAG = "BackupHelper"
    }

    /**
     * The same instance writes and reads data.json, so Date fields round-trip in this 12-hour
     * pattern with an AM/PM marker.
     */
    private var gson: Gson = GsonBuilder()
        .setDateFormat("MM/dd/yyyy hh:mm:ss a")
        .enableComplexMapKeySerialization()
        .create()

    /**
     * Emits the modification time and absolute path of the newest file in the backup folder; with
     * no file there it emits the current time and an empty path.
     */
    fun detectLastBackup(): Observable<Pair<Date, String>> {
        return Observable.fromCallable {
            val backupDir = getBackupDir()
            // Sorting ascending by lastModified and taking the last element picks the most recent
            // file.
            val lastBackupFile = FileUtils.listFilesInDir(backupDir)
                    .asSequence()
                    .filter { it != null }
                    .sortedBy { it?.lastModified() }
                    .lastOrNull()

            if (lastBackupFile != null)
                Pair(Date(lastBackupFile.lastModified()), lastBackupFile.absolutePath)
            else Pair(Date(), "")
        }
    }

    /**
     * Emits the full path of the new zip once it is closed and old backups have been pruned.
     */
    fun createBackup(key: String, passphrase: String): Observable<String> {
        return Observable.fromCallable {
            checkAndCreateBackupDir()
            val backupFileName = generateBackupFileName()
            val backupFileOutputStream = FileOutputStream(backupFileName)
            // The data entry goes first; use closes the zip before cleanUpBackupDir runs.
            ZipOutputStream(BufferedOutputStream(backupFileOutputStream)).use { zipOutputStream ->
                backupData(zipOutputStream, key, passphrase)
                backupImages(zipOutputStream)
                backupVoices(zipOutputStream)
                backupFiles(zipOutputStream)
            }
            // The new file carries today's date in its name, so the pruning keeps it.
            cleanUpBackupDir()
            backupFileName
        }
    }

    /**
     * The temp path is computed when this is called, but the directory work happens only on
     * subscription.
     */
    fun restoreBackup(context: Context, path: String, key: String): Completable {
        val restoreTempDir = getRestoreTempDir(context)
        return Completable.fromRunnable {
            checkAndCreateRestoreTempDir(context)
            unzipBackupFile(restoreTempDir, path)
            val passphrase = restoreData(restoreTempDir, key)
            restoreNoteResources(context, restoreTempDir)
            // Saved last, so a failed key check or insert leaves the stored passphrase unchanged.
            restorePassphrase(context, passphrase)
        }.doOnTerminate {
            FileUtils.deleteDir(restoreTempDir)
        }
    }

    private fun restorePassphrase(context: Context, passphrase: String) {
        SharedPrefsHelper.setPassPhrase(context, passphrase)
    }

    /**
     * ZipInputStream returns -1 at the end of the current entry, so this copies one entry; the
     * stream stays open for the next one.
     */
    private fun restoreZipEntry(zipInputStream: ZipInputStream, destPath: String) {
        FileOutputStream(destPath).use { fileOutputStream ->
            val data = ByteArray(BUFFER)
            var count = zipInputStream.read(data, 0, BUFFER)
            while (count != -1) {
                fileOutputStream.write(data, 0, count)
                count = zipInputStream.read(data, 0, BUFFER)
            }
        }
    }

    private fun unzipBackupFile(tempDir: String, path: String) {
        FileInputStream(File(path)).use { fileInputStream ->
            ZipInputStream(fileInputStream).use { zipInputStream ->
                var zipEntry = zipInputStream.nextEntry
                while (zipEntry != null) {
                    // Backup entries carry bare file names, so the archive unpacks flat into the
                    // temp folder.
                    val destPath = tempDir + File.separator + zipEntry.name
                    // Skip entries whose names would place them outside the temp directory
                    if (File(destPath).canonicalPath.startsWith(File(tempDir).canonicalPath + File.separator)) {
                        restoreZipEntry(zipInputStream, destPath)
                    }
                    zipInputStream.closeEntry()
                    zipEntry = zipInputStream.nextEntry
                }
            }
        }
    }

    private fun restoreData(tempDir: String, key: String): String {
        val dataFile = File(tempDir + File.separator + BACKUP_FILE_DATA)
        if (!dataFile.exists()) {
            throw Exception("backup file not exist")
        }

        val dataJsonString = FileUtils.readStringFromFile(dataFile.path)
        // Fields are read with !! below, so a data.json missing any list or tag throws instead of
        // restoring partially.
        val backupEntity = gson.fromJson(dataJsonString, BackupEntity::class.java)
        val encrypter = Encrypter(key)
        // createBackup stores encrypt("ok"); only the key that produced it is expected to decrypt
        // back to "ok", so any other key is rejected before anything is written.
        if (encrypter.decrypt(backupEntity.okTag!!) != "ok") {
            throw Exception("invalid_key_provided")
        }

        val passphrase = encrypter.decrypt(backupEntity.encryptionKey!!)
        // All four inserts share one transaction, so rows from a single backup are committed
        // together.
        database.runInTransaction {
            labelDao.insertAll(categoriesToLabels(backupEntity.categories!!))
            noteDao.insertAll(backupEntity.noteEntities!!)
            voiceDao.insertAll(backupEntity.voiceEntities!!)
            database.encryptedFolderDao().insertAll(backupEntity.folderEntities!!)

        }
        return passphrase
    }

    /**
     * Copies every extracted file except data.json into the root of the files directory, keeping
     * only its name.
     */
    private fun restoreNoteResources(context: Context, tempDir: String) {
        val newRoot = context.filesDir.absolutePath
        FileUtils.listFilesInDirWithFilter(tempDir, FileFilter { pathname -> pathname.name != BACKUP_FILE_DATA })
                .filterNotNull()
                .forEach {
                    val newPath = newRoot + File.separator + it.name
                    val newFile = File(newPath)
                    FileUtils.copyFile(it, newFile)
                }
    }

    @Throws(IOException::class)
    private fun backupData(zipOutputStream: ZipOutputStream, key: String, passphrase: String) {
        // Each list is loaded synchronously, so the caller must already be off the main thread, as
        // createBackup's callable is when subscribed elsewhere.
        val labelEntities = labelDao.getLabelListSync()
        val noteEntities = noteDao.loadAllNotesSync()
        val voiceEntities = voiceDao.loadAllVoicesSync()
        val folderEntities = database.encryptedFolderDao().getEncryptedFolderAllSync()
        val encrypter = Encrypter(key)
        try {
            val backupEntity = BackupEntity(
                    labelsToCategories(labelEntities),
                    noteEntities,
                    voiceEntities,
                    folderEntities,
                    encrypter.encrypt(passphrase),
                    encrypter.encrypt("ok"))
            val dataJsonString = gson.toJson(backupEntity)
            zipOutputStream.putNextEntry(ZipEntry(BACKUP_FILE_DATA))
            zipOutputStream.write(dataJsonString.toByteArray())
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
            throw e
        } finally {
            zipOutputStream.closeEntry()
        }
    }

    private fun backupImages(zipOutputStream: ZipOutputStream) {
        val noteEntities = noteDao.loadAllNotesSync()
        val imageList = mutableListOf<String>()
        // images is a map, and its values are the file paths to copy.
        noteEntities.forEach { imageList.addAll(it.images.values) }
        imageList.forEach { imagePath -> backupNoteResource(zipOutputStream, imagePath) }
    }


    private fun backupFiles(zipOutputStream: ZipOutputStream) {
        val folderEntities = database.encryptedFolderDao().getEncryptedFolderAllSync()
        val filePathList = mutableListOf<String>()
        val thumbPathList = mutableListOf<String>()

        // For each folder file both the file and its thumbnail are added, files first.
        folderEntities.forEach {
            filePathList.addAll(it.files.map { it.path })
            thumbPathList.addAll(it.files.map { it.thumbPath })

        }
        filePathList.forEach { filePath -> backupNoteResource(zipOutputStream, filePath) }
        thumbPathList.forEach { thumbPath -> backupNoteResource(zipOutputStream, thumbPath) }
    }

    private fun backupVoices(zipOutputStream: ZipOutputStream) {
        val voiceEntities = voiceDao.loadAllVoicesSync()
        voiceEntities.forEach { voice -> backupNoteResource(zipOutputStream, voice.path) }
    }

    /**
     * Missing files are skipped; any other failure, including a second entry with the same file
     * name, is logged and swallowed so the remaining files are still backed up.
     */
    private fun backupNoteResource(zipOutputStream: ZipOutputStream, path: String) {
        if (!FileUtils.isFileExists(path)) return

        val data = ByteArray(BUFFER)
        var bufferInputStream: BufferedInputStream? = null
        try {
            val relativePath = FileUtils.getFileName(path)
            zipOutputStream.putNextEntry(ZipEntry(relativePath))
            bufferInputStream = BufferedInputStream(FileInputStream(path), BUFFER)
            var count = bufferInputStream.read(data, 0, BUFFER)
            while (count != -1) {
                zipOutputStream.write(data, 0, count)
                count = bufferInputStream.read(data, 0, BUFFER)
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e("Back up note resource file ($path) failed: ${e.message}")
        } finally {
            bufferInputStream?.close()
            zipOutputStream.closeEntry()
        }
    }

    private fun generateBackupFileName(): String {
        val storageDir = getBackupDir()
        val calendar = Calendar.getInstance()
        // Two-digit day and month form the ddMMyyyy block that checkAndDeleteBackupFile parses;
        // the month value gets 1 added before padding.
        val d = String.format("%02d", calendar.day)
        val m = String.format("%02d", calendar.month + 1)
        // Produces "backup-" + ddMMyyyy + "-" + hour + minute + ".zip", so the date block is
        // always the second "-" part.
        val name = "backup-" + d + m + calendar.year + "-" + calendar.hour + calendar.minute + ".zip"
        return storageDir + File.separator + name
    }

    private fun checkAndCreateBackupDir(): Boolean {
        val backupDir = File(getBackupDir())
        // True when the folder already exists or was just created.
        return backupDir.isDirectory || backupDir.mkdirs()
    }

    private fun getBackupDir(): String {
        val path = Environment.getExternalStorageDirectory().absolutePath
        return path + File.separator + DIR_BACKUP
    }

    private fun getRestoreTempDir(context: Context): String {
        val path = context.filesDir.absolutePath
        return path + File.separator + DIR_TEMP
    }

    private fun checkAndCreateRestoreTempDir(context: Context): Boolean {
        val tempDir = File(getRestoreTempDir(context))
        return tempDir.isDirectory || tempDir.mkdirs()
    }

    private fun cleanUpBackupDir() {
        val backupDir = getBackupDir()
        // Every file in the folder is checked, not only zips written here.
        File(backupDir).listFiles().forEach { file -> checkAndDeleteBackupFile(file) }
    }

    private fun checkAndDeleteBackupFile(file: File) {
        val now = Calendar.getInstance()
        val filename = file.name
        val dateParts = filename.split("-").toTypedArray()
        try {
            // Parses the second "-"-separated part of the name, the ddMMyyyy block written by
            // generateBackupFileName. A name without that part fails to parse and is kept.
            val formatter = SimpleDateFormat("ddMMyyyy", Locale.US)
            val dateInFile = formatter.parse(dateParts.getOrElse(1) { "" })
            val expiredDate = Calendar.getInstance()
            expiredDate.time = dateInFile
            // Whole days since midnight of the named date, by integer division: 3.9 days gives 3
            // and is kept, 4 days gives 4 and the file is deleted.
            if ((now.timeInMillis - expiredDate.timeInMillis) / (1000 * 60 * 60 * 24) > 3) {
                file.delete()
            }
        } catch (e: ParseException) {
            Timber.e(e)
        }
    }

    /**
     * Mutates each input category's color in place before copying it into a label.
     */
    private fun categoriesToLabels(categories: List<CategoryEntity>): List<LabelEntity> {
        // Counts only the categories without a color, so assigned colors cycle among them
        var colorIndex = 0
        return categories.map { category ->
            if (category.color == 0) {
                // Colors run 1 to 8; for colors [0, 5, 0] the result is [1, 5, 2], and a ninth
                // uncolored category wraps back to 1.
                category.color = (colorIndex % 8) + 1
                colorIndex++
            }
            LabelEntity(category.id, category.categoryName, category.color)
        }
    }

    /**
     * Straight field copy; color values are kept as stored, including 0.
     */
    private fun labelsToCategories(labels: List<LabelEntity>): List<CategoryEntity> {
        return labels.map { label -> CategoryEntity(label.id, label.name, label.color) }
    }
}
