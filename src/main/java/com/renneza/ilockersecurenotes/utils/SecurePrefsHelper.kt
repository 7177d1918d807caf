/*
 * Stores credentials, backup details, a cloud-storage token and user id, and an auto-backup flag
 * as entries in a single SecurePreferences store, with a getter and setter for each key. Every
 * accessor goes through getSecurePrefs, which creates the store on first use and reuses it after
 * that, so callers need no separate setup call. Setters write with commit, which is synchronous,
 * before they return. Getters fall back to an empty string or false when a key is unset. The
 * object is marked deprecated in favour of SharedPrefsHelper.
 */
package com.renneza.ilockersecurenotes.utils

import android.content.Context
import com.securepreferences.SecurePreferences

@Deprecated("Use SharedPrefsHelper instead")
object SecurePrefsHelper {

    private const val KEY_PASSCODE = "passcode"
    private const val KEY_PASSWORD = "password"
    private const val KEY_PASSPHRASE = "passphrase"
    private const val KEY_SEED_VALUE = "seed_value"
    private const val KEY_LAST_BACKUP_TIME = "last_backup_time"
    private const val KEY_LAST_BACKUP_PLACE = "last_backup_place"
    private const val KEY_LAST_BACKUP_GENERATED_CODE = "last_backup_generated_code"
    private const val KEY_DROPBOX_USER_ID = "dropbox_user_id"
    private const val KEY_ENABLE_AUTO_BACKUP = "enable_auto_backup"
    private const val KEY_DROPBOX_TOKEN="dropbox_token"

    /**
     * The cached store shared by every accessor; it stays null until the first call and is never
     * reset afterwards.
     */
    private var passcodePrefs: SecurePreferences? = null

    fun clearAll(context: Context) {
        // Creates the store if no getter or setter has yet, so a fresh process clears it too.
        // Unlike the setters, apply writes asynchronously.
        getSecurePrefs(context).edit().clear().apply()
    }

    fun createPasscode(context: Context, passcode: String) {
        // commit blocks until the value is written; its boolean success result is ignored here and
        // in the other setters.
        getSecurePrefs(context).edit().putString(KEY_PASSCODE, passcode).commit()
    }

    fun removePasscode(context: Context) {
        getSecurePrefs(context).edit().remove(KEY_PASSCODE).commit()
    }

    fun getPasscode(context: Context): String {
        // The ?: covers a null result from getString, so callers always receive a non-null String.
        return getSecurePrefs(context).getString(KEY_PASSCODE, "") ?: ""
    }

    fun createPassword(context: Context, password: String) {
        getSecurePrefs(context).edit().putString(KEY_PASSWORD, password).commit()
    }

    fun removePassword(context: Context) {
        getSecurePrefs(context).edit().remove(KEY_PASSWORD).commit()
    }

    fun getPassword(context: Context): String {
        return getSecurePrefs(context).getString(KEY_PASSWORD, "") ?: ""
    }

    fun getPassphrase(context: Context): String {
        return getSecurePrefs(context).getString(KEY_PASSPHRASE, "") ?: ""
    }

    fun setPassphrase(context: Context, passphrase: String) {
        getSecurePrefs(context).edit().putString(KEY_PASSPHRASE, passphrase).commit()
    }

    fun getSeedValue(context: Context): String {
        return getSecurePrefs(context).getString(KEY_SEED_VALUE, "") ?: ""
    }

    fun setSeedValue(context: Context, seedValue: String) {
        getSecurePrefs(context).edit().putString(KEY_SEED_VALUE, seedValue).commit()
    }

    fun getDropboxToken(context: Context): String {
        return getSecurePrefs(context).getString(KEY_DROPBOX_TOKEN, "") ?: ""
    }

    fun setDropboxToken(context: Context,token:String) {
        getSecurePrefs(context).edit().putString(KEY_DROPBOX_TOKEN,token).commit()
    }

    fun getDropboxUserId(context: Context): String {
        return getSecurePrefs(context).getString(KEY_DROPBOX_USER_ID, "") ?: ""
    }

    fun setDropboxUserId(context: Context, userId: String) {
        getSecurePrefs(context).edit().putString(KEY_DROPBOX_USER_ID, userId).commit()
    }

    fun setLastBackupTime(ctx: Context, time: String) {
        getSecurePrefs(ctx).edit().putString(KEY_LAST_BACKUP_TIME, time).commit()
    }

    fun getLastBackupTime(ctx: Context): String {
        return getSecurePrefs(ctx).getString(KEY_LAST_BACKUP_TIME, "") ?: ""
    }

    fun setLastBackupPlace(ctx: Context, place: String) {
        getSecurePrefs(ctx).edit().putString(KEY_LAST_BACKUP_PLACE, place).commit()
    }

    fun getLastBackupPlace(ctx: Context): String {
        return getSecurePrefs(ctx).getString(KEY_LAST_BACKUP_PLACE, "") ?: ""
    }

    fun setLastBackupGeneratedCode(ctx: Context, code: String) {
        getSecurePrefs(ctx).edit().putString(KEY_LAST_BACKUP_GENERATED_CODE, code).commit()
    }

    fun getLastBackupGeneratedCode(ctx: Context): String {
        return getSecurePrefs(ctx).getString(KEY_LAST_BACKUP_GENERATED_CODE, "") ?: ""
    }

    fun isEnableAutoBackup(context: Context): Boolean {
        // Defaults to false, so auto backup stays off until setEnableAutoBackup stores true.
        return getSecurePrefs(context).getBoolean(KEY_ENABLE_AUTO_BACKUP, false)
    }

    fun setEnableAutoBackup(context: Context, enable: Boolean) {
        getSecurePrefs(context).edit().putBoolean(KEY_ENABLE_AUTO_BACKUP, enable).commit()
    }


    private fun getSecurePrefs(context: Context): SecurePreferences {
        // Only the context passed on the first call builds the store; later calls reuse it
        // whatever context they pass in.
        if (passcodePrefs == null) {
            passcodePrefs = SecurePreferences(context)
        }

        // This cast cannot fail, because the field was assigned just above whenever it was null.
        return passcodePrefs as SecurePreferences
    }
}
