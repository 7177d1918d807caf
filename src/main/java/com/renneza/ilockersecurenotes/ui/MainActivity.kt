/*
 * The main screen of a secure notes app. onCreate picks and applies the theme before
 * super.onCreate, blocks screenshots, starts billing setup, and builds the toolbar, the navigation
 * drawer and a tabbed pager of a note list and a files list. Back, search and sort requests reach
 * those two fragments through the pager adapter's getters, which may return null. onResume applies
 * theme and font changes made elsewhere, refreshes the pro label and checks for intruder photos.
 * Billing, the pro check and the file listing run as Rx subscriptions kept in one
 * CompositeDisposable that onDestroy disposes. The billing helper must exist before the drawer is
 * built, because building it calls isPro.
 */
package com.renneza.ilockersecurenotes.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.util.KeyboardUtil
import com.renneza.ilockersecurenotes.InAppPurchaseHelper
import com.renneza.ilockersecurenotes.NoteApplication
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.androidhiddencamera.HiddenCameraUtils
import com.renneza.ilockersecurenotes.ui.adapter.MainActivityPagerAdapter
import com.renneza.ilockersecurenotes.ui.view.CustomDrawerItem
import com.renneza.ilockersecurenotes.ui.view.CustomSettingDrawerItem
import com.renneza.ilockersecurenotes.utils.DialogManager
import com.renneza.ilockersecurenotes.utils.DisplayUtils
import com.renneza.ilockersecurenotes.utils.FileUtils
import com.renneza.ilockersecurenotes.utils.PermissionUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions
import timber.log.Timber
import java.io.File

/**
 * This annotation makes the permissions dispatcher generate
 * enableIntruderSelfieWithPermissionCheck and the two-argument onRequestPermissionsResult used
 * below, both wired to the CAMERA-annotated methods.
 */
@RuntimePermissions
class MainActivity : AppCompatActivity() {

    private lateinit var viewPagerAdapter: MainActivityPagerAdapter
    /**
     * Read lazily, once per instance. onResume compares it with the stored preference and
     * recreates the activity when they differ, so the new instance reads the new value.
     */
    private val currentTheme: Int by lazy { SharedPrefsHelper.getAppTheme(this) }
    /**
     * Null until initNavDrawer builds it, so every caller uses safe calls.
     */
    private var drawer: Drawer? = null

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var disposables: CompositeDisposable
    private lateinit var inAppPurchaseHelper: InAppPurchaseHelper
    private lateinit var settingDrawerItem: CustomSettingDrawerItem
    private lateinit var proDrawerItem: CustomDrawerItem
    private lateinit var labelsDrawerItem: CustomDrawerItem
    private lateinit var protectionDrawerItem: CustomDrawerItem
    private lateinit var backupDrawerItem: CustomDrawerItem
    private lateinit var trashDrawerItem: CustomDrawerItem
    private lateinit var optionDrawerItem: CustomDrawerItem
    private lateinit var supportDrawerItem: CustomDrawerItem

