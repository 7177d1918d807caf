package com.renneza.ilockersecurenotes.encryption

import android.content.Context
import io.reactivex.Flowable

/**
 * Encrypts note media into files and decrypts them back. Each Flowable emits the path of the file
 * it wrote.
 */
interface MediaEncrypter {

    fun encryptImage(filePath: String, reqWidth: Int, reqHeight: Int): Flowable<String>

    fun decryptImage(encryptedFilePath: String): Flowable<String>

    fun encryptAudio(filePath: String): Flowable<String>

    fun decryptAudio(context: Context, filePath: String): Flowable<String>
}
