package com.renneza.ilockersecurenotes.utils

import android.content.Context
import androidx.appcompat.app.AlertDialog

object DialogManager {

    /**
     * One-call wrapper around DialogBuilder. The default button texts are fixed English strings,
     * so they override the builder's localized ok and deny fallbacks unless callers pass their
     * own. A null text keeps the builder's fallback.
     */
    fun alertDialog(context: Context, title: String, message: String, positiveText: String? = "OK", negativeText: String? = "Deny", onPositive: () -> Unit, onNegative: () -> Unit, cancellable: Boolean = true): AlertDialog? {
        return DialogBuilder().apply {
            withContext(context)
            withMessage(message)
            withTitle(title)
            withNegativeCallback(onNegative)
            withPositiveCallback(onPositive)
            positiveText?.let { withPositiveText(it) }
            negativeText?.let { withNegativeText(it) }
            withCancellable(cancellable)
        }.show()
    }
}
