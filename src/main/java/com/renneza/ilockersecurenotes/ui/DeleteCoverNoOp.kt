package com.renneza.ilockersecurenotes.ui

/**
 * Stateless singleton, so every cover dialog can share one cancel callback.
 */
object DeleteCoverNoOp : () -> Unit {
    override fun invoke() {
        // do nothing for cancellation
    }
}