    /**
     * The font size seen at the last check. onResume compares it with the stored setting to decide
     * whether the drawer items must redraw.
     */
    private var currentFontSize = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps only the night bits of uiMode. The follow-system branch is the only place this
        // value is read.
        val nightMode =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // 0 = light, 1 = dark, 2 = follow system
        when (currentTheme) {
            // setTheme must run before super.onCreate and setContentView so that every view
            // inflates with the chosen style. A theme value that matches no branch keeps the
            // manifest theme.
            SharedPrefsHelper.APP_THEME_LIGHT -> setTheme(R.style.MainActivityThemeLight)
            SharedPrefsHelper.APP_THEME_DARK -> setTheme(R.style.MainActivityThemeDark)
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> {
                // For example, follow-system with the device in night mode gives the dark style,
                // and night mode off or undefined gives the light one.
                if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.MainActivityThemeDark)
                } else {
                    setTheme(R.style.MainActivityThemeLight)
                }
            }
        }
        super.onCreate(savedInstanceState)

        // FLAG_SECURE keeps the window's content out of screenshots, screen recordings and the
        // recents thumbnail.
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        setContentView(R.layout.activity_main)
        disposables = CompositeDisposable()
        // The helper is created before setupLeftNav because building the drawer calls isPro. Setup
        // is asynchronous, so that first call sees whatever status the helper holds until the
        // inventory query finishes.
        inAppPurchaseHelper = InAppPurchaseHelper(this)
        setUpInAppPurchase()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""

        setupLeftNav(savedInstanceState)

        // The adapter is created after the drawer. Back, search and sort all reach the fragments
        // through this adapter.
        viewPagerAdapter = MainActivityPagerAdapter(supportFragmentManager)
        val viewPager: ViewPager = findViewById(R.id.view_pager)
        viewPager.adapter = viewPagerAdapter

        val tabLayout: TabLayout = findViewById(R.id.tab_layout)
        // The tabs mirror the pages. onBackPressed treats tab 0 as the note list and any other tab
        // as the files list.
        tabLayout.setupWithViewPager(viewPager)

        // This can prompt for the camera permission on every launch while the feature is enabled
        // and a permission is still missing.
        checkAndRequestPermissionsForIntruderSelfie()

        // Sets the baseline that onResume compares against.
        currentFontSize = SharedPrefsHelper.getFontSizeSettings(this)
    }

    private fun setupLeftNav(savedInstanceState: Bundle?) {
        initNavDrawer(savedInstanceState)
    }

    /**
     * Each item's click listener runs its action and then closes the drawer. Names are fixed when
     * the items are built, except the pro item, which onResume renames.
     */
    private fun initNavDrawer(savedInstanceState: Bundle?) {
        settingDrawerItem = CustomSettingDrawerItem()
            .withName(getString(R.string.settings))
            .withIcon(R.drawable.ic_drawer_setting)
            .withItemClickListener({
                drawer?.closeDrawer()
            })
        proDrawerItem = CustomDrawerItem()
            .withName(
                getString(
                    if (isPro()) {
                        R.string.pro_badge
                    } else {
                        R.string.upgrade_to_pro
                    }
                )
            )
            .withIcon(R.drawable.ic_drawer_pro)
            .withItemClickListener({
                // A pro user only gets a snackbar. Anyone else is offered the purchase dialog.
                if (isPro()) {
                    Snackbar.make(
                        findViewById(R.id.root_layout),
                        getString(R.string.already_pro),
                        Snackbar.LENGTH_SHORT
                    ).show()
                } else {
                    showPurchaseProDialog()
                }
                drawer?.closeDrawer()
            })
        labelsDrawerItem = CustomDrawerItem()
            .withName(getString(R.string.labels))
            .withIcon(R.drawable.ic_drawer_labels)
            .withItemClickListener({
                DisplayUtils.openLabels(this)
                drawer?.closeDrawer()
            })

        protectionDrawerItem = CustomDrawerItem()
            .withName(getString(R.string.protection))
            .withIcon(R.drawable.ic_drawer_protection)
            .withItemClickListener({
                DisplayUtils.openProtection(this)
                drawer?.closeDrawer()
            })
        backupDrawerItem = CustomDrawerItem()
            .withName(getString(R.string.backup))
            .withIcon(R.drawable.ic_drawer_backup)
            .withItemClickListener({
                DisplayUtils.openBackup(this)
                drawer?.closeDrawer()
            })
        trashDrawerItem = CustomDrawerItem()
            .withName(getString(R.string.trash))
            .withIcon(R.drawable.ic_drawer_trash)
            .withItemClickListener({
                DisplayUtils.openTrash(this)
                drawer?.closeDrawer()
            })
        optionDrawerItem = CustomDrawerItem()
            .withName(getString(R.string.options))
            .withIcon(R.drawable.ic_drawer_options)
            .withItemClickListener({
                DisplayUtils.openOptions(this)
                drawer?.closeDrawer()
            })
        supportDrawerItem = CustomDrawerItem()
            .withName(getString(R.string.support))
            .withIcon(R.drawable.ic_drawer_support)
            .withItemClickListener({
                DisplayUtils.openSupport(this)
                drawer?.closeDrawer()
            })

        // Items appear in the order they are added, with dividers between the groups. Selected
        // item -1 means no entry is highlighted. withSavedInstance restores the drawer's state
        // after a configuration change.
        drawer = DrawerBuilder(this)
            .withActivity(this)
            .withTranslucentStatusBar(false)
            .withToolbar(findViewById(R.id.toolbar))
            .withActionBarDrawerToggleAnimated(true)
            .withSelectedItem(-1)
            .addDrawerItems(
                settingDrawerItem,
                DividerDrawerItem(),
                proDrawerItem,
                labelsDrawerItem,
                protectionDrawerItem,
                backupDrawerItem,
                trashDrawerItem,
                DividerDrawerItem(),
                optionDrawerItem,
                supportDrawerItem
            )
            .withOnDrawerListener(object : Drawer.OnDrawerListener {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

                }

                override fun onDrawerClosed(drawerView: View) {

                }

                override fun onDrawerOpened(drawerView: View) {
                    // Hides any open soft keyboard, such as one from the search field, when the
                    // drawer opens.
                    KeyboardUtil.hideKeyboard(this@MainActivity)
                }
            })
            .withSavedInstance(savedInstanceState)
            .build()
        // Turns off the overscroll glow in the drawer list.
        drawer?.recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * Wrapping the base context lets ViewPump intercept view inflation for this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Back is handled in this order: an open drawer closes first. Otherwise the current tab's
     * fragment gets the event. The default back runs only if that fragment is null, detached or
     * returns false. For example, on tab 1, a files fragment whose handleBackPressed returns true
     * keeps the activity open.
     */
    override fun onBackPressed() {
        if (drawer != null && drawer!!.isDrawerOpen) {
            drawer?.closeDrawer()
            return
        }

        val tabLayout: TabLayout = findViewById(R.id.tab_layout)
        if (tabLayout.selectedTabPosition == 0) {
            val noteListFragment = viewPagerAdapter.getNoteListFragment()
            if (noteListFragment == null
                || noteListFragment.isDetached
                || !noteListFragment.onBack()
            ) {
                super.onBackPressed()
            }
        } else {
            val filesListFragment = viewPagerAdapter.getFilesListFragment()
            if (filesListFragment == null
                || filesListFragment.isDetached
                || !filesListFragment.handleBackPressed()
            ) {
                super.onBackPressed()
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // The pager stays hidden while paused, so the lists are off screen until onResume makes
        // them visible again.
        findViewById<ViewPager>(R.id.view_pager).visibility = View.GONE
        drawer?.closeDrawer()
    }

    override fun onResume() {
        super.onResume()
        // A theme changed in settings recreates the activity. The rest of this method still runs
        // on the current instance.
        if (currentTheme != SharedPrefsHelper.getAppTheme(this)) {
            recreate()
        }
        // The font setting is read again and stored, and the drawer adapter is notified so its
        // items redraw at the new size.
        if (currentFontSize != SharedPrefsHelper.getFontSizeSettings(this)) {
            currentFontSize = SharedPrefsHelper.getFontSizeSettings(this)
            drawer?.recyclerView?.adapter?.notifyDataSetChanged()
        }

        findViewById<ViewPager>(R.id.view_pager).visibility = View.VISIBLE

        // The drawer is built once, in onCreate. Every resume refreshes the pro item label after a
        // purchase status change.
        proDrawerItem.withName(getString(if (isPro()) R.string.pro_badge else R.string.upgrade_to_pro))
        // This refresh runs on every resume, so the pro label always matches the latest status.
        drawer?.recyclerView?.adapter?.notifyDataSetChanged()
        // The intruder photo directory is checked on every resume, not only at launch.
        checkAndShowIntruderSelfieAlert()
    }

    override fun onActivityResult(
        requestCode: Int, resultCode: Int,
        intent: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Every result is forwarded to the billing helper, whatever its request code.
        // purchaseProVersion starts its flow with RC_PURCHASE_PRO.
        inAppPurchaseHelper.handleActivityResult(requestCode, resultCode, intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The inflated menu holds the search item and the four sort items.
        menuInflater.inflate(R.menu.action_sorting_menu, menu)
        val searchItem = menu?.findItem(R.id.action_search)
        // The cast throws if the search item is missing or has no SearchView as its action view.
        val searchView = searchItem?.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Every change in the text filters both fragments with the same string. Returning
                // false leaves the default handling in place.
                if (newText == null) return false
                viewPagerAdapter.getNoteListFragment()?.search(newText)
                viewPagerAdapter.getFilesListFragment()?.search(newText)
                return false
            }

            // Submitting adds nothing, because filtering already happened as the text changed.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The sort items stand in the order of the SORT_BY_* constants, so an item's index is its type.
        val sortType = listOf(R.id.action_sort_date_asc, R.id.action_sort_date_dsc, R.id.action_sort_title_asc, R.id.action_sort_title_dsc).indexOf(item.itemId)
        // For example, the title-ascending item has index 2, so 2 is stored. Any id not in the
        // list, such as the drawer toggle, has index -1 and goes to the default handling.
        if (sortType < 0) return super.onOptionsItemSelected(item)
        // The choice is saved in preferences, then both fragments are told to update their sort.
        SharedPrefsHelper.setSortingType(this, sortType)
        viewPagerAdapter.getNoteListFragment()?.updateSortType()
        viewPagerAdapter.getFilesListFragment()?.updateSortType()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here cancels pending billing, inventory and file-listing subscriptions, so
        // their callbacks do not run against a destroyed activity.
        inAppPurchaseHelper.dispose()
        disposables.dispose()
    }

    override fun onUserInteraction() {
        (application as NoteApplication).onUserInteraction()
        super.onUserInteraction()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Hands the result to the dispatcher, which runs enableIntruderSelfie or the denial.
        onRequestPermissionsResult(requestCode, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * camera, overlay permissions
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    fun enableIntruderSelfie() {
        // This runs only after the camera permission is granted through the dispatcher. It turns
        // the feature on, then, if overlay drawing is not allowed, offers to open that system
        // setting. Cancelling leaves the feature on, and the next launch checks again.
        SharedPrefsHelper.setEnableIntruderSelfie(this, true)
        //Check if permission to draw over other apps is granted.
        if (!HiddenCameraUtils.canOverDrawOtherApps(this)) {
            DialogManager.alertDialog(
                this,
                getString(R.string.intruder_selfie),
                getString(R.string.permission_overlay_rationale),
                null,
                null,
                {
                    HiddenCameraUtils.openDrawOverPermissionSetting(this)
                },
                {}
            )
        }
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    fun showRationaleForIntruderSelfie(request: PermissionRequest) {
        // Proceed asks for the permission again. Cancel leads the dispatcher to
        // showDeniedForIntruderSelfie.
        DialogManager.alertDialog(
            this, getString(R.string.intruder_selfie),
            getString(R.string.permission_camera_rationale),
            null,
            null,
            {
                request.proceed()
            },
            {
                request.cancel()
            }
        )
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    fun showDeniedForIntruderSelfie() {
        // A short notice only. The enabled flag is left as it was.
        Snackbar.make(
            findViewById(R.id.root_layout),
            R.string.cannot_use_intruder_selfie_when_missing_permission,
            Snackbar.LENGTH_SHORT
        ).show()
    }

    private fun checkAndRequestPermissionsForIntruderSelfie() {
        // This acts only when the feature is on and either the camera permission or overlay
        // drawing is missing.
        if (SharedPrefsHelper.isEnableIntruderSelfie(this)
            && !intruderSelfiePermissionGranted()
        ) {
            val intruderSelfiePermissionsRequestCount =
                SharedPrefsHelper.getIntruderSelfiePermissionsRequestCount(
                    this
                )

            // Counts 0 through 5 each allow one request, six in all. The count is then 6, so the
            // next launch with permissions still missing shows the deactivation notice, turns the
            // feature off and resets the count to 0.
            if (intruderSelfiePermissionsRequestCount <= 5) {
                // The request is asynchronous, so the count is raised before the user has
                // answered.
                enableIntruderSelfieWithPermissionCheck()

                SharedPrefsHelper.setIntruderSelfiePermissionsRequestCount(
                    this,
                    intruderSelfiePermissionsRequestCount + 1
                )
            } else {
                DialogManager.alertDialog(
                    this,
                    getString(R.string.deactivate_intruder_selfie),
                    getString(R.string.deactivate_intruder_selfie_message),
                    getString(R.string.ok),
                    "",
                    {},
                    {}
                )

                SharedPrefsHelper.setEnableIntruderSelfie(this, false)
                SharedPrefsHelper.setIntruderSelfiePermissionsRequestCount(this, 0)
            }
        }
    }

    /**
     * Both the camera permission and the ability to draw over other apps must hold.
     */
    private fun intruderSelfiePermissionGranted(): Boolean {
        return PermissionUtils.isGranted(this, Manifest.permission.CAMERA)
                && HiddenCameraUtils.canOverDrawOtherApps(this)
    }

    /**
     * pro
     */
    private fun isPro(): Boolean {
        // The status is set by checkProPurchaseStatus. Until that query finishes, this reflects
        // whatever the helper already holds.
        return inAppPurchaseHelper.getProPurchaseStatus() == InAppPurchaseHelper.PurchaseStatus.PURCHASED
    }

    private fun showPurchaseProDialog() {
        DialogManager.alertDialog(
            this,
            getString(R.string.pro_purchase),
            getString(R.string.do_you_want_to_upgrade_to_pro),
            getString(R.string.upgrade),
            getString(R.string.not_now), {
                purchaseProVersion()
            }, {

            }
        )
    }

    private fun setUpInAppPurchase() {
        // A successful setup goes on to the inventory query. A failed result is only logged and
        // leaves the pro status unchanged, and stream errors are only printed.
        val disposable = inAppPurchaseHelper.startSetup().subscribe({
            if (!it.isSuccess) {
                timber.log.Timber.tag("MainActivity").e(
                    "Problem setting up In-app Billing: " + it
                )
            } else {
                Timber.tag("MainActivity").i("Set up iab succeed!")
                checkProPurchaseStatus()
            }
        }, {
            it.printStackTrace()
        })
        disposables.add(disposable)
    }

    /**
     * Each call adds a new subscription to disposables. It is called after billing setup and after
     * each successful purchase.
     */
    private fun checkProPurchaseStatus() {
        disposables.add(
            inAppPurchaseHelper.queryInventory()
                .subscribe({
                    // Owning SKU_PRO is the sole test for pro. The drawer label picks up the
                    // change on the next onResume.
                    if (it.hasPurchase(SKU_PRO)) {
                        inAppPurchaseHelper.setProPurchaseStatus(InAppPurchaseHelper.PurchaseStatus.PURCHASED)
                    } else {
                        inAppPurchaseHelper.setProPurchaseStatus(InAppPurchaseHelper.PurchaseStatus.NOT_PURCHASE)
                    }
                }, {
                    // A failed query shows a notice and leaves the previous status in place.
                    Snackbar.make(
                        findViewById(R.id.root_layout),
                        getString(R.string.query_purchased_failed),
                        Snackbar.LENGTH_SHORT
                    ).show()
                    it.printStackTrace()
                })
        )
    }

    private fun purchaseProVersion() {
        // On success the inventory is queried again instead of setting the status directly. The
        // success snackbar shows at once, while that query may still be pending.
        val disposable = inAppPurchaseHelper.purchaseItem(this, SKU_PRO, RC_PURCHASE_PRO)
            .subscribe({
                checkProPurchaseStatus()
                Snackbar.make(
                    findViewById(R.id.root_layout),
                    getString(R.string.purchase_pro_success),
                    Snackbar.LENGTH_SHORT
                ).show()
            }, {
                Snackbar.make(
                    findViewById(R.id.root_layout),
                    getString(R.string.purchased_failed),
                    Snackbar.LENGTH_SHORT
                ).show()
                it.printStackTrace()
            })
        disposables.add(disposable)
    }

    /**
     * intruder selfie
     */
    private fun checkAndShowIntruderSelfieAlert() {
        // Photos are read from the IntruderSelfiePics directory under the app's private files
        // directory.
        val file = File(
            this@MainActivity.filesDir, "IntruderSelfiePics"
        )
        // The listing runs on the io scheduler, and the result comes back on the main thread,
        // where the dialog can be shown.
        val disposable = Observable.fromCallable {
            // Named by capture time, so the latest sorts first.
            return@fromCallable FileUtils.listFilesInDir(file.absolutePath).sortedByDescending { it?.name }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                disposables.addAll(it)
            }
            .subscribe({
                // An empty or missing listing shows nothing. Otherwise the latest photo is passed
                // on, and this repeats on every resume while the directory holds files.
                if (it.isNotEmpty()) {
                    // A null first entry shows nothing.
                    it[0]?.let {
                        showIntruderSelfieDialog(it.absolutePath)
                    }
                }
            }, {
                // Errors are only logged under TAG.
                Timber.tag(TAG).e(it)
            })
        disposables.add(disposable)
    }

    private fun showIntruderSelfieDialog(latestFilePath: String) {
        DialogManager.alertDialog(this,
            getString(R.string.intruder_attempt_detected),
            getString(R.string.intruder_check_for_details_message),
            getString(R.string.ok),
            getString(R.string.not_now),
            {
                // OK opens the details screen for this path. Not now does nothing, so the dialog
                // comes back on the next resume while the file remains.
                DisplayUtils.openIntruderDetails(this, latestFilePath)
            },
            {}
        )
    }


    companion object {
        /**
         * The request code purchaseProVersion uses to start the purchase flow.
         */
        private const val RC_PURCHASE_PRO = 10001

        /**
         * The product id whose ownership marks the user as pro.
         */
        private const val SKU_PRO = "com.renneza.ilockersecurenotes.app.free2pro"

        const val TAG = "MainActivity"

        fun newIntent(context: Context): Intent {
            val intent = Intent(context, MainActivity::class.java)
            // EXCLUDE_FROM_RECENTS keeps the task out of the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            return intent
        }
    }
}
