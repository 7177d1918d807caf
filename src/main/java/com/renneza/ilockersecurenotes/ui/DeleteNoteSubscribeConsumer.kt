/*
 * Adds the deletion subscription to the fragment's disposables, alongside its other subscriptions.
 */
package com.renneza.ilockersecurenotes.ui

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class DeleteNoteSubscribeConsumer(private val parent: DeleteNoteDialogLambda) : Consumer<Disposable> {
    override fun accept(t: Disposable) {
        parent.fragment.disposables.add(t)
    }
}
