/*
 * A fluent builder that collects dialog settings into mutable fields and applies them all in
 * show(), which inflates a custom layout rather than using AlertDialog's own title, message and
 * buttons. Each with-method stores one value and returns the same instance, so calls chain in any
 * order. The context is the only required setting. show() fills the title, body and both buttons,
 * wires each button to cancel the dialog and then run its callback, and finally builds and
 * displays the dialog. Callers then get that dialog back.
 */
package com.renneza.ilockersecurenotes.utils

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renneza.ilockersecurenotes.R

class DialogBuilder {
    
    /**
     * Stays null until withContext is called, and show() throws IllegalStateException if it is
     * still null.
     */
    private var context: Context? = null
    /**
     * Both callbacks default to no-ops, so a button with no callback just closes the dialog.
     */
    private var positive: () -> Unit = { }
    private var negative: () -> Unit = { }
    private var message: String? = null
    private var title: String? = null
    private var positiveText: String? = null
    private var negativeText: String? = null
    /**
     * Defaults to true; it is applied to the dialog only after it has been shown.
     */
    private var cancellable: Boolean = true


    fun withContext(ctx: Context): DialogBuilder {
        context = ctx
        return this
    }

    fun withPositiveCallback(cb: () -> Unit): DialogBuilder {
        positive = cb
        return this
    }

    fun withNegativeCallback(cb: () -> Unit): DialogBuilder {
        negative = cb
        return this
    }

    fun withTitle(title: String): DialogBuilder {
        this.title = title
        return this
    }

    fun withMessage(msg: String): DialogBuilder {
        message = msg
        return this
    }

    fun withPositiveText(txt: String): DialogBuilder {
        positiveText = txt
        return this
    }

    fun withNegativeText(txt: String): DialogBuilder {
        negativeText = txt
        return this
    }

    fun withCancellable(value: Boolean): DialogBuilder {
        this.cancellable = value
        return this;

    }

    fun show(): AlertDialog? {
        val ctx = context ?: throw IllegalStateException("context is null")
        // Both click listeners capture this variable before it is assigned, and buttons can only
        // be clicked once the dialog exists, so by then it normally holds the shown dialog.
        var innerDialog: AlertDialog? = null

        val view = View.inflate(ctx, R.layout.dialog_primary_style, null)
        val titleTV = view.findViewById<TextView>(R.id.dialog_title)
        val spacing = view.findViewById<View>(R.id.spacing)
        // A null or empty title hides the title view and shows the spacing view in its place, so
        // the body does not sit flush against the top edge.
        if (title.isNullOrEmpty()) {
            titleTV.visibility = View.GONE
            spacing.visibility = View.VISIBLE
        } else {
            spacing.visibility = View.GONE
            titleTV.visibility = View.VISIBLE
            titleTV.text = this.title
        }
        view.findViewById<TextView>(R.id.dialog_body).text = message ?: ""
        // A null button text falls back to the localized deny or ok string from resources.
        view.findViewById<TextView>(R.id.btn_dialog_negative).text = negativeText
                ?: ctx.getString(R.string.deny) ?: "Cancel"
        view.findViewById<TextView>(R.id.btn_dialog_positive).text = positiveText
                ?: ctx.getString(R.string.ok) ?: "OK"
        // The dialog is cancelled before the callback runs, so a callback that opens another
        // dialog does not stack it on top of this one.
        view.findViewById<TextView>(R.id.btn_dialog_negative).setOnClickListener {
            if (innerDialog != null) {
                innerDialog!!.cancel()
            }
            negative()
        }
        view.findViewById<TextView>(R.id.btn_dialog_positive).setOnClickListener {
            if (innerDialog != null) {
                innerDialog!!.cancel()
            }
            positive()
        }
        val builder = AlertDialog.Builder(ctx).setView(view)

        innerDialog = builder.decorateAndShow()
        // Dialog.setCancelable(false) blocks both the back key and touches outside the dialog,
        // which leaves the two buttons as the only way out.
        innerDialog?.setCancelable(cancellable)

        return innerDialog
    }
}
