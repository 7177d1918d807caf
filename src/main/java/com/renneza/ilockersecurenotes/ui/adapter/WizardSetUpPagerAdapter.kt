/*
 * Feeds a ViewPager three fixed intro slides, building every slide view once up front and giving
 * the second and third a static image. Because the same view objects are reused, instantiateItem
 * just attaches the cached view and destroyItem only detaches it, so each slide keeps its setup
 * while paging. updateAnimationForOnPageChange waits 200 ms, then plays the appear animation on
 * the selected slide and the disappear animation on its neighbours.
 */
package com.renneza.ilockersecurenotes.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.ui.view.WizardSetUpView

class WizardSetUpPagerAdapter(private val context: Context) : PagerAdapter() {
    /**
     * Array index equals page position, and slide 0 keeps the view's default content type.
     */
    private val views = Array(NUMBER_OF_SLIDE) {
        WizardSetUpView(context)
    }

    init {
        views[0].apply {
            setIntroHeader(context.getString(R.string.aes_256_encryption))
            setIntroDescription(context.getString(R.string.aes_256_description))
        }
        views[1].apply {
            setIntroHeader(context.getString(R.string.intruder_selfie))
            setIntroDescription(context.getString(R.string.intruder_selfie_description))
            setContentType(WizardSetUpView.TYPE_STATIC)
            setStaticImage(R.drawable.setup_intruder_selfie)
        }
        views[2].apply {
            setIntroHeader(context.getString(R.string.self_destruction))
            setIntroDescription(context.getString(R.string.self_destruction_description))
            setContentType(WizardSetUpView.TYPE_STATIC)
            setStaticImage(R.drawable.setup_explosion)
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = views[position]
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return NUMBER_OF_SLIDE
    }

    /**
     * Neighbours come from getBesideIndexes: position 0 gives [1], 1 gives [0, 2], 2 gives [1]; a
     * position outside 0..2 throws on the array lookup.
     */
    fun updateAnimationForOnPageChange(position: Int) {
        val targetView = views[position]
        targetView.postDelayed({
            targetView.setAnimation(WizardSetUpView.ANIMATION_SAFE_APPEARS)
            getBesideIndexes(position).forEach {
                views[it].setAnimation(WizardSetUpView.ANIMATION_SAFE_DISAPPEARS)
            }
        }, 200)
    }

    /**
     * Hard-coded to the last index of the three slides, so it must change with NUMBER_OF_SLIDE.
     */
    fun isFinalPage(position: Int) = position == 2

    private fun getBesideIndexes(position: Int): List<Int> {
        val leftPosition = position - 1
        val rightPosition = position + 1
        val response = mutableListOf<Int>()
        if (leftPosition >= 0) {
            response.add(leftPosition)
        }

        if (rightPosition < NUMBER_OF_SLIDE) {
            response.add(rightPosition)
        }
        return response
    }

    companion object {
        private const val NUMBER_OF_SLIDE = 3
    }
}
