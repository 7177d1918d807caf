/*
 * Keeps the app's settings and secrets in one private SharedPreferences file, which getSharedPrefs
 * opens on first use and caches in sharedPrefs for every later call. Plain settings are stored
 * under their key constant exactly as written. The secret group goes through encode, which turns
 * each constant into its SHA-256 hex digest to form the stored name. Their string values pass
 * through encode2 on write and decode2 on read, as Base64 of UTF-8 bytes. Getters pass a default,
 * so an absent entry reads as that default, and most writes use apply while four flags use commit.
 */
package com.renneza.ilockersecurenotes.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest

/**
 * This helper class keeps all Shared Preferences in one central and nice place.
 */
@Suppress("SpellCheckingInspection", "unused")
object SharedPrefsHelper {

    /*
     *  Secure modes
     */
    const val MODE_NO_SECURED 			    = 0
    /**
     * These are the values stored under KEY_SECURE_MODE. getSecureMode returns MODE_NO_SECURED (0)
     * until setSecureMode has stored another.
     */
    const val MODE_PASSCODE 			    = 1
    const val MODE_PASSWORD 			    = 2
    const val MODE_FINGERPRINT 			    = 3

    /**
     * Every key below lives in this one file, so deleteAllPrefs removes all of them together.
     */
    private const val SHARED_PREFS_NAME = "renneza_prefs"

    /*
     *  Settings keys
     */
    const val ENABLE_SOUND                  = "enable_sound"
    /**
     * These public keys go to setSetting and getSettings, which store booleans under the key text
     * as given, without encode.
     */
    const val ENABLE_NOTIFICATION           = "enable_notification"
    const val ENABLE_DEEP_DETECTIVE         = "enable_deep_detective"

    /*
     *  Shared preferences keys
     */
    private const val KEY_APP_THEME = "app_theme"
    private const val KEY_SORTING_TYPE = "sorting_type"
    /**
     * This constant is never used as the name itself: encode hashes it on each write and read.
     * Editing this text therefore leaves a value already saved under the old digest unreachable.
     */
    private const val KEY_LAST_BACKUP_TIME = "5F0E5374749A69F774DC1903EDF232523398B2F45E750CAF8EF31544D4C96CD0"
    private const val KEY_LAST_BACKUP_PLACE = "DE1C1B25818CA9B16028CE824D783DA6B29CD3A96E3F4E3A3849AB5CB4EB00C5"
    /**
     * Like the two above, this constant is only used through encode, so its exact text decides the
     * stored name.
     */
    private const val KEY_AUTO_BACKUP_SCHEDULE = "F9M3QX5DZXP8G98KJT58JGUH8QUF9GQYAY4TG9Y5N69XVA4FU8785VP8YUJKAGZN"

    /**
     * The font scale is read with a default of 1.0f.
     */
    private const val KEY_FONT_SIZE_SETTINGS = "font_size_settings_new"
    private const val KEY_SECURE_MODE = "secure_mode"
    private const val KEY_TIME_OF_SELF_DESTRUCTION_FINISHED = "time_of_self_destruction_finished"
    /**
     * These two timestamps are written as Long by their setters, unchanged.
     */
    private const val KEY_SELF_DESTRUCTION_ATTEMPT_AT = "self_destruction_attempt_at"

    private const val KEY_ENABLE_AUTO_SCREEN_LOCK = "enable_auto_screen_lock"
    private const val KEY_TIME_AUTO_SCREEN_LOCK = "time_auto_screen_lock"

    private const val KEY_ENABLE_INTRUDER_SELFIE = "enable_intruder_selfie"
    /**
     * This counter reads as 0 until a caller stores another count.
     */
    private const val KEY_INTRUDER_SELFIE_PERMISSIONS_REQUEST_COUNT = "intruder_selfie_permissions_request_count"

    private const val KEY_ENABLE_INTRUDER_SELF_DESTRUCTION = "enable_intruder_self-destruction"

