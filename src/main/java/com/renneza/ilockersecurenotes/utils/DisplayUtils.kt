/*
 * Stateless helpers that UI code calls to move between screens and reach outside apps. Most
 * helpers start an in-app activity from the Intent that the target activity's newIntent factory
 * returns, and they pass mode flags, card fields or label ids along unchanged. The ForResult
 * variants return their result to the caller's onActivityResult under the given request code.
 * Other helpers send implicit intents for email, web links and sharing. Three parallel when-tables
 * turn a label colour index into a drawable or colour resource.
 */
package com.renneza.ilockersecurenotes.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.ArrayRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.backup.BackupActivity
import com.renneza.ilockersecurenotes.backup.drive.DrivePickerActivity
import com.renneza.ilockersecurenotes.ui.AddCreditCardActivity
import com.renneza.ilockersecurenotes.ui.AppLockerActivity
import com.renneza.ilockersecurenotes.ui.FingerprintActivity
import com.renneza.ilockersecurenotes.ui.LabelChooseActivity
import com.renneza.ilockersecurenotes.ui.LabelColorBottomSheetDialogFragment
import com.renneza.ilockersecurenotes.ui.LabelsActivity
import com.renneza.ilockersecurenotes.ui.MainActivity
import com.renneza.ilockersecurenotes.ui.OptionsActivity
import com.renneza.ilockersecurenotes.ui.PasscodeProtectionActivity
import com.renneza.ilockersecurenotes.ui.PasswordProtectionActivity
import com.renneza.ilockersecurenotes.ui.ProtectionActivity
import com.renneza.ilockersecurenotes.ui.SettingBottomSheetDialogFragment
import com.renneza.ilockersecurenotes.ui.SmartProtectionActivity
import com.renneza.ilockersecurenotes.ui.SupportActivity
import com.renneza.ilockersecurenotes.ui.TrashActivity
import com.renneza.ilockersecurenotes.ui.notification.IntruderSelfieAlertActivity

object DisplayUtils {

