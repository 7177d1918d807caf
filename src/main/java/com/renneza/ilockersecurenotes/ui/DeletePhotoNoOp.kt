package com.renneza.ilockersecurenotes.ui

/**
 * Stateless singleton, so every photo dialog can share one cancel callback.
 */
object DeletePhotoNoOp : () -> Unit {
    override fun invoke() {
        // do nothing for cancellation
    }
}