    /*
     * Shared preferences keys
     */
    private const val KEY_IS_FIRST_TIME_LAUNCH = "is_first_time_launch"
    /**
     * This plain flag is stored under its own text, not through encode.
     */
    private const val KEY_MIGRATE_SECURE_PREFS = "secure_prefs_migrated"
    private const val KEY_IN_MIDDLE_OF_SETUP_FINGERPRINT = "in_middle_of_setup_fingerprint"

    /*
     * Shared pref encrypted keys
     */
    private const val KEY_LAST_BACKUP_GENERATED_CODE = "D938CE174719193160AB0605728670DCA714B5026F3EB409A3D9F90F2922B6EF"
    private const val KEY_DROPBOX_USER_ID = "27D1F913DD7797EFC6B0AFBD2D1B33F5B23850056683D249E38A7EF2483C3224"
    private const val KEY_DROPBOX_TOKEN = "8F2B71D2693DC6AD154CAFF23CF9ABF08E9A5F145C6A613F3C5C657153E20F20"
    private const val KEY_SEED_VALUE = "C9C8368C91E2F2FF9B5F37A75CA2EBC2EE1D845664012B563C148956F27939DF"
    private const val KEY_PASSCODE = "EBDB375F27F3E4AB4831EFAF8DC4D28D1B1C025FCD59A3DE2F6710EF88831AAD"
    private const val KEY_PASSWORD = "5E813C612AF5DE9B4C2DC9DDABF9704B01B654255C8DAAEF7C5F807F51EF54AD"
    private const val KEY_PASSPHRASE = "1E0E8884222AA36EE6F733E9640BC06E3A2CA36B4B7BF8AA9216B0447DCC1A39"
    /**
     * Unlike the rest of this group, the value stored here is a plain boolean; only the name
     * passes through encode.
     */
    private const val KEY_ENABLE_AUTO_BACKUP = "9446853A7E28EA2CE7506BBEC8E07ED3980819756BC983F83C7A66F1261B4CDC"

    /*
     * Themes
     */
    const val APP_THEME_LIGHT = 0
    /**
     * Theme values for setAppTheme. getAppTheme falls back to APP_THEME_LIGHT.
     */
    const val APP_THEME_DARK = 1
    const val APP_THEME_FOLLOW_SYSTEM = 2

    /*
     * Sorting types
     */
    const val SORT_BY_DATE_ASC = 0
    /**
     * Sort values for setSortingType. getSortingType falls back to SORT_BY_DATE_ASC, and any Int
     * stored is returned without a range check.
     */
    const val SORT_BY_DATE_DSC = 1
    const val SORT_BY_TITLE_ASC = 2
    const val SORT_BY_TITLE_DSC = 3

    // Cached preferences instance, created on first use
    private var sharedPrefs: SharedPreferences? = null

    /**
     * Clears every entry in the file, hashed and plain names alike, so each getter then returns
     * its default; for example, isFirstTimeLaunch reads true again. apply updates memory at once
     * and writes to disk in the background.
     */
    fun deleteAllPrefs(context: Context) {
        getSharedPrefs(context).edit().clear().apply()
    }

    /**
     * The file is opened with the context passed on the first call; later contexts are ignored
     * because the cached instance is reused. The !! holds because the field is set just above
     * whenever it was null.
     */
    private fun getSharedPrefs(context: Context): SharedPreferences {
        if (sharedPrefs == null) {
            sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        }
        return sharedPrefs!!
    }
    
    fun getSortingType(context: Context): Int {
        return getSharedPrefs(context).getInt(KEY_SORTING_TYPE, SORT_BY_DATE_ASC)
    }

    fun setSortingType(context: Context, value: Int) {
        getSharedPrefs(context).edit().putInt(KEY_SORTING_TYPE, value).apply()
    }

    /**
     * Any Float is stored as given; no range is enforced here.
     */
    fun getFontSizeSettings(context: Context): Float {
        return getSharedPrefs(context).getFloat(KEY_FONT_SIZE_SETTINGS, 1.0f)
    }

