/*
 * Routes attach-menu clicks to the fragment held by the owning AttachMenuClickListener. Voice
 * starts recording behind a permission check, and image opens the add-image options. Bank card
 * opens card entry for a result from the activity, wrapped in workWithPro.
 */
package com.renneza.ilockersecurenotes.ui

import android.view.MenuItem

import androidx.fragment.app.FragmentActivity

import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.DisplayUtils

import androidx.appcompat.widget.PopupMenu

internal class MenuItemClickListener(
    private val act: FragmentActivity,
    private val owner: AttachMenuClickListener
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_add_voice -> {
                owner.fragment.launchVoiceRecordWithPermissionCheck()
            }
            R.id.menu_add_image -> {
                owner.fragment.showAddImageOptionsDialog(CreateNewNoteFragment.ImageAction.Add)
            }
            R.id.menu_add_bank_card -> owner.fragment.workWithPro {
                DisplayUtils.openAddCreditCardForResult(
                    act,
                    789
                )
            }
        }
        // Every click counts as handled, including ids matched by no branch.
        return true
    }

}