    /**
     * SRC_IN keeps the image's alpha shape and replaces every visible pixel with the given colour.
     * Color must be a resolved colour int, not a resource id.
     */
    public fun applyColorFilter(imageView: ImageView, color: Int) {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Reads a string resource, so the result follows whichever locale the context's resources
     * currently use.
     */
    public fun getCurrentLanguage(context: Context): String = context.getString(R.string.language_option)

    /**
     * Typed to MainActivity, so only that screen can open backup. openTrash is restricted the same
     * way.
     */
    public fun openBackup(activity: MainActivity) {
        val intent = Intent(activity, BackupActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * Opens the card screen with no card fields, which is the path for adding a new card.
     */
    public fun openAddCreditCardForResult(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(
            AddCreditCardActivity.newIntent(activity), requestCode
        )
    }

    /**
     * Passes an existing card's id, number, name, expiry, CVV and background colour as strings so
     * the card screen opens with them filled in. The result arrives under requestCode like the
     * empty variant.
     */
    public fun openAddCreditCardForResult(
        activity: Activity,
        requestCode: Int,
        ccID: String,
        ccNumber: String,
        ccName: String,
        ccExpire: String,
        ccCVV: String,
        ccBackgroundColor: String
    ) {
        activity.startActivityForResult(
            AddCreditCardActivity.newIntent(
                activity,
                ccID,
                ccNumber,
                ccName,
                ccExpire,
                ccCVV,
                ccBackgroundColor
            ), requestCode
        )
    }

    public fun openTrash(activity: MainActivity) {
        val intent = Intent(activity, TrashActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * The mode and pinLength values are forwarded as given. The flag defaults to false for calls
     * made outside fingerprint setup.
     */
    public fun openPasscodeProtectionActivity(
        activity: Activity,
        mode: Int,
        pinLength: Int,
        duringSetupFingerprint: Boolean = false
    ) {
        activity.startActivity(PasscodeProtectionActivity.newIntent(activity, mode, pinLength, duringSetupFingerprint))
    }

    public fun openPasswordProtectionActivity(activity: Activity, mode: Int, duringFingerprintSetup: Boolean = false) {
        activity.startActivity(PasswordProtectionActivity.newIntent(activity, mode, duringFingerprintSetup))
    }

    /**
     * Unlike the PIN and password helpers, updateFingerprint has no default, so every caller must
     * choose it.
     */
    public fun openFingerprintActivity(activity: Activity, mode: Int, updateFingerprint: Boolean) {
        activity.startActivity(FingerprintActivity.newIntent(activity, mode, updateFingerprint))
    }

    public fun openAppLocker(activity: Activity) {
        activity.startActivity(AppLockerActivity.newIntent(activity))
    }

    public fun openProtection(activity: Activity) {
        activity.startActivity(ProtectionActivity.newIntent(activity))
    }

    public fun openSmartProtection(activity: Activity) {
        activity.startActivity(SmartProtectionActivity.newIntent(activity))
    }

    public fun openOptions(activity: Activity) {
        activity.startActivity(OptionsActivity.newIntent(activity))
    }

    public fun openSupport(activity: Activity) {
        activity.startActivity(SupportActivity.newIntent(activity))
    }

    public fun openLabels(activity: Activity) {
        activity.startActivity(LabelsActivity.newIntent(activity));
    }

    /**
     * Started through the fragment so the chosen labels come back to the fragment's
     * onActivityResult and not the host activity's. A null listLabels is passed through unchanged.
     */
    public fun openLabelChooseForResult(
        fragment: Fragment,
        context: Context,
        rqCode: Int,
        listLabels: List<Long>?
    ) {
        fragment.startActivityForResult(LabelChooseActivity.newIntent(context, listLabels), rqCode)
    }

    /**
     * The listener is handed to the sheet's factory, so a colour pick is delivered to the caller
     * without any result code.
     */
    public fun openLabelColorBottomSheet(
        fm: FragmentManager,
        listener: LabelColorBottomSheetDialogFragment.BottomSheetItemClickListener
    ) {
        LabelColorBottomSheetDialogFragment.newInstance(listener).show(fm)
    }

    /**
     * Title and names are resource ids, and icons may be null.
     */
    public fun openSettingBottomSheet(
        fm: FragmentManager,
        @StringRes title: Int,
        @DrawableRes icons: Int?,
        @ArrayRes names: Int,
        listener: SettingBottomSheetDialogFragment.BottomSheetItemClickListener
    ) {
        SettingBottomSheetDialogFragment.newInstance(title, icons, names, listener).show(fm)
    }

    /**
     * Hands the path string to the intruder alert screen unchanged.
     */
    public fun openIntruderDetails(activity: Activity, path: String) {
        activity.startActivity(IntruderSelfieAlertActivity.newIntent(activity, path))
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to email apps. Device info is appended
     * below a separator so it stays apart from the user's text. The chooser itself always opens,
     * so the mail apps are looked up first (the manifest's queries make them visible).
     */
    public fun showSupport(activity: Activity) {
        val email =
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example"))
        email.putExtra(
            Intent.EXTRA_SUBJECT,
            activity.getString(R.string.subject_hint)
        )
        // Three leading newlines leave empty lines above the separator, so the cursor starts above
        // the device info.
        email.putExtra(
            Intent.EXTRA_TEXT,
            "\n\n\n=====\n" + DeviceUtils.getSystemInfo(activity)
        )
        try {
            if (email.resolveActivity(activity.packageManager) == null) throw ActivityNotFoundException()
            activity.startActivity(
                Intent.createChooser(
                    email,
                    activity.getString(R.string.contact_support) + "..."
                )
            )
        } catch (ex: ActivityNotFoundException) {
            // The toast tells the user that no mail app was found instead of the call failing
            // silently.
            ex.printStackTrace()
            Toast.makeText(
                activity,
                activity.getString(R.string.no_mail_clients_installed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The link comes from a string resource, so it can be changed per build or locale without
     * touching this code. The Facebook and Twitter helpers below follow the same pattern.
     */
    public fun showMoreApps(activity: Activity) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(activity.getString(R.string.more_apps_link))
        activity.startActivity(i)
    }

    public fun showSupportFacebook(activity: Activity) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(activity.getString(R.string.facebook_link))
        activity.startActivity(i)
    }

    public fun showSupportTwitter(activity: Activity) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(activity.getString(R.string.twitter_link))
        activity.startActivity(i)
    }

    /**
     * A plain-text ACTION_SEND wrapped in a chooser, so the user picks the target app each time.
     */
    public fun shareApp(activity: Activity) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, activity.resources.getString(R.string.share_app))
        sendIntent.type = "text/plain"
        activity.startActivity(Intent.createChooser(sendIntent, activity.resources.getString(R.string.share)))
    }

    public fun openDriveFilesPicker(activity: Activity) {
        activity.startActivity(DrivePickerActivity.newIntent(activity));
    }

    /**
     * Indices 2 to 7 map to their own drawable, and every other value falls back to colour 1. For
     * example, 4 gives bg_label_color_4, while 1, 0, 8 and -1 all give bg_label_color_1.
     */
    fun mapColorToCircleBackground(colorIndex: Int): Int {
        return when (colorIndex) {
            2 -> R.drawable.bg_label_color_2
            3 -> R.drawable.bg_label_color_3
            4 -> R.drawable.bg_label_color_4
            5 -> R.drawable.bg_label_color_5
            6 -> R.drawable.bg_label_color_6
            7 -> R.drawable.bg_label_color_7
            else -> R.drawable.bg_label_color_1
        }
    }

    /**
     * Uses the same index scheme as the circle backgrounds, so one stored index styles both a
     * label chip and a note category.
     */
    fun mapColorToRoundedBackground(colorIndex: Int): Int {
        return when (colorIndex) {
            2 -> R.drawable.bg_note_cate_color_2
            3 -> R.drawable.bg_note_cate_color_3
            4 -> R.drawable.bg_note_cate_color_4
            5 -> R.drawable.bg_note_cate_color_5
            6 -> R.drawable.bg_note_cate_color_6
            7 -> R.drawable.bg_note_cate_color_7
            else -> R.drawable.bg_note_cate_color_1
        }
    }

    /**
     * Returns a colour resource id and not a colour int. It must be resolved through the context
     * before it goes to applyColorFilter. Index 6 gives cateColor6, and any value outside 2 to 7
     * gives cateColor1.
     */
    fun mapColorToResource(colorIndex: Int): Int {
        return when (colorIndex) {
            2 -> R.color.cateColor2
            3 -> R.color.cateColor3
            4 -> R.color.cateColor4
            5 -> R.color.cateColor5
            6 -> R.color.cateColor6
            7 -> R.color.cateColor7
            else -> R.color.cateColor1
        }
    }
}
