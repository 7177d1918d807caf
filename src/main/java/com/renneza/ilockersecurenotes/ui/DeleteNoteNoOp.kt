package com.renneza.ilockersecurenotes.ui

/**
 * Stateless singleton, so every note dialog can share one cancel callback.
 */
object DeleteNoteNoOp : () -> Unit {
    override fun invoke() {
        // do nothing for cancellation
    }
}
