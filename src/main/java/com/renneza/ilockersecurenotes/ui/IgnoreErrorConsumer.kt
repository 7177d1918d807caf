package com.renneza.ilockersecurenotes.ui

import io.reactivex.functions.Consumer

/**
 * Accepts any Throwable, null included, and does nothing.
 */
internal object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable?) {
        // Errors are ignored
    }

}
