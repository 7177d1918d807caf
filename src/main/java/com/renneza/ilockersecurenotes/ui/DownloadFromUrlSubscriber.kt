/*
 * On subscription, copies everything read from the link into the file at path, closing both
 * streams, then emits true and completes; a failure to open or copy ends the stream with that
 * error instead.
 */
package com.renneza.ilockersecurenotes.ui

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import java.io.File
import java.io.FileOutputStream
import java.net.URL

internal class DownloadFromUrlSubscriber(
    private val link: String,
    private val path: String
) : ObservableOnSubscribe<Boolean> {
    override fun subscribe(it: ObservableEmitter<Boolean>) {
        URL(link).openStream().use { input ->
            FileOutputStream(File(path)).use { output ->
                input.copyTo(output)
            }
        }
        it.onNext(true)
        it.onComplete()
    }
}
