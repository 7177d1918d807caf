/*
 * Second step of a setup wizard: it shows a ViewPager of wizard pages with a page indicator, and a
 * button that adds the third wizard fragment to frame_container with fade animations. The pager
 * listener changes the button text to start on the final page and skip on the others, and asks the
 * adapter to animate the newly selected page.
 */
package com.renneza.ilockersecurenotes.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.renneza.ilockersecurenotes.ActivityFragmentHelper
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.ui.adapter.WizardSetUpPagerAdapter

import kotlinx.android.synthetic.main.fragment_second_wizard_setup.view.*

class SecondWizardSetUpFragment : Fragment() {

    // Nullable because it is created only when a context is available, and it stays null
    // otherwise.
    private var pagerAdapter: WizardSetUpPagerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_second_wizard_setup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after inflation, so the view!! lookups inside setUpWizardViewPager find the layout.
        setUpWizardViewPager()
        this.view!!.btn_next.setOnClickListener {
            // When no fragment manager is attached, the tap does nothing.
            fragmentManager?.let { fragmentManager ->
                ActivityFragmentHelper.addFragment(
                    fragmentManager,
                    R.id.frame_container,
                    ThirdWizardSetUpFragment.newInstance(),
                    ThirdWizardSetUpFragment.TAG,
                    R.anim.fade_in,
                    R.anim.fade_out,
                    R.anim.fade_in,
                    R.anim.fade_out
                )
            }
        }
    }

    private fun setUpWizardViewPager() {
        context?.let {
            pagerAdapter = WizardSetUpPagerAdapter(it)
            view!!.view_pager_wizard_setup.adapter = pagerAdapter
            view!!.view_pager_wizard_setup.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                    // no-op
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // no-op
                }

                override fun onPageSelected(position: Int) {
                    // A null adapter counts as not the final page, so the button shows skip.
                    val isFinalPage =
                        pagerAdapter?.isFinalPage(position) ?: false
                    view!!.btn_next.setText(if (isFinalPage) R.string.start else R.string.skip)

                    // ViewPager does not call onPageSelected for the page shown at start, so page
                    // 0 is animated separately below.
                    pagerAdapter?.updateAnimationForOnPageChange(position)
                }
            })

            // start the animation for the first page
            pagerAdapter?.updateAnimationForOnPageChange(0)

            view!!.indicator.setViewPager(view!!.view_pager_wizard_setup)
        }
    }

    companion object {

        const val TAG = "SecondWizardSetUpFragment"

        fun newInstance(): Fragment {
            return SecondWizardSetUpFragment()
        }
    }
}
