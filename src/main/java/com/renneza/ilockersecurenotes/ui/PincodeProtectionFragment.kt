/*
 * Shows a PIN entry screen built on a hidden-camera fragment: typing goes into one EditText, and a
 * row of generated TextViews, one per digit, mirrors what was typed. Once the entry reaches
 * pinLength, it is routed by the integer mode from the arguments. Mode 1 sets a new PIN, mode 2
 * changes it, modes 0 and 3 authenticate, mode 4 confirms, and mode 5 records an app unlock. The
 * passcode field carries state between entries in modes 1 and 2, while the wrong-try counter and
 * startUnlockTime drive the intruder selfie, beep and self-destruction. The camera is started in
 * onCreateView, and captured images come back through onImageCapture.
 */
package com.renneza.ilockersecurenotes.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.androidhiddencamera.CameraConfig
import com.renneza.ilockersecurenotes.androidhiddencamera.CameraImageFormat
import com.renneza.ilockersecurenotes.androidhiddencamera.CameraResolution
import com.renneza.ilockersecurenotes.androidhiddencamera.HiddenCameraFragment
import com.renneza.ilockersecurenotes.database.entity.AppLockEntity
import com.renneza.ilockersecurenotes.ui.events.SecureMethodAuthenticateSuccessEvent
import com.renneza.ilockersecurenotes.ui.events.SecureMethodConfirmSuccessEvent
import com.renneza.ilockersecurenotes.ui.events.SecureMethodEnabledEvent
import com.renneza.ilockersecurenotes.ui.listeners.VoidTextWatcher
import com.renneza.ilockersecurenotes.utils.BitmapUtils
import com.renneza.ilockersecurenotes.utils.DestructionServiceHelper
import com.renneza.ilockersecurenotes.utils.DeviceUtils
import com.renneza.ilockersecurenotes.utils.PermissionUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Calendar

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * A simple [Fragment] subclass.
 * Use the [PincodeProtectionFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PincodeProtectionFragment : HiddenCameraFragment() {

    /**
     * Argument keys and factory methods; the mode and length written here are read back, and
     * clamped, in onViewCreated.
     */
    companion object {

        private const val ARG_MODE = "mode"
        private const val ARG_PIN_LENGTH = "pin-length"
        private const val ARG_DURING_SETUP_FINGERPRINT = "during-setup-fingerprint"
        const val TAG = "PincodeFrgmt"

        /**
         * Stores mode, length and flag as given; a pinLength below 4 is raised to 4 later, when
         * the view is created.
         */
        fun newInstance(mode: Int, pinLength: Int, duringSetupFingerprint: Boolean = false): Fragment {
            val args = Bundle()
            args.putInt(ARG_MODE, mode)
            args.putInt(ARG_PIN_LENGTH, pinLength)
            args.putBoolean(ARG_DURING_SETUP_FINGERPRINT, duringSetupFingerprint)
            val fragment = PincodeProtectionFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Fixes the mode at 5 and adds the package name under a literal key, which onViewCreated
         * reads with the same literal.
         */
        fun newAppLockInstance(pinLength: Int, packageName: String): Fragment {
            val args = Bundle()
            args.putInt(ARG_MODE, 5)
            args.putInt(ARG_PIN_LENGTH, pinLength)
            args.putBoolean(ARG_DURING_SETUP_FINGERPRINT, false)
            args.putString("package_name", packageName)
            val fragment = PincodeProtectionFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Resolved on first use, in checkAndDismissPincode, so the fragment must be attached to a
     * NoteApplication-backed activity at that point.
     */
    private val dataRepository by lazy { (activity?.application as NoteApplication).repository }

    /**
     * One TextView per digit, in order; index i shows character i of the entry.
     */
    private val pincodeInputs = arrayListOf<TextView>()

    /** Field declare */
    private var mode: Int? = 0
    /**
     * Overwritten from the arguments in onViewCreated before any boxes are built.
     */
    private var pinLength: Int = 4
    private var duringSetupFingerprint: Boolean? = false
    /**
     * In modes 1 and 2, holds an earlier entry between keystroke rounds; the authenticate, confirm
     * and dismiss handlers read a local copy from prefs instead.
     */
    private var passcode: String = ""
    /**
     * Only increases; the thresholds of 3 and 5 are checked after each failure in
     * checkAndAuthenticatePincode.
     */
    private var passcodeWrongTryTimes = 0
    /**
     * Set when the fragment is constructed, so no selfie fires until 6 seconds after creation.
     * Example: failures at 2 s and 7 s give one selfie, at 7 s, and the window restarts from then.
     */
    private var startUnlockTime: Long = System.currentTimeMillis()
    private var showPincode = false
    private var cameraConfig: CameraConfig? = null
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Holds the app-lock insert subscription; cleared in onDestroy.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Camera setup runs here, before the view exists, using only the context and activity.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_pincode_protection, container, false)
        setupCameraForIntruderSelfie()

        context?.let {
            firebaseAnalytics = FirebaseAnalytics.getInstance(it)
        }

        return view
    }

    /**
     * Clearing the Editable fires the text watcher with an empty string, which redraws empty
     * boxes. Resetting passcode makes an unfinished set or change flow restart from its first
     * step.
     */
    override fun onResume() {
        super.onResume()
        val editText = view!!.findViewById<EditText>(R.id.et_pincode)
        editText.text.clear()
        passcode = ""
    }

    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments leave mode null, which matches no branch below.
        mode = arguments?.getInt(ARG_MODE, 0)
        pinLength = arguments?.getInt(ARG_PIN_LENGTH, 4) ?: 4
        // Example: a length of 3 becomes 4; values of 4 or more are kept.
        pinLength = if (pinLength < 4) 4 else pinLength
        duringSetupFingerprint = arguments?.getBoolean(ARG_DURING_SETUP_FINGERPRINT, false)
        context?.run {
            // With no stored passcode there is nothing to authenticate against, so the screen
            // switches to setting a new PIN.
            if (mode == 0 && SharedPrefsHelper.getPassCode(this).isEmpty()) {
                mode = 1
            }
        }
        val packageName = arguments?.getString("package_name", "") ?: ""
        // Must run after pinLength is final, because it builds exactly that many boxes.
        populatePincodeInputs()

        view.findViewById<TextView>(R.id.tv_show_passcode)
            .setOnClickListener { togglePincode() }

        // Modes 2 and 4 replace the layout's default prompt; the other modes keep it.
        when (mode) {
            2 -> showNormalMessage(R.string.please_enter_current_passcode)
            4 -> showNormalMessage(R.string.please_enter_current_passcode)
        }

        requireView().findViewById<EditText>(R.id.et_pincode).requestFocus()
        requireView().findViewById<EditText>(R.id.et_pincode)
            .addTextChangedListener(object : VoidTextWatcher() {
                // Every change redraws the boxes, but a handler only runs once the entry is at
                // least pinLength characters long.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    val enteredPincode = s.toString()
                    bindPincode(enteredPincode)
                    if (enteredPincode.length < pinLength)
                        return

                    when (mode) {
                        1 -> checkAndEnablePincode(enteredPincode)
                        2 -> checkAndChangePincode(enteredPincode)
                        // Mode values outside 0 to 5 do nothing on a full entry.
                        0, 3 -> checkAndAuthenticatePincode(enteredPincode)
                        4 -> checkAndConfirmPincode(enteredPincode)
                        5 -> checkAndDismissPincode(enteredPincode, packageName)
                    }
                }
            })
    }

    /**
     * For each box, the background depends on whether the box is filled, whether digits are
     * visible, and isSuccess; text is set only when visible. Example: "12" hidden with 4 boxes
     * gives two ic_pincode_secret boxes with no text, then two plain boxes.
     */
    private fun bindPincode(inputPincode: String, isSuccess: Boolean = false) {
        for (i in 0 until pincodeInputs.size) {
            var background = R.drawable.bg_pincode_number
            var textColor = if (isSuccess)
                R.color.label_pincode_success
            else
                R.color.primary

            val text = if (i < inputPincode.length) {
                background = if (showPincode) {
                    if (isSuccess)
                        R.drawable.bg_pincode_number_filled_green
                    else
                        R.drawable.bg_pincode_number_filled
                }
                else if (isSuccess)
                    R.drawable.ic_pincode_secret_green
                else
                    R.drawable.ic_pincode_secret

                if (showPincode)
                    inputPincode[i].toString()
                else
                    ""
            }
            else
                ""

            val pincodeInput = pincodeInputs[i]
            pincodeInput.text = text
            pincodeInput.setBackgroundResource(background)
            pincodeInput.setTextColor(ContextCompat.getColor(pincodeInput.context, textColor))
        }
    }

    /**
     * Builds pinLength square boxes with margins and bottom padding into pincode_container;
     * requireView means it needs the created view.
     */
    private fun populatePincodeInputs() {

        val pincodeSize = resources.getDimensionPixelSize(R.dimen.pincode_size)
        val pincodeMargin = resources.getDimensionPixelSize(R.dimen.pincode_margin)
        val pincodePaddingBottom = resources.getDimensionPixelSize(R.dimen.pincode_padding_bottom)
        val pincodeTextSize = resources.getDimensionPixelSize(R.dimen.pincode_text_size)
        val primary = context?.let { ContextCompat.getColor(it, R.color.primary) }

        for (i in 0 until pinLength) {
            val layoutParams = LinearLayout.LayoutParams(pincodeSize, pincodeSize)
            layoutParams.setMargins(pincodeMargin, 0, pincodeMargin, 0)

            val numberView = TextView(context)
            numberView.setBackgroundResource(R.drawable.bg_pincode_number)
            numberView.layoutParams = layoutParams
            numberView.gravity = Gravity.CENTER
            numberView.setPadding(0, 0, 0, pincodePaddingBottom)
            numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pincodeTextSize.toFloat())

            primary?.let { pPrimary -> numberView.setTextColor(pPrimary) }

            requireView().findViewById<LinearLayout>(R.id.pincode_container).addView(numberView)
            pincodeInputs.add(numberView)
        }

        // Index 0 always exists, since pinLength is at least 4.
        pincodeInputs[0].requestFocus()
    }

    /**
     * Redraws the current entry with the new visibility, always in the non-success colours.
     */
    private fun togglePincode() {
        showPincode = !showPincode
        view?.findViewById<TextView>(R.id.tv_show_passcode)?.setText(if (showPincode) R.string.hide_passcode else R.string.show_passcode)
        val enteredPincode = requireView().findViewById<EditText>(R.id.et_pincode).text.toString()
        bindPincode(enteredPincode)
    }

    /**
     * The keyboard is hidden first so it does not cover the indefinite snackbar.
     */
    private fun showDestructionSnackBar() {
        /**
         * Hide keyboard
         */
        hideSoftKeyboard()

        activity?.let {
            Snackbar.make(
                it.findViewById<View>(android.R.id.content),
                getString(R.string.self_destruction_snackbar_warning),
                Snackbar.LENGTH_INDEFINITE
            )
                .show()
        }
    }

    /**
     * Uses the focused view's window token; with no focused view nothing happens.
     */
    private fun hideSoftKeyboard() {
        activity?.let {
            var view = it.currentFocus
            view?.let {
                val inputMethod = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethod.hideSoftInputFromWindow(it.windowToken, 0)
            }
        }
    }

    override fun onCameraError(errorCode: Int) {

    }

    /**
     * Decodes as RGB_565 (2 bytes per pixel instead of 4); if decoding returns null, nothing is
     * saved.
     */
    override fun onImageCapture(imageFile: File) {
        context?.run {
            var options = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            val myBitmap = BitmapFactory.decodeFile(imageFile.absolutePath, options)
            myBitmap?.let {
                BitmapUtils.saveBitmap(this, it)
            }
        }
    }

    /**
     * Two rounds. The first full entry is stored and the field cleared after 200 ms. A matching
     * second entry either starts the fingerprint flow and saves at once, or shows success and
     * saves after 500 ms. On a mismatch the stored first entry is kept. Example: 1234, then 1243
     * fails, then 1234 saves.
     */
    private fun checkAndEnablePincode(enteredPincode: String) {
        if (passcode.isEmpty()) {
            passcode = enteredPincode
            showNormalMessage(R.string.please_reenter_new_passcode)
            view!!.findViewById<EditText>(R.id.et_pincode).postDelayed({ clearPasscodeField() }, 200)
        }
        else if (passcode == enteredPincode) {
            // Check and launch fingerprint
            if (duringSetupFingerprint == true) {
                launchFingerprint()
                enablePasscode()
                activity?.let {
                    SharedPrefsHelper.setInMiddleOfSetupFingerprint(it, false)
                }
            } else {
                showSuccessMessage(R.string.passcode_saved)
                bindPincode(passcode, true)
                view!!.findViewById<TextView>(R.id.tv_passcode_description).postDelayed({ enablePasscode() }, 500)
            }
        } else {
            activity?.let {
                DeviceUtils.vibrate(it)
            }
            showErrorMessage(R.string.passcode_not_match)
            shakeThePinCode()
            view!!.findViewById<EditText>(R.id.et_pincode).postDelayed({ clearPasscodeField() }, 200)
        }
    }

    /**
     * The state is read from passcode: empty means checking the current PIN; equal to the stored
     * PIN means taking a different new one; anything else means confirming. Example with stored
     * 1111: entering 1111, then 1111 fails as not different, then 2222, then 2222 saves.
     */
    private fun checkAndChangePincode(enteredPincode: String) {
        context?.run {
            if (passcode.isEmpty()) {
                if (enteredPincode == SharedPrefsHelper.getPassCode(this)) {
                    passcode = enteredPincode
                    showNormalMessage(R.string.please_enter_new_passcode)
                } else {
                    DeviceUtils.vibrate(this)

                    shakeThePinCode()
                    showErrorMessage(R.string.passcode_incorrect)
                }
                // Cleared immediately in every branch of this flow, with no 200 ms delay.
                clearPasscodeField()
            } else if (passcode == SharedPrefsHelper.getPassCode(this)) {
                if (enteredPincode == passcode) {
                    DeviceUtils.vibrate(this)
                    shakeThePinCode()
                    showErrorMessage(R.string.new_passcode_must_be_different)
                    clearPasscodeField()
                } else {
                    passcode = enteredPincode
                    showNormalMessage(R.string.please_reenter_new_passcode)
                    clearPasscodeField()
                }
            } else if (passcode == enteredPincode) {
                showSuccessMessage(R.string.passcode_saved)
                bindPincode(passcode, true)
                view!!.findViewById<TextView>(R.id.tv_passcode_description).postDelayed({ enablePasscode() }, 500)
            } else {
                DeviceUtils.vibrate(this)
                shakeThePinCode()
                showErrorMessage(R.string.passcode_not_match)
                clearPasscodeField()
            }
        }
    }

    /**
     * Handles modes 0 and 3
     */
    private fun checkAndAuthenticatePincode(enteredPincode: String) {
        // The local passcode shadows the field, so the enable and change state is untouched.
        context?.run {
            val passcode = SharedPrefsHelper.getPassCode(this)

            if (passcode == enteredPincode) {
                if (mode == 0 || mode == 3) {
                    EventBus.getDefault().post(SecureMethodAuthenticateSuccessEvent())
                    dismissLockScreen()
                }
            } else {
                /**
                 * False case
                 * show error
                 */
                showErrorMessage(R.string.passcode_incorrect)
                DeviceUtils.vibrate(this)
                shakeThePinCode()
                view!!.findViewById<EditText>(R.id.et_pincode).postDelayed({ clearPasscodeField() }, 200)
                passcodeWrongTryTimes++

                // Take at most one intruder selfie every 6 seconds
                if (System.currentTimeMillis() - startUnlockTime >= 6000) {
                    takeIntruderSelfie()
                    startUnlockTime = System.currentTimeMillis()
                }

                // From the third failure on, every failure beeps, if the sound setting is on; the
                // setting defaults to on.
                if (passcodeWrongTryTimes >= 3 && SharedPrefsHelper.getSettings(this, SharedPrefsHelper.ENABLE_SOUND, true))
                    DeviceUtils.playBeepSound()

                // From the fifth failure on, every failure repeats the snackbar and destroyAll
                // while self-destruction is enabled.
                if (passcodeWrongTryTimes >= 5 && SharedPrefsHelper.isEnabledSelfDestruction(this)) {
                    showDestructionSnackBar()
                    DestructionServiceHelper.destroyAll(this)
                }
            }
        }
    }

    /**
     * Unlike authentication, failures here are not counted and trigger no selfie.
     */
    private fun checkAndConfirmPincode(enteredPincode: String) {
        context?.run {
            val passcode = SharedPrefsHelper.getPassCode(this)

            if (passcode == enteredPincode) {
                EventBus.getDefault().post(SecureMethodConfirmSuccessEvent())
                dismissLockScreen()
            }
            else {
                DeviceUtils.vibrate(this)

                showErrorMessage(R.string.passcode_incorrect)
                shakeThePinCode()
                view!!.findViewById<EditText>(R.id.et_pincode).postDelayed({ clearPasscodeField() }, 200)
            }
        }
    }

    private fun checkAndDismissPincode(enteredPincode: String, packageName: String) {
        context?.run {
            val passcode = SharedPrefsHelper.getPassCode(this)

            if (passcode == enteredPincode) {

                val currentTime = Calendar.getInstance().timeInMillis
                // The insert runs on the io scheduler, while finishAffinity below runs right after
                // subscribing, without waiting for the write.
                compositeDisposable.add(dataRepository.insertAppLockEntity(AppLockEntity(packageName, currentTime))
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        Timber.tag(TAG).e("UPDATED last locked time %s", packageName)
                    }, { throwable ->
                        Timber.tag(TAG).e(throwable)
                    }))

                if (activity != null)
                    DeviceUtils.hideSoftKeyboard(this as Activity)

                activity?.finishAffinity()
            }
            else {
                DeviceUtils.vibrate(this)
                showErrorMessage(R.string.passcode_incorrect)
                shakeThePinCode()
                view!!.findViewById<EditText>(R.id.et_pincode).postDelayed({ clearPasscodeField() }, 200)
            }
        }
    }

    /**
     * The three message helpers differ only in text colour, and each needs the view to exist.
     */
    private fun showNormalMessage(stringId: Int) {
        val textView = view!!.findViewById<TextView>(R.id.tv_passcode_description)
        textView.setText(stringId)
        textView.setTextColor(ContextCompat.getColor(textView.context, R.color.label_pincode_normal))
    }

    private fun showSuccessMessage(stringId: Int) {
        val textView = view!!.findViewById<TextView>(R.id.tv_passcode_description)
        textView.setText(stringId)
        textView.setTextColor(ContextCompat.getColor(textView.context, R.color.label_pincode_success))
    }

    private fun showErrorMessage(stringId: Int) {
        val textView = view!!.findViewById<TextView>(R.id.tv_passcode_description)
        textView.setText(stringId)
        textView.setTextColor(ContextCompat.getColor(textView.context, R.color.label_pincode_failed))
    }

    /**
     * Saves the passcode field, not the latest entry. Only when duringSetupFingerprint is exactly
     * false does it set passcode mode, toast and post the event; a null flag skips this like true
     * does. It always dismisses.
     */
    private fun enablePasscode() {
        context?.run {
            SharedPrefsHelper.setPassCode(this, passcode)
            SharedPrefsHelper.removePassword(this)

            if (duringSetupFingerprint == false) {
                SharedPrefsHelper.setSecureMode(this, SharedPrefsHelper.MODE_PASSCODE)
                Toast.makeText(this, getString(R.string.create_passcode_succeed), Toast.LENGTH_SHORT).show()

                EventBus.getDefault().post(SecureMethodEnabledEvent())
            }
        }
        dismissLockScreen()
    }

    /**
     * Marks the app as unlocked before finishing the activity.
     */
    private fun dismissLockScreen() {
        if (activity != null) {
            activity?.let {
                DeviceUtils.hideSoftKeyboard(it)
            }
        }

        NoteApplication.getInstance().setLastStoppedActivity(PasscodeProtectionActivity.UNLOCKED)

        activity?.finish()
    }

    /**
     * setText("") fires the text watcher, so the boxes are also redrawn empty.
     */
    private fun clearPasscodeField() {
        requireView().findViewById<EditText>(R.id.et_pincode).setText("")
    }

    /**
     * Starts the front camera (medium resolution, JPEG, rotated 270) only when intruder selfie is
     * enabled and CAMERA is granted; otherwise cameraConfig stays null.
     */
    private fun setupCameraForIntruderSelfie() {
        context?.run {
            if (SharedPrefsHelper.isEnableIntruderSelfie(this)) {
                /**
                 *  If user is granted CAMERA permission
                 */
                if (PermissionUtils.isGranted(this, Manifest.permission.CAMERA)) {
                    cameraConfig = CameraConfig()
                        .getBuilder(activity)
                        .setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)
                        .setCameraResolution(CameraResolution.MEDIUM_RESOLUTION)
                        .setImageFormat(CameraImageFormat.FORMAT_JPEG)
                        .setImageRotation(270)
                        .build()

                    /**
                     * Setup camera (user must give permission first)
                     */
                    startCamera(cameraConfig)
                }
            }
        }
    }

    /**
     * Rechecks the setting at capture time; the picture arrives later through onImageCapture.
     */
    private fun takeIntruderSelfie() {
        context?.run {
            if (SharedPrefsHelper.isEnableIntruderSelfie(this)) {
                DeviceUtils.vibrate(this)
                takePicture()

                notifyDeveloper()
                trackEnableIntruderSelfie()
            }
        }
    }

    private fun trackEnableIntruderSelfie() {
        // Logs the event with an empty bundle.
        firebaseAnalytics?.logEvent("intruder_selfie_activate", Bundle())
    }

    private fun notifyDeveloper() {

    }

    /**
     * Opens the fingerprint screen with argument 1 and records fingerprint as the chosen secure
     * mode.
     */
    private fun launchFingerprint() {
        startActivity(FingerprintActivity.newIntent(activity, 1))
        trackSecureMode("fingerprint")
    }

    private fun trackSecureMode(value: String) {
        val b = Bundle()
        b.putString(FirebaseAnalytics.Param.VALUE, value)
        firebaseAnalytics?.logEvent("select_secure_mode", b)
    }

    /**
     * Animates the whole digit row, not a single box.
     */
    private fun shakeThePinCode() {
        val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
        requireView().findViewById<LinearLayout>(R.id.pincode_container).startAnimation(shake)
    }
}
