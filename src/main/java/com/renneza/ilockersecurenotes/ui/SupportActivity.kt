/*
 * Shows a support screen with five rows, each handing this activity to a DisplayUtils action:
 * feedback, Facebook, Twitter, sharing the app, or more apps. What each action opens is decided in
 * DisplayUtils, not here. onCreate keeps a fixed order: choose the theme from the saved
 * preference, call super.onCreate and inflate the layout, then set up the toolbar, scale the row
 * titles and attach the click handlers. The activity keeps no state of its own.
 */
package com.renneza.ilockersecurenotes.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.DisplayUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

class SupportActivity : AppCompatActivity() {

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, SupportActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The night-mode bits count only in the follow-system branch below.
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // The theme is set before super.onCreate and setContentView so the layout inflates with
        // it; an unknown stored value falls through all three branches and sets no theme.
        when (SharedPrefsHelper.getAppTheme(applicationContext)) {
            //Light mode
            SharedPrefsHelper.APP_THEME_LIGHT -> {
                setTheme(R.style.ActivityThemeLight)
            }
            //Night mode
            SharedPrefsHelper.APP_THEME_DARK -> {
                setTheme(R.style.ActivityThemeDark)
            }
            //Auto mode
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> {
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_YES -> setTheme(R.style.ActivityThemeDark)
                    else -> setTheme(R.style.ActivityThemeLight)
                }
            }
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)

        // The title is set on the toolbar itself, and then the toolbar is installed as the action
        // bar.
        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.support)
        setSupportActionBar(findViewById(R.id.toolbar))
        // The up arrow's clicks arrive in onOptionsItemSelected as android.R.id.home.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        initFontSize()

        // Inside the anonymous listener, this@SupportActivity is needed because a bare this would
        // mean the listener, while DisplayUtils is given the activity.
        findViewById<RelativeLayout>(R.id.layoutFeedback).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                DisplayUtils.showSupport(this@SupportActivity)
            }
        })

        findViewById<RelativeLayout>(R.id.layoutFacebook).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                DisplayUtils.showSupportFacebook(this@SupportActivity)
            }
        })

        findViewById<RelativeLayout>(R.id.layoutTwitter).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                DisplayUtils.showSupportTwitter(this@SupportActivity)
            }
        })

        findViewById<RelativeLayout>(R.id.layoutShare).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                DisplayUtils.shareApp(this@SupportActivity)
            }
        })

        findViewById<RelativeLayout>(R.id.layoutPlayStore).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                DisplayUtils.showMoreApps(this@SupportActivity)
            }
        })
    }

    /**
     * Every item is reported as handled; only home acts, finishing the screen and returning to the
     * one beneath.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return true
    }

    /**
     * All five titles get the same size, font_size_small in pixels times the stored factor, e.g.
     * 14px × 2 = 28px.
     */
    private fun initFontSize() {
        val fontSizeSettings = SharedPrefsHelper.getFontSizeSettings(this)
        val fontSize = resources.getDimension(R.dimen.font_size_small) * fontSizeSettings
        findViewById<AppCompatTextView>(R.id.titleFeedback).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            fontSize
        )
        findViewById<AppCompatTextView>(R.id.titleFacebook).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            fontSize
        )
        findViewById<AppCompatTextView>(R.id.titleTwitter).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            fontSize
        )
        findViewById<AppCompatTextView>(R.id.titleShare).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            fontSize
        )
        findViewById<AppCompatTextView>(R.id.titlePlayStore).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            fontSize
        )
    }
}
