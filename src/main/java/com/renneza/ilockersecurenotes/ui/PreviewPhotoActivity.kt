package com.renneza.ilockersecurenotes.ui

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.facebook.common.util.UriUtil
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_preview_photo.*

import timber.log.Timber

/**
 * A full-screen activity that previews a photo and shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
class PreviewPhotoActivity : AppCompatActivity() {

    private val mHideHandler = Handler()
    private val mHidePart2Runnable = Runnable {
        // IMMERSIVE_STICKY lets the user swipe the bars in briefly and has them hide again without
        // clearing these flags. LAYOUT_STABLE keeps the content from resizing when they show or
        // hide.
        preview_image.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI while interacting with activity UI.
     */
    private val mDelayHideTouchListener = View.OnTouchListener { _, _ ->
        if (AUTO_HIDE) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS)
        }
        // Returning false lets the touch go on to the click listener, so the button still triggers
        // removePhoto.
        false
    }

    private var mVisible: Boolean = false

    private val mShowPart2Runnable = Runnable {
        // Delayed display of UI elements
        supportActionBar?.show()
        fullscreen_content_controls.visibility = View.VISIBLE
    }

    private val mHideRunnable = Runnable { hide() }

    private var photoPath: String? = null
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        when (SharedPrefsHelper.getAppTheme(applicationContext)) {
            SharedPrefsHelper.APP_THEME_LIGHT -> setTheme(R.style.ActivityThemeLight)
            SharedPrefsHelper.APP_THEME_DARK -> setTheme(R.style.ActivityThemeDark)
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                setTheme(R.style.ActivityThemeDark)
            } else {
                setTheme(R.style.ActivityThemeLight)
            }
        }
        // The theme has to be set before super.onCreate and setContentView, or the layout is
        // inflated with the manifest theme. Stored value 0 means light, 1 dark, and 2 follows the
        // system night mode; any other value keeps the manifest theme.
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_preview_photo)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The controls are shown when the layout starts; toggle() relies on this flag matching
        // what is on screen.
        mVisible = true

        // Set up the user interaction to manually show or hide the system UI.
        preview_image.setOnClickListener { toggle() }

        // Upon interacting with UI controls, delay any scheduled hide()
        // operations.
        dummy_button.setOnTouchListener(mDelayHideTouchListener)
        dummy_button.setOnClickListener { removePhoto() }
    }

    private fun removePhoto() {
        val resultIntent = Intent()
        resultIntent.putExtra(IMAGE_PATH, photoPath)
        val disposable = Single.fromCallable{
            val photoFile = File(photoPath!!)
            // A missing file or a delete that returns false still reaches the success branch. Only
            // a thrown exception goes to the error branch.
            if (photoFile.exists()) photoFile.delete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    setResult(RESULT_OK, resultIntent)
                    finish()
                },
                {
                    // On error no result is set and the activity stays open.
                    Timber.e(it)
                }
            )
        // Disposed in onDestroy, so a delete still running does not call setResult or finish on a
        // destroyed activity.
        disposables.add(disposable)
    }

    override fun onResume() {
        super.onResume()
        // photoPath is only assigned here, so it is read again from the intent each time the
        // activity comes to the front.
        bindPhoto()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(100)
    }

    private fun toggle() {
        if (mVisible) {
            hide()
        } else {
            show()
        }
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    private fun hide() {
        // Hide UI first
        supportActionBar?.hide()
        fullscreen_content_controls.visibility = View.GONE
        mVisible = false

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        // Hiding takes two steps: the app bar and controls go at once, and the system bars follow
        // 300 ms later. A pending show step is cancelled first so it cannot bring the controls
        // back after this hide.
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    private fun show() {
        // Show the system bar
        preview_image.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        mVisible = true

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable)
        // This mirrors hide(). A pending system-bar hide is cancelled so it cannot undo this show.
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Schedules a call to hide() in [delayMillis], canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        mHideHandler.removeCallbacks(mHideRunnable)
        // Only one hide is ever pending, so each touch on the button pushes the hide back by a
        // full 3000 ms.
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
    }

    private fun bindPhoto() {
        photoPath = intent.getStringExtra(IMAGE_PATH)
        val photoUri = UriUtil.getUriForFile(File(photoPath))
        Glide.with(this)
            .load(photoUri)
            .into(preview_image)
    }

    companion object {
        const val IMAGE_PATH = "com.renneza.ilockersecurenotes.IMAGE_PATH_PREVIEW"
        /**
         * Whether or not the system UI should be auto-hidden after
         * [AUTO_HIDE_DELAY_MILLIS] milliseconds.
         */
        private val AUTO_HIDE = true

        /**
         * If [AUTO_HIDE] is set, the number of milliseconds to wait after
         * user interaction before hiding the system UI.
         */
        private val AUTO_HIDE_DELAY_MILLIS = 3000

        /**
         * Delay in milliseconds between UI widget updates
         * and a change of the status and navigation bar.
         */
        private val UI_ANIMATION_DELAY = 300
    }

}
