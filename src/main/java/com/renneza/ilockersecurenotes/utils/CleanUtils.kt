package com.renneza.ilockersecurenotes.utils

import android.content.Context

object CleanUtils {

    /**
     * Deletes everything in the app's internal cache directory, such as the decrypted copies of
     * pictures and voices. The directory itself stays.
     */
    fun cleanInternalCache(context: Context) {
        context.cacheDir.listFiles()?.forEach { FileUtils.deleteDir(it) }
    }
}