    fun setFontSizeSettings(context: Context, value: Float) {
        getSharedPrefs(context).edit().putFloat(KEY_FONT_SIZE_SETTINGS, value).apply()
    }

    @JvmStatic
    fun getAppTheme(context: Context): Int {
        return getSharedPrefs(context).getInt(KEY_APP_THEME, APP_THEME_LIGHT)
    }

    fun setAppTheme(context: Context, value: Int) {
        getSharedPrefs(context).edit().putInt(KEY_APP_THEME, value).apply()
    }

    /*
     * Secure Keys
     */
    fun setPassCode(context: Context, passCode: String) {
        // The name is encode(KEY_PASSCODE) and the value is Base64 of the passcode, which
        // getPassCode reverses. For example, "1234" is stored as "MTIzNA==".
        getSharedPrefs(context).edit().putString(encode(KEY_PASSCODE), encode2(passCode)).apply()
    }

    fun setPassword(context: Context, password: String) {
        getSharedPrefs(context).edit().putString(encode(KEY_PASSWORD), encode2(password)).apply()
    }

    /**
     * The constant must be hashed exactly as the setter hashed it, or the remove would target a
     * different name. Afterwards getPassCode returns an empty string.
     */
    fun removePasscode(context: Context) {
        getSharedPrefs(context).edit().remove(encode(KEY_PASSCODE)).apply()
    }

    fun removePassword(context: Context) {
        getSharedPrefs(context).edit().remove(encode(KEY_PASSWORD)).apply()
    }

    /**
     * This setter and the string setters after it follow the same pattern: a hashed name and a
     * Base64 value, each undone by the matching getter.
     */
    fun setPassPhrase(context: Context, passPhrase: String) {
        getSharedPrefs(context).edit().putString(encode(KEY_PASSPHRASE), encode2(passPhrase))
            .apply()
    }

    fun setSeedValue(context: Context, seed: String) {
        getSharedPrefs(context).edit().putString(encode(KEY_SEED_VALUE), encode2(seed)).apply()
    }

    fun setDropboxToken(context: Context, dbToken: String) {
        getSharedPrefs(context).edit().putString(encode(KEY_DROPBOX_TOKEN), encode2(dbToken))
            .apply()
    }

    fun setDropboxUserId(context: Context, dbUserId: String) {
        getSharedPrefs(context).edit().putString(encode(KEY_DROPBOX_USER_ID), encode2(dbUserId))
            .apply()
    }

    /**
     * The time is kept as the caller's string, not as a number, so getLastBackupTime returns
     * exactly that text.
     */
    fun setLastBackupTime(context: Context, time: String) {
        getSharedPrefs(context).edit().putString(encode(KEY_LAST_BACKUP_TIME), encode2(time))
            .apply()
    }

    fun setLastBackupPlace(context: Context, place: String) {
        getSharedPrefs(context).edit().putString(encode(KEY_LAST_BACKUP_PLACE), encode2(place))
            .apply()
    }

    fun setLastBackupGeneratedCode(context: Context, code: String) {
        getSharedPrefs(context).edit()
            .putString(encode(KEY_LAST_BACKUP_GENERATED_CODE), encode2(code)).apply()
    }

    fun setEnabledAutoBackup(context: Context, enabled: Boolean) {
        // commit writes synchronously and returns whether it succeeded, but that result is dropped
        // here. The boolean is stored without encode2.
        getSharedPrefs(context).edit().putBoolean(encode(KEY_ENABLE_AUTO_BACKUP), enabled).commit()
    }

    /**
     * The mode string is Base64-encoded like the other secrets but saved with commit rather than
     * apply.
     */
    fun setAutoBackupSchedule(context: Context, mode: String) {
        getSharedPrefs(context).edit()
            .putString(encode(KEY_AUTO_BACKUP_SCHEDULE), encode2(mode)).commit()
    }

    /**
     * Once set to true, this flag stays true; only deleteAllPrefs clears it here.
     */
    fun setMigratedSecurePrefs(ctx: Context) {
        getSharedPrefs(ctx).edit().putBoolean(KEY_MIGRATE_SECURE_PREFS, true).apply()
    }

