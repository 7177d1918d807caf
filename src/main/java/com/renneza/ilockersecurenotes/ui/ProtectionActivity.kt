/*
 * Shows the app's protection settings and turns taps into stored preferences, verification flows
 * and purchases. Tapping a row does one of three things: it opens a bottom sheet whose item clicks
 * all go to one shared listener, it flips a switch backed by SharedPrefsHelper, or it opens
 * another screen through DisplayUtils. Changing the unlock method takes two steps. First
 * launchConfirmScreen remembers the requested method and asks the user to pass the current one.
 * Then a SecureMethodConfirmSuccessEvent received over EventBus opens setup for the remembered
 * method. Billing runs as RxJava subscriptions collected in one CompositeDisposable, and the Pro
 * status they set gates the smart protection row.
 */
package com.renneza.ilockersecurenotes.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.renneza.ilockersecurenotes.InAppPurchaseHelper
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.androidhiddencamera.HiddenCameraUtils
import com.renneza.ilockersecurenotes.ui.events.SecureMethodConfirmSuccessEvent
import com.renneza.ilockersecurenotes.utils.DeviceUtils
import com.renneza.ilockersecurenotes.utils.DialogManager
import com.renneza.ilockersecurenotes.utils.DisplayUtils
import com.renneza.ilockersecurenotes.utils.PermissionUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_protection.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import permissions.dispatcher.PermissionRequest
import timber.log.Timber

class ProtectionActivity : AppCompatActivity() {

    /**
     * Created on first use, so the analytics instance is only fetched once a tracking method runs.
     */
    private val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    /**
     * Assigned in onCreate before setUpInAppPurchase runs; every billing call and onActivityResult
     * rely on it being set.
     */
    private lateinit var inAppPurchaseHelper: InAppPurchaseHelper
    /**
     * Holds every billing subscription so onDestroy can dispose them together, stopping callbacks
     * that would show a Snackbar on a destroyed layout.
     */
    private lateinit var disposables: CompositeDisposable
    /**
     * Method the user asked to switch to. launchConfirmScreen saves it and onMessageEvent reads it
     * after verification; null means no switch is pending and the event does nothing.
     */
    private var newSecureMethod: Int? = null
    /**
     * Set to 4 or 6 by the pin length sheet before confirmation, then passed to the passcode setup
     * screen; it keeps its last value between requests.
     */
    var selectedPinLength = 4

