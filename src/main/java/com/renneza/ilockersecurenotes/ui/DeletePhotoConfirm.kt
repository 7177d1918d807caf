/*
 * Confirm callback that simply runs the wrapped delete function.
 */
package com.renneza.ilockersecurenotes.ui

class DeletePhotoConfirm(private val deleteFunc: () -> Unit) : () -> Unit {
    override fun invoke() {
        deleteFunc.invoke()
    }
}
