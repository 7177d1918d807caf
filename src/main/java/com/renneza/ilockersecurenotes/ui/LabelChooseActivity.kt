/*
 * Lets the user pick one of the stored labels, or create a new one, and returns that label's id to
 * the caller as the "labelId" extra with RESULT_OK. The theme comes from the saved app setting and
 * is applied before the layout is inflated. Labels arrive from the ViewModel's LiveData, are shown
 * newest-first, and any ids passed in "curLabels" are hidden. Creating a label inserts it through
 * the ViewModel on a background thread and then returns the new id. Callers build the launch
 * intent with newIntent.
 */
package com.renneza.ilockersecurenotes.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.LabelEntity
import com.renneza.ilockersecurenotes.ui.adapter.LabelChooseAdapter
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import com.renneza.ilockersecurenotes.viewmodel.LabelChooseViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class LabelChooseActivity : AppCompatActivity() {

    /**
     * Holds the insert subscriptions. It is cleared in onStop, so an insert that completes after
     * the activity stops sets no result and does not finish.
     */
    val disposables = CompositeDisposable()

    private lateinit var viewModel: LabelChooseViewModel

    private lateinit var labelChooseAdapter: LabelChooseAdapter

    /**
     * Ids the caller already has. It stays null when the extra is missing, which newIntent causes
     * for a null or empty list, and then no label is hidden.
     */
    private var curLabel: LongArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Used only in the follow-system branch, to choose between the dark and light styles.
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // 0 = light, 1 = dark, 2 = follow the device setting
        when (SharedPrefsHelper.getAppTheme(applicationContext)) {
            SharedPrefsHelper.APP_THEME_LIGHT -> setTheme(R.style.ActivityThemeLight)
            SharedPrefsHelper.APP_THEME_DARK -> setTheme(R.style.ActivityThemeDark)
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> {
                if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.ActivityThemeDark)
                } else {
                    setTheme(R.style.ActivityThemeLight)
                }
            }
        }

        // setTheme has to run before super.onCreate and setContentView, or the views inflate with
        // the manifest theme instead.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_label_choose)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)


        labelChooseAdapter = LabelChooseAdapter(
                supportFragmentManager,
                object : LabelChooseAdapter.ItemActionListener {

                    // An existing label goes back to the caller under the same "labelId" key that
                    // a newly created label uses.
                    override fun onItemClick(labelId: Long) {
                        val intent = Intent()
                        intent.putExtra("labelId", labelId)
                        setResult(RESULT_OK, intent)
                        finish()
                    }

                    override fun onAddItemClick(labelEntity: LabelEntity) {

                        // The insert runs on the IO scheduler and its id is observed on the main
                        // thread, so setResult and finish run on the UI thread.
                        val disposable =
                                viewModel.insertLabel(labelEntity)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(
                                                { labelId: Long ->

                                                    val intent = Intent()
                                                    intent.putExtra("labelId", labelId)
                                                    setResult(RESULT_OK, intent)
                                                    finish()

                                                },
                                                { error: Throwable? -> }
                                        )
                        disposables.add(disposable)
                    }
                }
        )

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = labelChooseAdapter


        if (intent.hasExtra("curLabels")) {
            curLabel = intent.getLongArrayExtra("curLabels")
        }
        // The adapter listener reads viewModel only when an item is clicked, which happens after
        // this assignment. subscribeUi must come after it because it observes viewModel.labels.
        viewModel = ViewModelProviders.of(this).get(LabelChooseViewModel::class.java)
        subscribeUi()
    }

    override fun onStop() {
        super.onStop()
        disposables.clear()
    }

    /**
     * Up closes the activity without calling setResult, so the caller gets RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    /**
     * Observed with this activity as lifecycle owner, and every emission replaces the adapter
     * data. Example: labels with ids [1, 2, 3] and curLabels [2] show as [3, 1].
     */
    private fun subscribeUi() {
        viewModel.labels.observe(this, Observer<List<LabelEntity>> { labels ->
            if (curLabel == null) {
                labelChooseAdapter.setData(labels.reversed())
            } else {
                curLabel?.let { ls ->
                    labelChooseAdapter.setData(labels.reversed().filter { !ls.contains(it.id) })
                }
            }
        })
    }

    companion object {
        /**
         * The "curLabels" extra is added only for a non-empty list, so a null list and an empty
         * list have the same effect.
         */
        fun newIntent(context: Context, listLabels: List<Long>?) : Intent {
            val intent = Intent(context, LabelChooseActivity::class.java)
            if (listLabels != null && listLabels.isNotEmpty()) {
                intent.putExtra("curLabels", listLabels.toLongArray())
            }
            return intent
        }
    }

}
