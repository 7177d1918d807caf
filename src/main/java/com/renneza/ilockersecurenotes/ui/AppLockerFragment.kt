/*
 * Shows the app locker as swipeable tabbed pages. Once the layout is inflated, onViewCreated
 * attaches a pager adapter to the ViewPager and links the TabLayout to it.
 */
package com.renneza.ilockersecurenotes.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.ui.adapter.AppLockerPagerAdapter

class AppLockerFragment : Fragment() {

    private lateinit var appLockerPagerAdapter: AppLockerPagerAdapter
    private lateinit var viewPager: ViewPager

    companion object {
        fun newInstance() = AppLockerFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.app_locker_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Uses the child fragment manager, so the page fragments are nested inside this fragment
        // and follow its lifecycle. A new adapter is built each time the view is created.
        appLockerPagerAdapter = AppLockerPagerAdapter(childFragmentManager)

        viewPager = view.findViewById(R.id.pager)
        viewPager.adapter = appLockerPagerAdapter

        val tabLayout : TabLayout = view.findViewById(R.id.tab_layout)
        // Builds the tabs from the adapter's pages and keeps tab selection and swipe position in
        // step, so it must come after the adapter is set.
        tabLayout.setupWithViewPager(viewPager)
    }
}
