/*
 * Shows a popup menu anchored to the fragment's attach button when clicked. It inflates the menu,
 * tints each item icon with a theme color and sends item clicks to MenuItemClickListener. It then
 * shows the menu through MenuPopupHelper with icons forced on. With no activity nothing happens.
 */
package com.renneza.ilockersecurenotes.ui

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu

import com.renneza.ilockersecurenotes.R

internal class AttachMenuClickListener(val fragment: CreateNewNoteFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.activity?.let { act ->
            val menu = PopupMenu(act, fragment.view!!.findViewById<FrameLayout>(R.id.btn_attach))
            menu.menuInflater.inflate(R.menu.create_new_node_more_menu, menu.menu)

            val typedArray = act.theme.obtainStyledAttributes(
                intArrayOf(R.attr.create_note_footer_icon_tint)
            )
            // A theme without this attribute yields transparent, and the array must be recycled
            // only after the read.
            val icTint = typedArray.getColor(0, Color.TRANSPARENT)
            typedArray.recycle()
            @Suppress("LoopToCallChain")
            for (i in 0 until menu.menu.size()) {
                menu.menu.getItem(i)?.icon?.setColorFilter(icTint, PorterDuff.Mode.SRC_ATOP)
            }

            menu.setOnMenuItemClickListener(MenuItemClickListener(act, this))

            // Reuses the PopupMenu's menu as a MenuBuilder so the helper shows the same items and
            // listener.
            val builder = menu.menu as MenuBuilder
            MenuPopupHelper(
                act,
                builder,
                fragment.view!!.findViewById<FrameLayout>(R.id.btn_attach)
            ).apply {
                setForceShowIcon(true)
            }.show()
        }
    }
}
