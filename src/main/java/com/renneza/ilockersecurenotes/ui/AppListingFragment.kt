/*
 * Lists the device's apps in a RecyclerView and lets the adapter lock or unlock each app through
 * AppListViewModel. In onResume the fragment observes the locked-app LiveData; each change maps
 * the locked entities to package names, loads all apps on an io thread and hands both lists to the
 * adapter, optionally keeping only locked apps. Lock and unlock calls from the adapter go back
 * through the view model, and every Rx subscription is held in a CompositeDisposable that is
 * created in onStart and disposed in onStop. DividerDecoration draws a padded line under normal
 * rows.
 */
package com.renneza.ilockersecurenotes.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.AppLockEntity
import com.renneza.ilockersecurenotes.ui.adapter.AppListAdapter
import com.renneza.ilockersecurenotes.viewmodel.AppListViewModel

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.app_listing_fragment.view.*

import timber.log.Timber

/**
 * A simple [Fragment] subclass.
 * Use the [AppListingFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AppListingFragment : Fragment() {

    companion object {
        private const val EXTRA_SHOW_LOCKED_APP_ONLY = "show_locked_app_only"

        /**
         * @param isShowLockedAppOnly will only show locked apps, if true
         *
         * @return A new instance of fragment AppListingFragment.
         */
        fun newInstance(isShowLockedAppOnly: Boolean): AppListingFragment {
            // Passing the flag through the arguments Bundle, not a constructor, lets it survive
            // when the system recreates the fragment; onViewCreated reads it back.
            val appListingFragment = AppListingFragment()
            val args = Bundle()
            args.putBoolean(EXTRA_SHOW_LOCKED_APP_ONLY, isShowLockedAppOnly)
            appListingFragment.arguments = args

            return appListingFragment
        }
    }

    private var viewManager: RecyclerView.LayoutManager? = null
    /**
     * Stays null if no context was available in onViewCreated, and every later use goes through ?.
     * so data updates are then dropped.
     */
    private var viewAdapter: AppListAdapter? = null

    private var isShowLockedAppOnly = false

    private lateinit var viewModel: AppListViewModel
    /**
     * Replaced in every onStart because a disposed CompositeDisposable immediately disposes
     * anything added to it later.
     */
    private lateinit var compositeDisposables: CompositeDisposable
    // One list for the fragment's life, so each resume can replace the observer of the one before.
    private val appLockList by lazy { viewModel.getAppLockListAsync() }

    /**
     * Lazy, so the object is built when onViewCreated first hands it to the adapter; it reads
     * compositeDisposables at call time and so always adds to the current set.
     */
    private val mAppListActionListener by lazy {

        object : AppListAdapter.AppListActionListener {
            override fun onInsertAppToLockedList(appPackageName: String) {

                val disposable = viewModel.insertAppLock(appPackageName)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({

                        }, {
                            Toast.makeText(context, getString(R.string.failed_to_remove), Toast.LENGTH_SHORT)
                                    .show()
                        })

                // Held so that onStop cancels the operation if it is still running.
                compositeDisposables.add(disposable)
            }

            override fun onRemoveAppFromLockedList(appPackageName: String) {
                val disposable = viewModel.removeAppLockEntity(appPackageName)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({

                        }, {
                            Toast.makeText(context, getString(R.string.failed_to_add), Toast.LENGTH_SHORT)
                                    .show()
                        })

                compositeDisposables.add(disposable)
            }
        }
    }

    /**
     * creates the view
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.app_listing_fragment, container, false)
    }

    /**
     * do things with views after creation
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The flag is only overwritten when the key is present, so a fragment made without
        // newInstance shows all apps.
        arguments?.run {
            if (containsKey(EXTRA_SHOW_LOCKED_APP_ONLY)) {
                isShowLockedAppOnly = getBoolean(EXTRA_SHOW_LOCKED_APP_ONLY)
            }
        }

        //retrieves view model
        if (activity != null) {
            // viewModel is lateinit and is set only here; appLockList and the listener reach it
            // later, so this must run first.
            viewModel =
                ViewModelProviders.of(this).get(AppListViewModel::class.java)
        }

        //creates the view adapter
        context?.run { viewAdapter = AppListAdapter(this, mAppListActionListener) }

        //creates the view manager
        viewManager = LinearLayoutManager(context)

        view.app_list.also {
            it.setHasFixedSize(true)
            it.layoutManager = viewManager
            it.adapter = viewAdapter
        }

        // Adds a new decoration on each onViewCreated; view is the same object as requireView()
        // here.
        requireView().app_list.addItemDecoration(DividerDecoration())

    }

    /**
     * updates the app list
     */
    override fun onResume() {
        super.onResume()

        //observes the list of locked apps
        appLockList.removeObservers(this)
        // LiveData delivers its latest value to a newly added observer once the fragment is
        // started, so each resume triggers a fresh load of all apps.
        appLockList.observe(this, object : Observer<MutableList<AppLockEntity>> {
            override fun onChanged(t: MutableList<AppLockEntity>?) {
                // A null list is ignored, leaving the adapter showing its previous data.
                t ?: return

                val appPackageNameList = t.map { appLockEntity ->
                    appLockEntity.appPackageName
                }

                // Every change starts a new load without cancelling one still running, so a late
                // result can arrive after a newer one.
                val disposable = viewModel.listAllApps()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe({ list ->
                        if (isShowLockedAppOnly) {
                            // With locked packages [a, b] and installed apps [a, c], the adapter
                            // gets [a] as rows but still the full [a, b] as locked names.
                            viewAdapter?.also {
                                it.updateData(list
                                    .filter { resolveInfo ->
                                        appPackageNameList.contains(resolveInfo.activityInfo.packageName)
                                    }, appPackageNameList)
                            }
                        } else {
                            viewAdapter?.also {
                                it.updateData(list, appPackageNameList)
                            }
                        }
                    }, {
                        // Load failures are only logged; the list keeps its old content.
                        Timber.e(it)
                    })
                // onStart runs before onResume, so the set exists by the time a value arrives.
                compositeDisposables.add(disposable)

            }

        })

    }

    override fun onStart() {
        super.onStart()

        // Created here rather than once, as the previous set was disposed in onStop.
        compositeDisposables = CompositeDisposable()
    }

    override fun onStop() {
        super.onStop()

        compositeDisposables.dispose()
    }

    inner class DividerDecoration : RecyclerView.ItemDecoration() {

        /**
         * Converted from dp to pixels and truncated by toInt; at density 2.0 this is 10 px, and
         * the 1.5 dp stroke below is 3 px.
         */
        private val mItemPadding: Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            5f,
            context?.resources?.displayMetrics
        ).toInt()

        private val mLineStroke: Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1.5f,
            context?.resources?.displayMetrics
        ).toInt()

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // view type 1 gets no bottom line
            if (itemViewType(parent, view) == AppListAdapter.TYPE_SEARCH) {
                outRect.set(0, 0, 0, 0)
                return
            }

            // Reserves stroke-high space below each other row, including when itemViewType returns
            // null, so the line drawn in onDraw shows in this gap.
            outRect.set(0, 0, 0, mLineStroke)
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {

            // onDraw paints beneath the item views, so only the parts of each rectangle outside
            // the child stay visible.
            for (i in 0 until parent.childCount) {
                val childView = parent.getChildAt(i)
                val viewType = itemViewType(parent, childView)
                val paint = Paint()

                paint.style = Paint.Style.FILL

                // only items of view type 2 get a divider drawn
                if (viewType != AppListAdapter.TYPE_NORMAL) {
                    continue
                }

                // The divider colour is read from the theme for each normal child on every draw,
                // and the TypedArray is recycled straight after.
                val typedArray = context?.theme?.obtainStyledAttributes(intArrayOf(R.attr.dialog_divider))
                paint.color = typedArray?.getColor(0, 0) as Int
                typedArray!!.recycle()

                // Spans from the child's top to mLineStroke past its bottom, inset by mItemPadding
                // on both sides; for a child at left 0, right 400, bottom 100 with 10 px padding
                // and a 3 px stroke, that is x 10 to 390, ending at y 103.
                c.drawRect(
                    childView.left.toFloat() + mItemPadding.toFloat(),
                    childView.top.toFloat(),
                    childView.right.toFloat() - mItemPadding.toFloat(),
                    childView.bottom.toFloat() + mLineStroke.toFloat(),
                    paint
                )

            }

        }

        /**
         * returns the adapter's view type of the given child view, or null without an adapter
         */
        private fun itemViewType(parent: RecyclerView, view: View): Int? {
            // The adapter position, not the child index, is used because the two differ once rows
            // scroll off screen.
            val position = parent.getChildAdapterPosition(view)

            // A null result never equals either constant, so such rows get an offset in
            // getItemOffsets but no line in onDraw.
            return parent.adapter?.run {
                this.getItemViewType(position)
            }
        }

    }
}
