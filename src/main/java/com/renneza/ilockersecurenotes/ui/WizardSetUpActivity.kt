/*
 * Hosts the setup wizard. It applies a light or dark theme from the saved preference, or from the
 * system night mode when the preference follows the system. It then shows the first wizard
 * fragment in a single container. It closes itself when an EventBus event reports that a secure
 * method was enabled or authenticated. Registration with the default bus happens in onCreate and
 * is undone in onDestroy, so both subscribers only receive events while the activity is alive.
 * Back presses are swallowed, so those events are the only way this screen finishes itself.
 */
package com.renneza.ilockersecurenotes.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renneza.ilockersecurenotes.ActivityFragmentHelper
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.ui.events.SecureMethodAuthenticateSuccessEvent
import com.renneza.ilockersecurenotes.ui.events.SecureMethodEnabledEvent
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WizardSetUpActivity : AppCompatActivity() {

    companion object {
        private val TAG = WizardSetUpActivity::class.java.simpleName

        fun newIntent(context: Context): Intent {
            val intent = Intent(context, WizardSetUpActivity::class.java)
            // The NEW_TASK flag allows the intent to be started from a context that is not an
            // activity, such as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Masks uiMode down to its night bits; this is true only when the system reports night
        // mode.
        val isDarkTheme =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // setTheme has to run before super.onCreate and setContentView so the inflated views pick
        // up the chosen theme. A stored value matching none of the three branches keeps the
        // manifest theme.
        when (SharedPrefsHelper.getAppTheme(applicationContext)) {
            SharedPrefsHelper.APP_THEME_LIGHT -> setTheme(R.style.ActivityThemeLight)
            SharedPrefsHelper.APP_THEME_DARK -> setTheme(R.style.ActivityThemeDark)
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> {
                if (isDarkTheme) setTheme(R.style.ActivityThemeDark)
                else setTheme(R.style.ActivityThemeLight)
            }
        }
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_single_fragment_container)

        val fragment = FirstWizardSetUpFragment.newInstance()
        ActivityFragmentHelper.addFragment(
            supportFragmentManager,
            R.id.frame_container,
            fragment,
            FirstWizardSetUpFragment.TAG
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The empty body replaces the default back handling, so Back never leaves the wizard.
     */
    override fun onBackPressed() {
        //DO nothing
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SecureMethodEnabledEvent) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SecureMethodAuthenticateSuccessEvent) {
        finish()
    }
}
