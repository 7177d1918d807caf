package com.renneza.ilockersecurenotes.utils

import androidx.appcompat.app.AlertDialog

/**
 * Creates the dialog from the builder and shows it.
 */
fun AlertDialog.Builder.decorateAndShow(): AlertDialog? {
    return create().apply { show() }
}
