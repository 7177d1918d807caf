/*
 * Supplies a view pager with two pages: position 0 shows the note list and every other position
 * shows the file list. Page titles come from the application's string resources. getItem creates
 * new fragments, but instantiateItem records the instance the pager actually gets, so the two
 * getters return the live fragment, or null until that page has been instantiated.
 */
package com.renneza.ilockersecurenotes.ui.adapter

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.ui.FileListFragment
import com.renneza.ilockersecurenotes.ui.NoteListFragment

class MainActivityPagerAdapter(
        fm: FragmentManager
) : FragmentPagerAdapter(fm) {
    private var noteListFragment: NoteListFragment? = null
    private var filesListFragment: FileListFragment? = null

    fun getNoteListFragment(): NoteListFragment? = noteListFragment

    fun getFilesListFragment(): FileListFragment? = filesListFragment

    override fun getCount(): Int {
        return 2
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                NoteListFragment.newInstance()
            }
            else -> {
                FileListFragment.newInstance()
            }
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> {
                NoteApplication.instance.resources.getString(R.string.secure_notes_header)
            }
            else -> {
                NoteApplication.instance.resources.getString(R.string.secure_files_header)

            }
        }
    }

    /**
     * The superclass may hand back a fragment the FragmentManager already holds instead of calling
     * getItem, so the references are captured here and not in getItem.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = super.instantiateItem(container, position)

        if (item is NoteListFragment) {
            noteListFragment = item
        } else if (item is FileListFragment) {
            filesListFragment = item
        }

        return item
    }
}
