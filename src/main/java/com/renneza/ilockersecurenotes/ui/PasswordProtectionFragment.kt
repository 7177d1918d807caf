/*
 * Shows a password screen whose behaviour depends on a mode taken from the fragment arguments:
 * create a password in two entries, change it, confirm it, unlock a locked app, or authenticate.
 * The keyboard Done action sends the typed text to one check method per mode. Each method compares
 * the text with the password stored through SharedPrefsHelper and, on success, posts an EventBus
 * event, finishes the host activity, or both. The `password` field holds the first entry between
 * the two submissions of the create and change flows. Wrong authentication attempts are counted
 * and can trigger a front-camera picture through the HiddenCameraFragment base, a beep and a wipe.
 */
package com.renneza.ilockersecurenotes.ui

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.renneza.ilockersecurenotes.DataRepository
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
import com.renneza.ilockersecurenotes.ui.view.AsteriskPasswordTransformationMethod
import com.renneza.ilockersecurenotes.ui.view.DoNothingPasswordTransformationMethod
import com.renneza.ilockersecurenotes.utils.BitmapUtils
import com.renneza.ilockersecurenotes.utils.DestructionServiceHelper
import com.renneza.ilockersecurenotes.utils.DeviceUtils
import com.renneza.ilockersecurenotes.utils.PermissionUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Calendar
import kotlinx.android.synthetic.main.fragment_password_protection.*
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Extends HiddenCameraFragment, which supplies startCamera and takePicture and calls back into
 * onImageCapture and onCameraError.
 */
class PasswordProtectionFragment : HiddenCameraFragment() {

    // Modes: 1 enable, 2 change, 4 confirm, 5 unlock app, anything else authenticate
    private var mode: Int? = 0
    /**
     * Nullable because it is read with arguments?.getBoolean, so it is null when there are no
     * arguments; enablePassword tests for false, so null behaves like true there.
     */
    private var duringFingerprintSetup: Boolean? = false
    /**
     * Empty means the first step of the create or change flow is still pending. Otherwise it holds
     * the first new entry (mode 1) or the verified current password (mode 2), and it is what
     * enablePassword stores.
     */
    private var password: String = ""
    private var showPassword: Boolean = false
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Resolved lazily on first use, which only the mode 5 success path reaches, so the activity is
     * attached by then.
     */
    private val dataRepository: DataRepository by lazy { (activity?.application as NoteApplication).repository }
    /**
     * Holds the app-lock insert subscription so it can be disposed when the fragment is destroyed.
     */
    private val compositeDisposable = CompositeDisposable()

