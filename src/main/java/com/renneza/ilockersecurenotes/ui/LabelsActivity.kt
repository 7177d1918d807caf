/*
 * Shows the view model's labels in a RecyclerView, in reverse order, and turns the adapter's row
 * callbacks into insert, update and delete calls on LabelsViewModel. Each call runs on the io
 * scheduler and reports back on the main thread. Its disposable goes into one shared
 * CompositeDisposable, which onStop clears. The callbacks never redraw the list themselves. The
 * LiveData observer set up in subscribeUi redraws it whenever the stored labels change. The theme
 * is picked before super.onCreate so the layout is inflated with it.
 */
package com.renneza.ilockersecurenotes.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.LabelEntity
import com.renneza.ilockersecurenotes.ui.adapter.LabelAdapter
import com.renneza.ilockersecurenotes.utils.DeviceUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import com.renneza.ilockersecurenotes.viewmodel.LabelsViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class LabelsActivity : AppCompatActivity() {
    private lateinit var viewModel: LabelsViewModel

    private lateinit var labelAdapter: LabelAdapter

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set style depend on current theme
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // If getAppTheme returns a value other than these three constants, no setTheme call is
        // made and the activity keeps its default theme.
        when (SharedPrefsHelper.getAppTheme(this)) {
            SharedPrefsHelper.APP_THEME_LIGHT -> {
                setTheme(R.style.ActivityThemeLight)
            }
            SharedPrefsHelper.APP_THEME_DARK -> {
                setTheme(R.style.ActivityThemeDark)
            }
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> {
                // Only UI_MODE_NIGHT_YES gives the dark theme, so a NO or UNDEFINED night mode
                // falls through to light.
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        setTheme(R.style.ActivityThemeDark)
                    }
                    else -> {
                        setTheme(R.style.ActivityThemeLight)
                    }
                }
            }
        }

        // This must come after setTheme, because views created from here on take the theme that is
        // active at that point.
        super.onCreate(savedInstanceState)

        // Layout
        setContentView(R.layout.activity_labels)

        // Toolbar
        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.labels)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Adapter
        val listener = object : LabelAdapter.ItemActionListener {
            override fun onEmptyDoneClick(labelEntity: LabelEntity) {
                // isBlank is true for an empty name and for one made only of whitespace, so
                // neither is saved.
                if (labelEntity.name.isBlank()) {
                    Toast.makeText(this@LabelsActivity, getString(R.string.error_empty_cate_name), Toast.LENGTH_SHORT).show()
                } else {
                    DeviceUtils.hideSoftKeyboard(this@LabelsActivity)

                    // On success nothing is done here, because the insert changes the data behind
                    // viewModel.labels and the observer redraws the list.
                    val disposable = viewModel.insertLabel(labelEntity)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // no action required, the ui will be updated automatically
                        }, {
                            Toast.makeText(this@LabelsActivity, getString(R.string.save_label_failed), Toast.LENGTH_SHORT).show()
                        })
                    // Keeping the disposable lets onStop drop the result callbacks of any save
                    // still running.
                    disposables.add(disposable)
                }
            }

            override fun onDoneClick(labelEntity: LabelEntity) {
                if (labelEntity.name.isBlank()) {
                    Toast.makeText(this@LabelsActivity, getString(R.string.error_empty_cate_name), Toast.LENGTH_SHORT).show()
                } else {
                    // Unlike insert, a failed update shows no toast. Its only reaction is to
                    // rebind the rows from the adapter's current data.
                    val disposable = viewModel.updateLabel(labelEntity)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // no action required, the ui will be updated automatically
                        }, {
                            // revert the ui on update error
                            labelAdapter.notifyDataSetChanged()
                        })
                    disposables.add(disposable)
                }
            }

            // Deleting needs no name check, so any label can be removed whatever its text.
            override fun onDeleteClick(labelEntity: LabelEntity) {
                val disposable = viewModel.deleteLabel(labelEntity)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // no action required, the ui will be updated automatically
                    }, {
                        // revert the ui on delete error
                        labelAdapter.notifyDataSetChanged()
                    })
                disposables.add(disposable)
            }
        }
        labelAdapter = LabelAdapter(supportFragmentManager, listener)

        // Recycle view
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@LabelsActivity)
            adapter = labelAdapter
        }

        // View model
        viewModel = ViewModelProviders.of(this).get(LabelsViewModel::class.java)
        // This must follow the adapter assignment, since the observer calls labelAdapter.setData.
        subscribeUi()
    }

    override fun onStop() {
        super.onStop()
        // clear disposes every pending subscription but leaves the container usable, so clicks
        // after the activity starts again can still add to it.
        disposables.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Returns true for every item, so all menu selections count as handled even when they are
        // not the home button.
        if (item != null && item.itemId == android.R.id.home) finish()
        return true
    }

    private fun subscribeUi() {
        // Update the list when the data changes
        viewModel.labels.observe(this, Observer {
            // reversed returns a new list, so labels [A, B, C] are shown as C, B, A and the
            // LiveData value itself is left untouched.
            labelAdapter.setData(it.reversed())
        })
    }

    companion object {
        /**
         * Other screens call this to get an explicit intent that opens this activity.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, LabelsActivity::class.java)
        }
    }
}
