/*
 * Plays the first setup-wizard screen's intro animation, then moves on to the second wizard
 * screen. Once the layout is inflated, onViewCreated fades in the app name and scales up the icon
 * and both texts together, each over 500 ms. Two seconds later an RxJava timer adds
 * SecondWizardSetUpFragment into frame_container through the activity's fragment manager.
 */
package com.renneza.ilockersecurenotes.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renneza.ilockersecurenotes.ActivityFragmentHelper
import com.renneza.ilockersecurenotes.R
import io.reactivex.Observable
import timber.log.Timber
import java.util.concurrent.TimeUnit

class FirstWizardSetUpFragment : Fragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {

    return inflater.inflate(R.layout.fragment_first_wizard_setup, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val imgAppName = this.view!!.findViewById<ImageView>(R.id.img_app_name)
    fadeIn(imgAppName)

    val imgAppIcon = this.view!!.findViewById<ImageView>(R.id.img_app_icon)
    scaleIn(imgAppIcon)

    val tvAppIntro = this.view!!.findViewById<TextView>(R.id.tv_app_intro)
    scaleIn(tvAppIntro)

    val tvAppDescription = this.view!!.findViewById<TextView>(R.id.tv_app_description)
    scaleIn(tvAppDescription)


    // Captured now; with no activity attached nothing is scheduled and the wizard stays on this
    // screen.
    val fragmentManager = activity?.supportFragmentManager
    if (fragmentManager != null) {
      // The emitted 0 is ignored; only the two-second delay matters, which leaves the 500 ms
      // animations time to finish first.
      Observable.just(0)
        .delay(2, TimeUnit.SECONDS)
        .subscribe(
          {
            ActivityFragmentHelper.addFragment(
              fragmentManager,
              R.id.frame_container,
              SecondWizardSetUpFragment.newInstance(),
              SecondWizardSetUpFragment.TAG,
              R.anim.fade_in,
              R.anim.slide_out_to_bottom,
              R.anim.fade_in,
              R.anim.fade_out)
          },
          { e ->
            Timber.tag(TAG).e(e)
          })
    }

  }

  private fun fadeIn(view: View) {
    view.alpha = 0f
    view.animate().alpha(1f).setDuration(ANIMATION_DURATION).start()
  }

  private fun scaleIn(view: View) {
    // Starting from zero scale, the view grows to full size around its pivot.
    view.scaleX = 0f
    view.scaleY = 0f

    view.animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION).start()
  }


  companion object {
    const val TAG = "FirstWizFrgmt"
    private const val ANIMATION_DURATION = 500L

    fun newInstance(): Fragment {
      return FirstWizardSetUpFragment()
    }
  }
}