    fun isMigratedSecurePrefs(ctx: Context): Boolean {
        return getSharedPrefs(ctx).getBoolean(KEY_MIGRATE_SECURE_PREFS, false)
    }

    fun getPassphrase(context: Context): String {
        // A missing entry comes back as "", and the elvis also covers a null from getString.
        // decode2 of "" gives "", so absence reads as an empty string. A stored value that is not
        // valid Base64 makes Base64.decode throw IllegalArgumentException.
        return decode2(getSharedPrefs(context).getString(encode(KEY_PASSPHRASE), "") ?: "")
    }

    fun getPassword(context: Context): String {
        return decode2(getSharedPrefs(context).getString(encode(KEY_PASSWORD), "") ?: "")
    }

    fun getPassCode(context: Context): String {
        return decode2(getSharedPrefs(context).getString(encode(KEY_PASSCODE), "") ?: "")
    }

    fun getSeedValue(context: Context): String {
        return decode2(getSharedPrefs(context).getString(encode(KEY_SEED_VALUE), "") ?: "")
    }

    fun getDropboxToken(context: Context): String {
        return decode2(getSharedPrefs(context).getString(encode(KEY_DROPBOX_TOKEN), "") ?: "")
    }

    fun getDropboxUserId(context: Context): String {
        return decode2(getSharedPrefs(context).getString(encode(KEY_DROPBOX_USER_ID), "") ?: "")
    }

    /**
     * This getter and the ones around it behave like getPassphrase: an empty string when unset,
     * otherwise the decoded text.
     */
    fun getLastBackupTime(context: Context): String {
        return decode2(
            getSharedPrefs(context).getString(encode(KEY_LAST_BACKUP_TIME), "")
                ?: ""
        )
    }

    fun getLastBackupPlace(context: Context): String {
        return decode2(
            getSharedPrefs(context).getString(encode(KEY_LAST_BACKUP_PLACE), "")
                ?: ""
        )
    }

    fun getLastBackupGeneratedCode(context: Context): String {
        return decode2(
            getSharedPrefs(context).getString(
                encode(KEY_LAST_BACKUP_GENERATED_CODE), ""
            ) ?: ""
        )
    }

    /**
     * The name is hashed the same way setEnabledAutoBackup hashed it, and the getter returns false
     * when unset.
     */
    fun isAutoBackupEnabled(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(encode(KEY_ENABLE_AUTO_BACKUP), false)
    }

    fun getAutoBackupSchedule(context: Context): String {
        return decode2(
            getSharedPrefs(context).getString(
                encode(
                    KEY_AUTO_BACKUP_SCHEDULE
                ), ""
            ) ?: ""
        )
    }

    /**
     * The key is used verbatim in the same file as every other entry, so a key equal to another
     * plain key overwrites it.
     */
    fun setSetting(context: Context, key: String, value: Boolean) {
        getSharedPrefs(context).edit().putBoolean(key, value).apply()
    }

    /**
     * Returns defVal when the key is absent. If the key holds a non-boolean value, getBoolean
     * throws ClassCastException.
     */
    fun getSettings(context: Context, key: String, defVal: Boolean): Boolean {
        return getSharedPrefs(context).getBoolean(key, defVal)
    }

    /**
     * The flag reads false until set, and this setter is the only place here that clears it.
     */
    fun setInMiddleOfSetupFingerprint(context: Context, value: Boolean) {
        getSharedPrefs(context).edit().putBoolean(KEY_IN_MIDDLE_OF_SETUP_FINGERPRINT, value).apply()

    }

    fun isInMiddleOfSetupFingerprint(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(KEY_IN_MIDDLE_OF_SETUP_FINGERPRINT, false)

    }

    fun setSecureMode(context: Context, value: Int) {
        getSharedPrefs(context).edit().putInt(KEY_SECURE_MODE, value).apply()
    }

    fun getSecureMode(context: Context): Int {
        return getSharedPrefs(context).getInt(KEY_SECURE_MODE, MODE_NO_SECURED)
    }

