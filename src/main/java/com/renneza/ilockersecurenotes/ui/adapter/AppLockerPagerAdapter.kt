/*
 * Supplies the two pages of the app locker tabs. Page 0 is an AppListingFragment created with
 * false and titled by the "all" header; page 1 is created with true and titled by the "locked"
 * header. Both titles are read from the application instance's resources.
 */
package com.renneza.ilockersecurenotes.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.ui.AppListingFragment

class AppLockerPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    override fun getItem(i: Int): Fragment {
        return AppListingFragment.newInstance(i == 1)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if (position == 0) NoteApplication.instance.resources
            .getString(R.string.app_locker_all_header) else NoteApplication.instance.resources.getString(R.string.app_locker_locked_header)
    }

    override fun getCount(): Int {
        return 2
    }
}