    /**
     * One listener serves the passcode, pin length and auto lock sheets, so it switches on the
     * string resource id of the tapped item. Every tap shows a toast first, and ids outside the
     * when do nothing more.
     */
    private val settingItemClickListener by lazy {
        object : SettingBottomSheetDialogFragment.BottomSheetItemClickListener {
            override fun onItemClick(id: Int) {
                Toast.makeText(this@ProtectionActivity, this@ProtectionActivity.getString(id), Toast.LENGTH_SHORT).show()
                when (id) {
                    // Choosing fingerprint when it is not the current mode starts the
                    // verify-then-switch path; when it already is, the fingerprint screen opens
                    // directly.
                    R.string.fingerprint -> {
                        if (SharedPrefsHelper.getSecureMode(this@ProtectionActivity) != SharedPrefsHelper.MODE_FINGERPRINT) {
                            launchConfirmScreen(SharedPrefsHelper.MODE_FINGERPRINT)
                        } else {
                            DisplayUtils.openFingerprintActivity(this@ProtectionActivity, 3, true)
                        }
                    }
                    R.string.four_digit -> {
                        selectedPinLength = 4
                        launchConfirmScreen(SharedPrefsHelper.MODE_PASSCODE)
                    }
                    // In passcode mode the passcode screen opens with the length of the stored
                    // code, so a 6-character code gives length 6. Otherwise the length sheet
                    // appears, and its four_digit or six_digit item continues the switch.
                    R.string.pin_code -> {
                        if (SharedPrefsHelper.getSecureMode(this@ProtectionActivity) == SharedPrefsHelper.MODE_PASSCODE) {
                            DisplayUtils.openPasscodeProtectionActivity(this@ProtectionActivity, 2, SharedPrefsHelper.getPassCode(this@ProtectionActivity).length)
                        } else {
                            showPinLengthDialog()
                        }
                    }
                    R.string.six_digit -> {
                        selectedPinLength = 6
                        launchConfirmScreen(SharedPrefsHelper.MODE_PASSCODE)
                    }
                    // Same split as fingerprint: the current password mode opens its screen
                    // directly, while any other mode must verify before switching.
                    R.string.password -> {
                        if (SharedPrefsHelper.getSecureMode(this@ProtectionActivity) == SharedPrefsHelper.MODE_PASSWORD) {
                            DisplayUtils.openPasswordProtectionActivity(this@ProtectionActivity, 2)
                        } else {
                            launchConfirmScreen(SharedPrefsHelper.MODE_PASSWORD)
                        }
                    }
                    // Durations are in milliseconds, e.g. 2 * 60 * 1000 = 120000 for two minutes;
                    // never passes MAX_TIMEOUT, which applyNewTimeoutValue treats as auto lock
                    // off.
                    R.string.never -> applyNewTimeoutValue(MAX_TIMEOUT)
                    R.string.two_mins -> applyNewTimeoutValue(2 * 60 * 1000L)
                    R.string.five_mins -> applyNewTimeoutValue(5 * 60 * 1000L)
                    R.string.ten_mins -> applyNewTimeoutValue(10 * 60 * 1000L)
                    R.string.twenty_mins -> applyNewTimeoutValue(20 * 60 * 1000L)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up. Follow system reads the night bits of the current configuration, and other stored
        // values leave setTheme uncalled.
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        when (SharedPrefsHelper.getAppTheme(applicationContext)) {
            SharedPrefsHelper.APP_THEME_LIGHT -> setTheme(R.style.ActivityThemeLight)
            SharedPrefsHelper.APP_THEME_DARK -> setTheme(R.style.ActivityThemeDark)
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                setTheme(R.style.ActivityThemeDark)
            } else {
                setTheme(R.style.ActivityThemeLight)
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_protection)
        // Registered here and unregistered in onDestroy, so confirmation events reach
        // onMessageEvent for the whole life of the activity.
        EventBus.getDefault().register(this)

        // Setup is asynchronous, and isPro only reflects a fresh status after setup and the
        // inventory query both succeed.
        inAppPurchaseHelper = InAppPurchaseHelper(this)
        disposables = CompositeDisposable()
        setUpInAppPurchase()

        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.protection)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        initFontSize()

        // Only Pro users reach smart protection; others get the upgrade dialog, whose positive
        // button starts the purchase.
        layoutSmartProtection.setOnClickListener {
            if (isPro()) {
                DisplayUtils.openSmartProtection(this)
                trackVisitDeepDetective()
            } else {
                showUpgradeProDialog()
            }
        }

        layoutPasscodeProtection.setOnClickListener {
            // On devices with fingerprint support, icon and name arrays that include that option
            // are chosen.
            DisplayUtils.openSettingBottomSheet(
                supportFragmentManager,
                R.string.bs_passcode_title,
                if (DeviceUtils.isFingerprintSupport(this)) R.array.bs_passcode_icon_fingerprint else R.array.bs_passcode_icon,
                if (DeviceUtils.isFingerprintSupport(this)) R.array.bs_passcode_name_fingerprint else R.array.bs_passcode_name,
                settingItemClickListener
            )
        }

        layoutAutoScreenLock.setOnClickListener {
            DisplayUtils.openSettingBottomSheet(
                supportFragmentManager,
                R.string.bs_auto_screen_lock_title,
                null,
                R.array.bs_auto_screen_lock_name,
                settingItemClickListener
            )
        }

        layoutAppLocker.setOnClickListener { DisplayUtils.openAppLocker(this@ProtectionActivity) }

        // Turning on goes through the permission-checked path, which can end in
        // enableIntruderSelfie or in the rationale and denied handlers. Turning off needs no
        // permission and just clears the preference.
        layoutIntruderSelfie.setOnClickListener {
            if (!swtIntruderSelfie.isChecked) {
                enableIntruderSelfieWithPermissionCheck()
            } else {
                SharedPrefsHelper.setEnableIntruderSelfie(this, false)
                trackEnableIntruderSelfie(false)
                updateIntruderSelfie(false)
            }
        }

        layoutSelfDestruction.setOnClickListener {
            // The switch is flipped first and its new state is then stored and tracked, so the
            // preference matches what the switch shows.
            updateSelfDestruction(!swtSelfDestruction.isChecked)
            SharedPrefsHelper.setEnabledSelfDestruction(this, swtSelfDestruction.isChecked)
            trackEnableSelfDestruction(swtSelfDestruction.isChecked)
        }

        // Runs last, after the views and listeners exist, because it sets switch states and may
        // open permission dialogs.
        initSettingValues()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops pending billing callbacks before the views they touch are gone.
        disposables.dispose()
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The billing helper finishes the purchase flow started with RC_PURCHASE_PRO.
        inAppPurchaseHelper.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns true for every item; only the up button acts, closing the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> finish()
        }
        return true
    }

    private fun initFontSize() {
        // getDimension returns pixels, so sizes are set in px to avoid scaling twice. For example,
        // a 14px base with a 1.5 multiplier gives 21px for each title and description.
        val f = resources.getDimension(R.dimen.font_size_small) * SharedPrefsHelper.getFontSizeSettings(this)
        titleSmartProtection.setTextSize(TypedValue.COMPLEX_UNIT_PX, f)
        descSmartProtection.setTextSize(TypedValue.COMPLEX_UNIT_PX, f)
        titlePasscodeProtection.setTextSize(TypedValue.COMPLEX_UNIT_PX, f)
        titleAutoScreenLock.setTextSize(TypedValue.COMPLEX_UNIT_PX, f)
        descAutoScreenLock.setTextSize(TypedValue.COMPLEX_UNIT_PX, f)
        titleAppLocker.setTextSize(TypedValue.COMPLEX_UNIT_PX, f)
        descAppLocker.setTextSize(TypedValue.COMPLEX_UNIT_PX, f)
        titleIntruderSelfie.setTextSize(TypedValue.COMPLEX_UNIT_PX, f)
        titleSelfDestruction.setTextSize(TypedValue.COMPLEX_UNIT_PX, f)
        descSelfDestruction.setTextSize(TypedValue.COMPLEX_UNIT_PX, f)
    }

    private fun initSettingValues() {
        updateAutoScreenLock(SharedPrefsHelper.getTimeAutoScreenLock(this))
        // The switch shows on only if the preference is set and both camera and overlay
        // permissions are granted, so a revoked permission shows it off.
        updateIntruderSelfie(
            SharedPrefsHelper.isEnableIntruderSelfie(this) && intruderSelfiePermissionGranted()
        )
        // Re-requests permissions when the preference is on but permission is missing.
        checkAndRequestPermissionsForIntruderSelfie()
        updateSelfDestruction(SharedPrefsHelper.isEnabledSelfDestruction(this))
    }

    private fun setUpInAppPurchase() {
        // On success the Pro status is queried. A failed setup is only logged and leaves the
        // status untouched.
        val disposable = inAppPurchaseHelper.startSetup().subscribe({ result ->
            if (!result.isSuccess) {
                Timber.tag("ProtectionActivity").e("Problem setting up In-app Billing: $result")
            } else {
                Timber.tag("ProtectionActivity").i("Set up iab succeed!")
                checkProPurchaseStatus()
            }
        }) { e -> e.printStackTrace() }
        disposables.add(disposable)
    }

    private fun checkProPurchaseStatus() {
        // Sets the helper's Pro status from whether the inventory holds the Pro SKU; a failed
        // query leaves the status unchanged and shows a Snackbar.
        disposables.add(inAppPurchaseHelper.queryInventory().subscribe({ inventory ->
            if (inventory.hasPurchase("com.renneza.ilockersecurenotes.app.free2pro")) {
                inAppPurchaseHelper.setProPurchaseStatus(InAppPurchaseHelper.PurchaseStatus.PURCHASED)
            } else {
                inAppPurchaseHelper.setProPurchaseStatus(InAppPurchaseHelper.PurchaseStatus.NOT_PURCHASE)
            }
        }, { e ->
            Snackbar.make(
                root_layout,
                getString(R.string.query_purchased_failed),
                Snackbar.LENGTH_SHORT
            )
                .show()
            e.printStackTrace()
        }))
    }

    private fun purchaseProVersion() {
        // RC_PURCHASE_PRO ties the purchase to onActivityResult. On success the inventory is
        // queried again so isPro reflects the new purchase.
        val disposable = inAppPurchaseHelper.purchaseItem(this, "com.renneza.ilockersecurenotes.app.free2pro", RC_PURCHASE_PRO)
            .subscribe({
                checkProPurchaseStatus()
                Snackbar.make(
                    root_layout,
                    getString(R.string.purchase_pro_success),
                    Snackbar.LENGTH_SHORT
                ).show()
            }, { e ->
                Snackbar.make(
                    root_layout,
                    getString(R.string.purchased_failed),
                    Snackbar.LENGTH_SHORT
                ).show()
                e.printStackTrace()
            })
        disposables.add(disposable)
    }

    private fun updateAutoScreenLock(miliseconds: Long) {
        // Maps a stored timeout to its description. Any value without a case, including
        // MAX_TIMEOUT (2147483647), shows never, so the off setting reads correctly.
        val msgId = when (miliseconds) {
            0L -> R.string.never
            (2 * 60 * 1000L) -> R.string.after_2_mins_inactivity
            (5 * 60 * 1000L) -> R.string.after_5_mins_inactivty
            (10 * 60 * 1000L) -> R.string.after_10_mins_inactivty
            (20 * 60 * 1000L) -> R.string.after_20_mins_inactivty
            else -> R.string.never
        }
        descAutoScreenLock.setText(msgId)
    }

    private fun isPro(): Boolean {
        // Reads the status last set by checkProPurchaseStatus, so until that query completes it
        // gives whatever status the helper already holds.
        return inAppPurchaseHelper.proPurchaseStatus == InAppPurchaseHelper.PurchaseStatus.PURCHASED
    }

    private fun showUpgradeProDialog() {
        DialogManager.alertDialog(this,
                getString(R.string.pro_feature_only),
                getString(R.string.do_you_want_to_upgrade_to_pro),
                getString(R.string.upgrade),
                getString(R.string.not_now),
                { purchaseProVersion() }, {})
    }

    private fun updateIntruderSelfie(checked: Boolean) {
        swtIntruderSelfie.isChecked = checked
    }

    private fun updateSelfDestruction(checked: Boolean) {
        swtSelfDestruction.isChecked = checked
    }

    /**
     * Called from the permission-checked path. The preference is stored as on even when overlay
     * permission is missing. The switch then stays off, and initSettingValues retries the request
     * on a later launch.
     */
    fun enableIntruderSelfie() {
        SharedPrefsHelper.setEnableIntruderSelfie(this, true)
        if (!HiddenCameraUtils.canOverDrawOtherApps(this)) {
            DialogManager.alertDialog(this,
                    getString(R.string.intruder_selfie),
                    getString(R.string.permission_overlay_rationale),
                    onPositive = { HiddenCameraUtils.openDrawOverPermissionSetting(this) },
                    onNegative = { }
            )
            updateIntruderSelfie(false)
        } else {
            updateIntruderSelfie(true)
        }
    }

    /**
     * Leaves the preference as it is and only turns the switch off.
     */
    fun showDeniedForIntruderSelfie() {
        Snackbar.make(root_layout, R.string.cannot_use_intruder_selfie_when_missing_permission, Snackbar.LENGTH_SHORT).show()
        updateIntruderSelfie(false)
    }

    /**
     * Lets the user continue or cancel the pending camera permission request.
     */
    fun showRationaleForIntruderSelfie(request: PermissionRequest) {
        DialogManager.alertDialog(this,
                getString(R.string.intruder_selfie),
                getString(R.string.permission_camera_rationale),
                onPositive = { request.proceed() },
                onNegative = { request.cancel() }
        )
    }

    /**
     * Retries the permission flow while the stored request count is 5 or less, adding one each
     * time. Beyond that the feature is turned off with a notice and the count resets to 0, so a
     * later enable starts fresh.
     */
    private fun checkAndRequestPermissionsForIntruderSelfie() {
        if (SharedPrefsHelper.isEnableIntruderSelfie(this) && !intruderSelfiePermissionGranted()) {
            val requestCount = SharedPrefsHelper.getIntruderSelfiePermissionsRequestCount(this)
            if (requestCount <= 5) {
                enableIntruderSelfieWithPermissionCheck()
                SharedPrefsHelper.setIntruderSelfiePermissionsRequestCount(
                    this,
                    requestCount + 1
                )
            } else {
                DialogManager.alertDialog(this,
                        getString(R.string.deactivate_intruder_selfie),
                        getString(R.string.deactivate_intruder_selfie_message),
                        getString(R.string.ok),
                        "",
                        {}, {})
                SharedPrefsHelper.setEnableIntruderSelfie(this, false)
                SharedPrefsHelper.setIntruderSelfiePermissionsRequestCount(this, 0)
            }
        }
    }

    /**
     * Intruder selfie needs both camera access and permission to draw over other apps.
     */
    private fun intruderSelfiePermissionGranted(): Boolean =
        PermissionUtils.isGranted(this, Manifest.permission.CAMERA) &&
                HiddenCameraUtils.canOverDrawOtherApps(this)

    /**
     * Hands the results to the two-argument overload so the permission-checked enable flow can
     * reach its granted, denied or rationale handlers.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        onRequestPermissionsResult(requestCode, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Uses the shared listener, whose four_digit and six_digit branches set selectedPinLength and
     * then start confirmation.
     */
    internal fun showPinLengthDialog() {
        DisplayUtils.openSettingBottomSheet(
            supportFragmentManager,
            R.string.bs_pin_code_length_title,
            null,
            R.array.bs_pin_code_length_name,
            settingItemClickListener
        )
    }

    /**
     * The setup launchers below are called only from onMessageEvent, after the current method has
     * been verified.
     */
    private fun launchPinCode(pinLength: Int) {
        DisplayUtils.openPasscodeProtectionActivity(this, 1, pinLength)
    }

    private fun launchPassword() {
        DisplayUtils.openPasswordProtectionActivity(this, 1)
    }

    private fun activateFingerPrint() {
        DisplayUtils.openFingerprintActivity(this, 1, true)
    }

    /**
     * The requested method is saved before verification because the screen opened here reports
     * back only through SecureMethodConfirmSuccessEvent. Verification always uses the current
     * mode. If the stored mode matches none of the three, nothing opens and the saved method waits
     * unused.
     */
    internal fun launchConfirmScreen(newSecureMethod: Int) {
        this.newSecureMethod = newSecureMethod

        when (SharedPrefsHelper.getSecureMode(this)) {
            SharedPrefsHelper.MODE_PASSCODE -> {
                DisplayUtils.openPasscodeProtectionActivity(this, 4,
                        SharedPrefsHelper.getPassCode(this).length)
            }
            SharedPrefsHelper.MODE_PASSWORD -> DisplayUtils.openPasswordProtectionActivity(this, 4)
            SharedPrefsHelper.MODE_FINGERPRINT -> {
                DisplayUtils.openFingerprintActivity(this, 4, false)
            }
        }
    }

    /**
     * Event bus, when user pass the confirm screen, will handle the callback here
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SecureMethodConfirmSuccessEvent) {
        // Opens setup for the method saved by launchConfirmScreen. Passcode setup uses
        // selectedPinLength, so a user who chose six_digit gets a 6-length screen.
        when (newSecureMethod) {
            SharedPrefsHelper.MODE_PASSCODE -> launchPinCode(selectedPinLength)
            SharedPrefsHelper.MODE_PASSWORD -> launchPassword()
            SharedPrefsHelper.MODE_FINGERPRINT -> activateFingerPrint()
        }
    }

    /**
     * Both branches store the value. MAX_TIMEOUT disables auto lock and unbinds the lock service;
     * any other value enables it and binds the service, and then the description and analytics
     * follow.
     */
    internal fun applyNewTimeoutValue(ms: Long) {

        if (ms == MAX_TIMEOUT) { // No need to auto screen lock.
            SharedPrefsHelper.setEnableAutoScreenLock(this, false)
            SharedPrefsHelper.setTimeAutoScreenLock(this, ms)
            (application as NoteApplication).unbindAutoScreenLockService()
        } else {
            SharedPrefsHelper.setEnableAutoScreenLock(this, true)
            SharedPrefsHelper.setTimeAutoScreenLock(this, ms)
            (application as NoteApplication).bindAutoScreenLockService()
        }
        updateAutoScreenLock(ms)
        trackScreenTimeOutValue(ms)
    }

    /**
     * The value is logged as a string, e.g. "300000" for five minutes.
     */
    private fun trackScreenTimeOutValue(value: Long) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.VALUE, value.toString())
        firebaseAnalytics.logEvent("select_screen_time_out", bundle)
    }

    /**
     * Logged only when the switch is turned off in this class.
     */
    private fun trackEnableIntruderSelfie(enable: Boolean) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.VALUE, enable.toString())
        firebaseAnalytics.logEvent("enable_intruder_selfie", bundle)
    }

    private fun trackEnableSelfDestruction(enable: Boolean) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.VALUE, enable.toString())
        firebaseAnalytics.logEvent("enable_self_destruction", bundle)
    }

    private fun trackVisitDeepDetective() {
        firebaseAnalytics.logEvent("visit_deep_detective", Bundle())
    }

    companion object {
        const val TAG = "ProtectionActivity"
        private const val RC_PURCHASE_PRO = 10001
        /**
         * Int.MAX_VALUE widened to Long; applyNewTimeoutValue compares against it to recognise the
         * never choice.
         */
        private const val MAX_TIMEOUT = Int.MAX_VALUE.toLong()

        /**
         * Builds an explicit intent for starting this screen from any context.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, ProtectionActivity::class.java)
        }
    }
}