    fun setFirstTimeLaunch(context: Context, value: Boolean) {
        getSharedPrefs(context).edit().putBoolean(KEY_IS_FIRST_TIME_LAUNCH, value).apply()
    }

    /**
     * Defaults to true, so a fresh file, or one after deleteAllPrefs, reads as first launch until
     * setFirstTimeLaunch(false) is called.
     */
    fun isFirstTimeLaunch(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(KEY_IS_FIRST_TIME_LAUNCH, true)
    }

    fun getIntruderSelfiePermissionsRequestCount(context: Context): Int {
        return getSharedPrefs(context).getInt(KEY_INTRUDER_SELFIE_PERMISSIONS_REQUEST_COUNT, 0)
    }

    /**
     * The count is stored as given. Incrementing it means reading with the getter and writing back
     * here.
     */
    fun setIntruderSelfiePermissionsRequestCount(context: Context, count: Int) {
        getSharedPrefs(context).edit()
            .putInt(KEY_INTRUDER_SELFIE_PERMISSIONS_REQUEST_COUNT, count).apply()
    }

    /**
     * Like setEnableIntruderSelfie, this uses commit, so the flag is on disk before the call
     * returns.
     */
    fun setEnabledSelfDestruction(context: Context, enable: Boolean) {
        getSharedPrefs(context).edit().putBoolean(KEY_ENABLE_INTRUDER_SELF_DESTRUCTION, enable)
            .commit()
    }

    fun isEnabledSelfDestruction(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(KEY_ENABLE_INTRUDER_SELF_DESTRUCTION, false)
    }

    fun setEnableIntruderSelfie(context: Context, enable: Boolean) {
        getSharedPrefs(context).edit().putBoolean(KEY_ENABLE_INTRUDER_SELFIE, enable).commit()
    }

    fun isEnableIntruderSelfie(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(KEY_ENABLE_INTRUDER_SELFIE, false)
    }

    fun setEnableAutoScreenLock(context: Context, enable: Boolean) {
        getSharedPrefs(context).edit().putBoolean(KEY_ENABLE_AUTO_SCREEN_LOCK, enable).apply()
    }

    fun isEnableAutoScreenLock(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(KEY_ENABLE_AUTO_SCREEN_LOCK, false)
    }

    fun getTimeAutoScreenLock(context: Context): Long {
        // Returns 600000 when nothing has been stored, and the Long is passed through without
        // conversion.
        return getSharedPrefs(context).getLong(KEY_TIME_AUTO_SCREEN_LOCK, 600000L)
    }

    fun setTimeAutoScreenLock(context: Context, time: Long) {
        getSharedPrefs(context).edit().putLong(KEY_TIME_AUTO_SCREEN_LOCK, time).apply()
    }

    fun setSelfDestructionAttemptAt(context: Context, time: Long) {
        getSharedPrefs(context).edit().putLong(KEY_SELF_DESTRUCTION_ATTEMPT_AT, time).apply()
    }

    fun setTimeOfSelfDestructionFinished(context: Context, time: Long) {
        getSharedPrefs(context).edit().putLong(KEY_TIME_OF_SELF_DESTRUCTION_FINISHED, time).apply()
    }

    /**
     * The preference name a key constant is stored under: the SHA-256 of the constant, in hex.
     * The same constant always gives the same name.
     */
    private fun encode(key: String): String {
        // The digest is 32 bytes, and %02x formats each Byte as two lowercase hex digits, so every
        // name is 64 characters.
        return MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Stored values are kept as Base64 of their UTF-8 bytes. decode2 reverses encode2, and an
     * empty string stays empty.
     */
    private fun encode2(value: String): String {
        // NO_WRAP keeps the output on one line with no trailing newline, so the stored string
        // matches what decode2 expects.
        return Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    private fun decode2(value: String): String {
        // This is the inverse of encode2. Input that is not valid Base64 throws
        // IllegalArgumentException from Base64.decode.
        return String(Base64.decode(value, Base64.NO_WRAP), Charsets.UTF_8)
    }

}
