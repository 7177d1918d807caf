/*
 * Hosts the screen for writing a new note or editing an existing one by placing a
 * CreateNewNoteFragment in its frame, and picks that fragment's starting content from the
 * launching intent. Before inflating, it applies the user's light, dark or follow-system theme and
 * sets FLAG_SECURE on the window. On creation it starts in-app billing setup, which on success
 * queries the inventory and stores the pro status that isPro later reads. Credit card results are
 * forwarded to the fragment, other activity results go to the purchase helper, and all Rx
 * subscriptions share one CompositeDisposable that is disposed in onDestroy.
 */
package com.renneza.ilockersecurenotes.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.renneza.ilockersecurenotes.ActivityFragmentHelper
import com.renneza.ilockersecurenotes.InAppPurchaseHelper
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.CreditCardModel
import com.renneza.ilockersecurenotes.utils.CleanUtils
import com.renneza.ilockersecurenotes.utils.DeviceUtils
import com.renneza.ilockersecurenotes.utils.DialogManager
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import com.renneza.ilockersecurenotes.utils.StringUtils

import io.reactivex.disposables.CompositeDisposable

import timber.log.Timber

class CreateNewNoteActivity : AppCompatActivity() {

    private lateinit var inAppPurchaseHelper: InAppPurchaseHelper
    private lateinit var disposables: CompositeDisposable

    /**
     * Set in onCreate and later used by updateCreditCardList, so a card result must not arrive
     * before onCreate has run.
     */
    private lateinit var fragment: CreateNewNoteFragment

    override fun onTrimMemory(level: Int) {
        FirebaseCrashlytics.getInstance().log("CreateNewNoteActivity -> about to OOM")
        super.onTrimMemory(level)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Masking uiMode keeps only the night bits, so the comparison below ignores the other mode
        // flags in the same field.
        val currentNightMode = resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK

        // setTheme must run before super.onCreate and setContentView so the views inflate with
        // this style; if the stored value matches none of the three branches, the theme declared
        // for the activity stays in effect.
        when (SharedPrefsHelper.getAppTheme(applicationContext)) {
            SharedPrefsHelper.APP_THEME_LIGHT -> {
                // Light mode
                setTheme(R.style.CreateNewNoteActivityThemeLight)
            }
            SharedPrefsHelper.APP_THEME_DARK -> {
                // Dark mode
                setTheme(R.style.CreateNewNoteActivityThemeDark)
            }
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> {
                // Follow system
                if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                    // Night mode is active, we use dark theme
                    setTheme(R.style.CreateNewNoteActivityThemeDark)
                } else {
                    // Night mode is not active, we use light theme
                    setTheme(R.style.CreateNewNoteActivityThemeLight)
                }
            }
        }

        super.onCreate(savedInstanceState)

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays while note
        // content is on screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_create_new_note)

        disposables = CompositeDisposable()

        inAppPurchaseHelper = InAppPurchaseHelper(this@CreateNewNoteActivity)

        // Setup runs asynchronously, so isPro can be called before the purchase status has been
        // filled in.
        setUpInAppPurchase()

        // toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Shared text wins over a note id: an ACTION_SEND intent with EXTRA_TEXT opens a new note
        // prefilled with that text, and an ACTION_SEND without it opens an empty note.
        fragment = if (intent.action == Intent.ACTION_SEND) {
            if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                val selectedText = intent.getStringExtra(Intent.EXTRA_TEXT)

                CreateNewNoteFragment.newInstance(selectedText)
            } else {
                CreateNewNoteFragment.newInstance()
            }
        } else {
            if (intent.hasExtra(EXTRA_NOTE_ID)) {
                // The default of 0 is never used here because hasExtra was checked first; for
                // example, newIntent(context, 42) opens note 42.
                val noteId = intent.getLongExtra(EXTRA_NOTE_ID, 0)

                CreateNewNoteFragment.newInstance(noteId)
            } else {
                CreateNewNoteFragment.newInstance()
            }
        }

        ActivityFragmentHelper.addFragment(supportFragmentManager,
                R.id.frame_container,
                fragment,
                "CreateNewNoteFragment")
    }

    override fun onSupportNavigateUp(): Boolean {
        // Back navigation is triggered first, and the soft keyboard is hidden afterwards.
        onBackPressed()
        DeviceUtils.hideSoftKeyboard(this@CreateNewNoteActivity)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A credit card result that carries no data is not dropped here; it falls through to the
        // purchase helper together with the RC_PURCHASE_PRO result.
        if (requestCode == REQUEST_CODE_OPEN_CREDIT_CARD && data != null) {
            updateCreditCardList(data)
        } else {
            inAppPurchaseHelper.handleActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The helper and the subscriptions are disposed after super.onDestroy, and then the app's
        // internal cache is cleared.
        inAppPurchaseHelper.dispose()

        disposables.dispose()

        CleanUtils.cleanInternalCache(this@CreateNewNoteActivity)
    }

     fun isPro(): Boolean {
        // Reports PURCHASED only after checkProPurchaseStatus has succeeded; until then it
        // reflects whatever status the helper holds.
        return inAppPurchaseHelper.proPurchaseStatus == InAppPurchaseHelper.PurchaseStatus.PURCHASED
    }

    /**
     * The dialog's positive button starts the purchase flow, and the negative button only closes
     * it.
     */
    fun showUpgradeProDialog() {
        DialogManager.alertDialog(this@CreateNewNoteActivity,
                getString(R.string.pro_feature_only),
                getString(R.string.do_you_want_to_upgrade_to_pro),
                getString(R.string.upgrade),
                getString(R.string.not_now),
                onPositive = {
                    purchaseProVersion()
                }, onNegative = { })
    }

    override fun onUserInteraction() {
        (application as NoteApplication).onUserInteraction()
        super.onUserInteraction()
    }

    private fun setUpInAppPurchase() {
        val disposable = inAppPurchaseHelper.startSetup()
                .subscribe(
                        {
                            if (!it.isSuccess) {
                                Timber.tag("MainActivity")
                                        .e("Problem setting up In-app Billing: $it")
                            } else {
                                Timber.tag("MainActivity").i("Set up iab succeed!")
                                // The inventory is queried only after billing setup reports
                                // success; a failed setup leaves the purchase status unchanged.
                                checkProPurchaseStatus()
                            }
                        },
                        {
                            it.printStackTrace()
                        })
        disposables.add(disposable)
    }

    private fun checkProPurchaseStatus() {
        disposables.add(inAppPurchaseHelper.queryInventory()
                .subscribe({
                    // Only this product id counts as pro; when it is absent the status is set
                    // explicitly to NOT_PURCHASE, replacing any earlier value.
                    if (it.hasPurchase("com.renneza.ilockersecurenotes.app.free2pro")) {
                        inAppPurchaseHelper.proPurchaseStatus =
                                InAppPurchaseHelper.PurchaseStatus.PURCHASED
                    } else {
                        inAppPurchaseHelper.proPurchaseStatus =
                                InAppPurchaseHelper.PurchaseStatus.NOT_PURCHASE
                    }
                }, {
                    // A failed query leaves the previous status unchanged and only informs the
                    // user.
                    Snackbar.make(findViewById<RelativeLayout>(R.id.root_layout),
                            getString(R.string.query_purchased_failed),
                            Snackbar.LENGTH_SHORT).show()
                    Timber.tag(TAG).e(it)
                }))
    }

    private fun purchaseProVersion() {
        val disposable = inAppPurchaseHelper.purchaseItem(
                this@CreateNewNoteActivity,
                "com.renneza.ilockersecurenotes.app.free2pro",
                RC_PURCHASE_PRO)
                .subscribe({
                    // After a successful purchase, the inventory is queried again so that
                    // proPurchaseStatus is set from the store instead of being assumed.
                    checkProPurchaseStatus()
                    Snackbar.make(findViewById<RelativeLayout>(R.id.root_layout),
                            getString(R.string.purchase_pro_success),
                            Snackbar.LENGTH_SHORT).show()
                }, {
                    Snackbar.make(findViewById<RelativeLayout>(R.id.root_layout),
                            getString(R.string.purchased_failed),
                            Snackbar.LENGTH_SHORT).show()
                    it.printStackTrace()
                })
        disposables.add(disposable)
    }

    private fun updateCreditCardList(intent: Intent) {
        // Each field comes from an extra set by AddCreditCardActivity; if an extra is missing,
        // getStringExtra returns null for that field.
        val cardId = intent.getStringExtra(AddCreditCardActivity.EXTRA_CC_ID)
        val cardNumber = intent.getStringExtra(AddCreditCardActivity.EXTRA_CC_NUMBER)
        val cardHolder = intent.getStringExtra(AddCreditCardActivity.EXTRA_CC_NAME)
        val cardExpire = intent.getStringExtra(AddCreditCardActivity.EXTRA_CC_EXPIRE)
        val cardCvv = intent.getStringExtra(AddCreditCardActivity.EXTRA_CC_CVV)
        val creditCardBackground = intent.getStringExtra(AddCreditCardActivity.EXTRA_CC_BG_COLOR)

        // The timestamp is the time this result was handled in this activity, not a value carried
        // in the result intent.
        val timeStamp = StringUtils.currentDateAsString

        val creditCardModel = CreditCardModel(cardId, timeStamp,
                cardNumber, cardHolder, cardExpire, cardCvv, creditCardBackground)

        fragment.updateCreditCardList(creditCardModel)
    }

    companion object {
        private const val EXTRA_NOTE_ID = "note_id"

        /**
         * Public so that other screens can start the card editor with this code and have
         * onActivityResult route the result to updateCreditCardList.
         */
        const val REQUEST_CODE_OPEN_CREDIT_CARD = 789

        /**
         * Passed to purchaseItem; the resulting activity result reaches the purchase helper
         * through the else branch of onActivityResult.
         */
        private const val RC_PURCHASE_PRO = 10001

        private const val TAG = "CreateNewNoteActivity"

        fun newIntent(context: Context): Intent {
            val intent = Intent(context, CreateNewNoteActivity::class.java)
            // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps this screen out of the recent-apps list,
            // and both newIntent overloads add it.
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            return intent
        }

        fun newIntent(context: Context, noteId: Long): Intent {
            val intent = Intent(context, CreateNewNoteActivity::class.java)
            // onCreate opens the note whose id comes under EXTRA_NOTE_ID.
            intent.putExtra(EXTRA_NOTE_ID, noteId)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            return intent
        }
    }
}