    // self destruction
    private var passwordWrongTryTimes: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_password_protection, container, false)

        // Starts the hidden camera while the view is created, so a picture can be taken on a later
        // wrong attempt; it only starts if the setting and the camera permission allow it.
        setupCameraForIntruderSelfie()
        firebaseAnalytics = context?.let { FirebaseAnalytics.getInstance(it) }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Resets both the stored first entry and the field each time the fragment resumes, so an
        // interrupted create or change flow starts again from its first step.
        password = ""
        et_password.text.clear()
    }

    override fun onDestroy() {
        // Disposes any subscription still held before the base class is torn down.
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments the mode is null, which matches no branch of the Done handler and so
        // falls to authentication.
        mode = arguments?.getInt(ARG_MODE, 0)
        duringFingerprintSetup = arguments?.getBoolean(ARG_DURING_FINGERPRINT_SETUP, false)

        activity?.let {
            // Only the default mode 0 is upgraded. For example, mode 0 with an empty stored
            // password becomes mode 1, so the first Done records an entry instead of comparing it.
            if (mode == 0) {
                // No password saved yet: switch to creating one
                if (SharedPrefsHelper.getPassword(it).isEmpty()) {
                    mode = 1
                }
            }
        }

        var packageName = ""
        // Only newAppLockInstance puts this key, so in every other mode the value stays empty.
        arguments?.getString("package_name", "")?.let { packageName = it }

        et_password.transformationMethod = AsteriskPasswordTransformationMethod()
        tv_show_password.setOnClickListener {
            togglePassword()
        }

        // Change and confirm both begin by asking for the current password; other modes keep the
        // layout's default text.
        if (mode == 2) {
            tv_password_description.setText(R.string.please_enter_current_password)
        } else if (mode == 4) {
            tv_password_description.setText(R.string.please_enter_current_password)
        }

        et_password.requestFocus()
        // Only IME_ACTION_DONE is consumed; returning false for other actions leaves them to the
        // default handling.
        et_password.setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) {
                val enteredPassword = et_password.text.toString()
                when (mode) {
                    1 -> checkAndEnablePassword(enteredPassword)
                    2 -> checkAndChangePassword(enteredPassword)
                    4 -> checkAndConfirmPassword(enteredPassword)
                    5 -> checkAndDismissPassword(enteredPassword, packageName)
                    else -> checkAndAuthenticatePassword(enteredPassword)
                }
                return@setOnEditorActionListener true
            } else return@setOnEditorActionListener false
        }
    }

    private fun togglePassword() {
        // Flips between plain and asterisk display; the label shows the action the next tap will
        // perform.
        showPassword = !showPassword

        tv_show_password.setText(if (showPassword) R.string.hide_password else R.string.show_password)

        // Setup password field
        et_password.transformationMethod =
            if (showPassword) DoNothingPasswordTransformationMethod() else AsteriskPasswordTransformationMethod()

        // Always put the cursor at the end of the input
        val length = et_password.text.length
        // The length is captured now, and setSelection runs 50 ms later from the view's queue,
        // after the new transformation method has been applied.
        et_password.postDelayed({ et_password.setSelection(length, length) }, 50)
    }

    private fun showDestructionSnackBar() {
        // Hides the keyboard before showing an indefinite snackbar, which stays until it is
        // dismissed or replaced.
        hideSoftKeyboard()
        activity?.let {
            Snackbar.make(
                it.findViewById<View>(android.R.id.content),
                getString(R.string.self_destruction_snackbar_warning),
                Snackbar.LENGTH_INDEFINITE
            ).show()
        }
    }

    private fun hideSoftKeyboard() {
        activity?.let { activity ->
            val view = activity.currentFocus
            view?.let {
                val imm = it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                it.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
            }
        }
    }

    override fun onCameraError(errorCode: Int) {
        // not implemented.
    }

    /**
     * Decodes with RGB_565, which uses 2 bytes per pixel instead of 4 for ARGB_8888. If the file
     * cannot be decoded, the bitmap is null and nothing is saved.
     */
    override fun onImageCapture(imageFile: File) {
        context?.let {
            val options = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath, options)
            if (bitmap != null) {
                BitmapUtils.saveBitmap(it, bitmap)
            }
        }
    }

    /**
     * Two-step create. The first Done stores the entry and asks for it again. On a mismatch, the
     * first entry is kept, so later tries are compared with it: entering "abc", then "abd", then
     * "abc" fails once and then saves.
     */
    private fun checkAndEnablePassword(enteredPassword: String) {
        if (password.isEmpty()) {
            password = enteredPassword
            showNormalMessage(R.string.reenter_password)

            // Attempt to clear the password field
            et_password.postDelayed({ clearPasswordField() }, 200)
        } else {
            if (password == enteredPassword) {
                // In the fingerprint setup flow, the fingerprint screen is launched and the
                // password is saved at once, with no success message. The flag marking setup as in
                // progress is then cleared.
                if (duringFingerprintSetup == true) {
                    launchFingerprint()
                    enablePassword()

                    activity?.let {
                        SharedPrefsHelper.setInMiddleOfSetupFingerprint(it, false)
                    }
                } else {
                    showSuccessMessage(R.string.password_saved)

                    context?.let {
                        et_password.setTextColor(ContextCompat.getColor(it, R.color.label_pincode_success))
                    }

                    // The 500 ms delay keeps the success text and colour visible before
                    // enablePassword finishes the activity.
                    tv_password_description.postDelayed({ enablePassword() }, 500)
                }
            } else {
                activity?.let {
                    DeviceUtils.vibrate(it)
                }
                shakeThePassword()
                showErrorMessage(R.string.password_not_match)

                // Attempt to clear the password
                et_password.postDelayed({ clearPasswordField() }, 200)
            }
        }
    }

    /**
     * The first step checks the entry against the stored password, and the field is cleared
     * whether or not it matched. After a match, the next entry is taken as the new password and
     * saved after 500 ms.
     */
    private fun checkAndChangePassword(enteredPassword: String) {
        context?.let {
            if (password.isEmpty()) {
                // First step: enter the current password
                if (enteredPassword == SharedPrefsHelper.getPassword(it)) {
                    password = enteredPassword
                    showNormalMessage(R.string.please_enter_new_password)
                } else {
                    DeviceUtils.vibrate(it)
                    showErrorMessage(R.string.password_incorrect)
                    shakeThePassword()
                }
                clearPasswordField()
            } else {
                password = enteredPassword
                showSuccessMessage(R.string.password_saved)
                tv_password_description.postDelayed({ enablePassword() }, 500)
            }
        }
    }

    /**
     * correctPassword stays null when no context is attached, so the comparison fails. On a match,
     * only modes 0 and 3 post the success event and close the screen; any other mode that reaches
     * here does nothing on success.
     */
    private fun checkAndAuthenticatePassword(enterPassword: String) {
        var correctPassword: String? = null
        context?.let {
            correctPassword = SharedPrefsHelper.getPassword(it)
        }

        if (correctPassword == enterPassword) {
            if (mode == 0 || mode == 3) {
                EventBus.getDefault().post(SecureMethodAuthenticateSuccessEvent())
                dismissLockScreen()
            }
        } else {
            activity?.let {
                DeviceUtils.vibrate(it)
            }
            showErrorMessage(R.string.password_incorrect)
            shakeThePassword()

            // Attempt to clear the password
            et_password.postDelayed({ clearPasswordField() }, 200)

            // The counter lives in this fragment instance and is not reset on success or in
            // onResume.
            passwordWrongTryTimes++

            if ((System.currentTimeMillis() - startUnlockTime) >= 6000) {
                // A picture is taken only if at least 6000 ms have passed since startUnlockTime,
                // which starts at construction and resets after each picture. For example, wrong
                // tries 2, 7, 9 and 14 s after construction take pictures at 7 s and 14 s.
                takeIntruderSelfie()
                startUnlockTime = System.currentTimeMillis()
            }

            // Self-destruction
            activity?.let { activity ->
                if (passwordWrongTryTimes >= 3) {
                    // From the third wrong try onward, every wrong try beeps unless the sound
                    // setting (default true) is off.
                    if (SharedPrefsHelper.getSettings(activity, SharedPrefsHelper.ENABLE_SOUND, true)) {
                        DeviceUtils.playBeepSound()
                    }
                }

                // From the fifth wrong try onward, each further wrong try repeats the snackbar and
                // destroyAll while self-destruction is enabled.
                if (passwordWrongTryTimes >= 5) {
                    if (SharedPrefsHelper.isEnabledSelfDestruction(activity)) {
                        showDestructionSnackBar()
                        DestructionServiceHelper.destroyAll(activity)
                    }
                }
            }
        }
    }

    /**
     * Confirmation is a single comparison with no count, picture or wipe on failure.
     */
    private fun checkAndConfirmPassword(enteredPassword: String) {
        context?.let {
            if (SharedPrefsHelper.getPassword(it) == enteredPassword) {
                EventBus.getDefault().post(SecureMethodConfirmSuccessEvent())
                dismissLockScreen()
            } else {
                DeviceUtils.vibrate(it)

                shakeThePassword()
                showErrorMessage(R.string.password_incorrect)

                // Attempt to clear the password
                et_password.postDelayed({ clearPasswordField() }, 200)
            }
        }
    }

    /**
     * On a match, records packageName with the current time through the repository on the IO
     * scheduler. finishAffinity is then called without waiting for the insert, closing this
     * activity and those below it with the same affinity.
     */
    private fun checkAndDismissPassword(enteredPassword: String, packageName: String) {
        context?.let {
            if (SharedPrefsHelper.getPassword(it) == enteredPassword) {

                activity?.let { fragmentActivity ->
                    DeviceUtils.hideSoftKeyboard(fragmentActivity)
                }

                compositeDisposable.add(
                        dataRepository.insertAppLockEntity(
                            AppLockEntity(
                                packageName,
                                Calendar.getInstance().timeInMillis
                            )
                        )
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                {
                                    Timber.tag(TAG).e("UPDATED last locked time %s", packageName)
                                },
                                { throwable ->
                                    Timber.tag(TAG).e(throwable)
                                }
                            )
                )

                activity?.finishAffinity()
            } else {
                DeviceUtils.vibrate(it)

                shakeThePassword()
                showErrorMessage(R.string.password_incorrect)

                // Attempt to clear the password
                et_password.postDelayed({ clearPasswordField() }, 200)
            }
        }
    }

    /**
     * The three message helpers differ only in the colour resource applied to the description
     * text.
     */
    private fun showNormalMessage(messageId: Int) {
        tv_password_description.setText(messageId)
        tv_password_description.setTextColor(
            ContextCompat.getColor(tv_password_description.context, R.color.label_pincode_normal)
        )
    }

    private fun showSuccessMessage(messageId: Int) {
        tv_password_description.setText(messageId)
        tv_password_description.setTextColor(
            ContextCompat.getColor(
                tv_password_description.context,
                R.color.label_pincode_success
            )
        )
    }

    private fun showErrorMessage(messageId: Int) {
        tv_password_description.setText(messageId)
        tv_password_description.setTextColor(
            ContextCompat.getColor(
                tv_password_description.context,
                R.color.label_pincode_failed
            )
        )
    }

    /**
     * Stores the password and removes any passcode. The secure mode is set and
     * SecureMethodEnabledEvent posted only when duringFingerprintSetup is exactly false; the
     * screen is closed in every case.
     */
    private fun enablePassword() {
        // Save password
        context?.let {
            SharedPrefsHelper.setPassword(it, password)
        }

        // Remove old passcode
        context?.let {
            SharedPrefsHelper.removePasscode(it)
        }

        if (duringFingerprintSetup == false) {
            context?.let {
                SharedPrefsHelper.setSecureMode(it, SharedPrefsHelper.MODE_PASSWORD)
            }

            // Configuration completed
            Toast.makeText(context, getString(R.string.create_passcode_succeed), Toast.LENGTH_SHORT).show()

            EventBus.getDefault().post(SecureMethodEnabledEvent())
        }

        dismissLockScreen()
    }

    private fun dismissLockScreen() {
        activity?.let {
            DeviceUtils.hideSoftKeyboard(it)
        }
        // Marks the application as UNLOCKED before this activity finishes.
        NoteApplication.getInstance().lastStoppedActivity = PasswordProtectionActivity.UNLOCKED
        activity?.finish()
    }

    private fun clearPasswordField() {
        et_password.setText("")
    }

    //region Camera for Intruder Selfie
    private var startUnlockTime: Long = System.currentTimeMillis()

    /**
     * Stays null when intruder selfie is disabled or the camera permission is missing.
     */
    private var cameraConfig: CameraConfig? = null

    private fun setupCameraForIntruderSelfie() {
        // Both the setting and the CAMERA permission are required; otherwise the camera is never
        // started.
        activity?.let { context ->
            if (SharedPrefsHelper.isEnableIntruderSelfie(context) && PermissionUtils.isGranted(
                    context,
                    Manifest.permission.CAMERA
                )
            ) {
                // Front camera, JPEG, rotated by 270 degrees
                cameraConfig = CameraConfig()
                    .getBuilder(context)
                    .setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)
                    .setCameraResolution(CameraResolution.MEDIUM_RESOLUTION)
                    .setImageFormat(CameraImageFormat.FORMAT_JPEG)
                    .setImageRotation(270)
                    .build()

                startCamera(cameraConfig)
            }
        }
    }

    /**
     * The setting is checked again at capture time; the captured file arrives later through
     * onImageCapture.
     */
    private fun takeIntruderSelfie() {
        context?.let {
            if (SharedPrefsHelper.isEnableIntruderSelfie(it)) {
                activity?.let { context ->
                    DeviceUtils.vibrate(context)
                }

                takePicture()

                notifyDeveloper()
                trackEnableIntruderSelfie()
            }
        }
    }
    //endregion

    private fun notifyDeveloper() {
    }

    private fun launchFingerprint() {
        val intent = FingerprintActivity.newIntent(activity, 1)
        startActivity(intent)
        // Records "fingerprint" as the selected secure mode in analytics.
        trackSecureMode("fingerprint")
    }

    private fun trackEnableIntruderSelfie() {
        // firebaseAnalytics is null if no context was attached in onCreateView, and then no event
        // is logged.
        firebaseAnalytics?.logEvent("intruder_selfie_activate", Bundle())
    }

    private fun trackSecureMode(mode: String) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.VALUE, mode)
        firebaseAnalytics?.logEvent("select_secure_mode", params)
    }

    private fun shakeThePassword() {
        // Plays the shake animation on the field, which the wrong-password branches pair with
        // vibration and an error message.
        val shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake)
        et_password.startAnimation(shakeAnimation)
    }

    companion object {

        /**
         * Tag under which the mode 5 insert logs its result through Timber.
         */
        const val TAG = "PasswordFrgmt"

        private const val ARG_MODE = "mode"
        private const val ARG_DURING_FINGERPRINT_SETUP = "arg_during_fingerprint_setup"

        /**
         * Creates an instance of the Fragment.
         *
         * @param mode                    Password mode.
         * @param duringFingerprintSetup  Whether they are navigating to the Fingerprint screen after
         * password enabling process.
         * @return An instance of the Fragment.
         */
        fun newInstance(mode: Int, duringFingerprintSetup: Boolean = false): Fragment {
            // The mode and the fingerprint flag are the only arguments; onViewCreated reads both
            // back with defaults of 0 and false.
            val arguments = Bundle().apply {
                putInt(ARG_MODE, mode)
                putBoolean(ARG_DURING_FINGERPRINT_SETUP, duringFingerprintSetup)
            }

            return PasswordProtectionFragment().apply {
                this.arguments = arguments
            }
        }

        fun newAppLockInstance(packageName: String): Fragment {
            val arguments = Bundle().apply {
                // Fixes the mode to app unlock, so the Done action routes to
                // checkAndDismissPassword.
                putInt(ARG_MODE, 5)
                putBoolean(ARG_DURING_FINGERPRINT_SETUP, false)
                // This literal key must match the one read in onViewCreated, since no constant is
                // shared between them.
                putString("package_name", packageName)
            }

            return PasswordProtectionFragment().apply {
                this.arguments = arguments
            }
        }
    }
}
