package com.renneza.ilockersecurenotes.ui

import io.reactivex.functions.Consumer

/**
 * Passing this as onError stops RxJava from raising OnErrorNotImplementedException for content
 * stream errors.
 */
object ContentErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // do nothing and not show error message
    }
}
