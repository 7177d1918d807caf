/*
 * Builds one wizard setup page as a FrameLayout holding the view_wizard_setup layout, showing
 * either a Lottie animation that plays once or a static image, plus a header and description text.
 * Callers set the content type, then the animation or the image and the texts; every setter looks
 * up its child view each time it is called.
 */
package com.renneza.ilockersecurenotes.ui.view

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.renneza.ilockersecurenotes.R

class WizardSetUpView: FrameLayout {
    /**
     * Only setContentType changes this, and it is read nowhere else.
     */
    private var contentType = TYPE_ANIMATION

    /**
     * All three constructors inflate the same layout so the view works from code and from XML.
     */
    constructor (context: Context) : super(context) {
        init()
    }

    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor (context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        // Passing this as the root attaches the inflated children, so findViewById on this view
        // finds them.
        inflate(context, R.layout.view_wizard_setup, this)
    }

    /**
     * Plays the asset once and calls animEndCallback when it ends; the listener is added per call
     * and removes itself after firing.
     */
    fun setAnimation(source: String, animEndCallback: (() -> Unit)? = null) {
        findViewById<LottieAnimationView>(R.id.animation_view).setAnimation(source)
        // With looping off the animation reaches its end, so onAnimationEnd and the callback can
        // run.
        findViewById<LottieAnimationView>(R.id.animation_view).loop(false)
        findViewById<LottieAnimationView>(R.id.animation_view).addAnimatorListener(object:
            Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // The callback runs before the listener detaches, so it runs at most once for this
                // listener.
                animEndCallback?.invoke()
                findViewById<LottieAnimationView>(R.id.animation_view).removeAnimatorListener(this)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()
    }

    fun setIntroHeader(intro: String) {
        findViewById<TextView>(R.id.tv_app_intro).text = intro
    }

    fun setIntroDescription(intro: String) {
        findViewById<TextView>(R.id.tv_app_description).text = intro
    }

    fun setContentType(type: String) {
        contentType = type
        // Only TYPE_STATIC changes what is shown; any other value is just stored and leaves
        // visibility as it is.
        if (contentType == TYPE_STATIC) {
            findViewById<LottieAnimationView>(R.id.animation_view).visibility = View.GONE
            findViewById<ImageView>(R.id.static_image_view).visibility = View.VISIBLE
        }
    }

    fun setStaticImage(resId: Int) {
        findViewById<ImageView>(R.id.static_image_view).setImageResource(resId)
    }

    companion object {
        /**
         * Asset names meant for setAnimation.
         */
        const val ANIMATION_SAFE_APPEARS = "safe_appears.json"
        const val ANIMATION_SAFE_DISAPPEARS = "safe_disappears.json"

        const val TYPE_STATIC = "static"
        const val TYPE_ANIMATION = "animation"
    }
}
