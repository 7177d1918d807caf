/*
 * Serves the last setup-wizard step, where the user picks how notes are locked: PIN, password, or
 * fingerprint backed by a PIN or password. onViewCreated clears the first-launch flag and shows
 * the fingerprint button only on supported devices. onResume wipes any stored secure mode,
 * passcode and password every time the screen comes back. The fingerprint choice reuses the
 * PIN-length sheet or the password path with duringSetupFingerPrint true, so that path neither
 * stores a secure mode here nor logs an event. The plain choices store the mode before starting
 * the protection activity, then log a select_secure_mode event.
 */
package com.renneza.ilockersecurenotes.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.firebase.analytics.FirebaseAnalytics
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.DeviceUtils
import com.renneza.ilockersecurenotes.utils.DisplayUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

import kotlinx.android.synthetic.main.fragment_third_wizard_setup.view.*

/**
 * Shows setUp settings
 */
class ThirdWizardSetUpFragment : Fragment() {

    // Set only in onViewCreated when a context is present; while it is null, trackSecureMode logs
    // nothing.
    private var firebaseAnalytics: FirebaseAnalytics? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_third_wizard_setup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The analytics instance is obtained here, before any button handler can run, and reaching
        // this step records that the first launch is over.
        context?.let {
            firebaseAnalytics = FirebaseAnalytics.getInstance(it)
            SharedPrefsHelper.setFirstTimeLaunch(it, false)
        }

        activity?.let {
            // GONE rather than INVISIBLE, so on devices without fingerprint support the button
            // takes up no layout space.
            if (DeviceUtils.isFingerprintSupport(it)) {
                requireView().btn_finger_print.visibility = View.VISIBLE
            } else {
                requireView().btn_finger_print.visibility = View.GONE
            }
        }

        requireView().btn_pin_code.setOnClickListener {
            showPinLengthDialog()
        }

        requireView().btn_password.setOnClickListener {
            launchPassword()
        }

        requireView().btn_finger_print.setOnClickListener {
            showForcePincodeForFingerprintDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            // Reset any secure mode chosen earlier in the wizard
            SharedPrefsHelper.setSecureMode(it, SharedPrefsHelper.MODE_NO_SECURED)
            // This runs on every resume, including the return from a launched protection activity,
            // so whatever that activity stored is cleared when the user comes back to this screen.
            SharedPrefsHelper.removePasscode(it)
            SharedPrefsHelper.removePassword(it)
        }
    }

    // The sheet's listener receives the string resource id of the tapped item, not its position:
    // four_digit maps to length 4, six_digit to length 6, and any other id is ignored.
    // duringSetupFingerPrint is passed through unchanged to launchPinCode.
    private fun showPinLengthDialog(
        duringSetupFingerPrint: Boolean = false
    ) {
        activity?.let {
            DisplayUtils.openSettingBottomSheet(
                it.supportFragmentManager,
                R.string.bs_pin_code_length_title,
                null,
                R.array.bs_pin_code_length_name,
                SettingBottomSheetDialogFragment.BottomSheetItemClickListener { index ->
                    when (index) {
                        R.string.four_digit -> launchPinCode(4, duringSetupFingerPrint)

                        R.string.six_digit -> launchPinCode(6, duringSetupFingerPrint)

                        else -> {
                        }
                    }
                })
        }
    }

    // Only the plain PIN path stores MODE_PASSCODE; with duringSetupFingerPrint true the mode is
    // left as onResume reset it. Logging sits outside the context block, so it still runs when
    // context is null and no activity was started.
    private fun launchPinCode(
        pinLength: Int,
        duringSetupFingerPrint: Boolean = false
    ) {
        context?.apply {
            if (!duringSetupFingerPrint) {
                SharedPrefsHelper.setSecureMode(this, SharedPrefsHelper.MODE_PASSCODE)
            }
            startActivity(
                PasscodeProtectionActivity.newIntent(
                    this,
                    1,
                    pinLength,
                    duringSetupFingerPrint
                )
            )
        }
        if (!duringSetupFingerPrint) {
            trackSecureMode("pincode")
        }
    }

    // Mirrors launchPinCode for passwords: MODE_PASSWORD is stored and "password" is logged only
    // when not in the fingerprint path, and logging happens even when context is null.
    private fun launchPassword(duringSetupFingerPrint: Boolean = false) {
        context?.apply {
            if (!duringSetupFingerPrint) {
                SharedPrefsHelper.setSecureMode(this, SharedPrefsHelper.MODE_PASSWORD)
            }
            startActivity(
                PasswordProtectionActivity.newIntent(
                    this,
                    1,
                    duringSetupFingerPrint
                )
            )
        }
        if (!duringSetupFingerPrint) {
            trackSecureMode("password")
        }
    }

    private fun launchFingerprint() {
        startActivity(
            FingerprintActivity.newIntent(
                context,
                1
            )
        )
        trackSecureMode("fingerprint")
    }

    // Offers the backup method for fingerprint as an icon list: password goes straight to
    // launchPassword(true), while pin_code first asks for the PIN length with the fingerprint flag
    // set.
    private fun showForcePincodeForFingerprintDialog() {
        activity?.let {
            DisplayUtils.openSettingBottomSheet(
                it.supportFragmentManager,
                R.string.bs_backup_for_fingerprint_title,
                R.array.bs_backup_for_fingerprint_icon,
                R.array.bs_backup_for_fingerprint_name,
                SettingBottomSheetDialogFragment.BottomSheetItemClickListener { index ->
                    when (index) {
                        R.string.password -> launchPassword(true)

                        R.string.pin_code -> showPinLengthDialog(true)

                        else -> {
                        }
                    }
                })
        }
    }

    // The mode name is sent under Param.VALUE of a select_secure_mode event, for example "pincode"
    // for a plain four-digit PIN choice.
    private fun trackSecureMode(name: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.VALUE, name)
        firebaseAnalytics?.logEvent("select_secure_mode", bundle)
    }

    companion object {
        const val TAG = "ThirdWizardSetUpFragment"

        fun newInstance(): Fragment {
            return ThirdWizardSetUpFragment()
        }
    }
}
