/*
 * Shows a searchable list of apps given as ResolveInfo entries. Row 0 is always a search field,
 * and each later row shows an app's label, its icon and a lock icon. Tapping the lock icon asks
 * the listener to add the package to the locked list or remove it. updateData fills the shown
 * list, an unfiltered backup copy and the set of locked package names. Typing refilters the shown
 * list from the backup by a case-insensitive label match. The adapter only reports lock changes;
 * the lock icons change only when the caller passes new data to updateData.
 */
package com.renneza.ilockersecurenotes.ui.adapter

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.ColorStateList
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.ui.listeners.VoidTextWatcher
import java.util.ArrayList
import java.util.Locale

class AppListAdapter(private val context: Context, private val mListener:AppListActionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callbacks fired by a row's lock icon, each with that row's package name.
     */
    interface AppListActionListener {
        fun onInsertAppToLockedList(appPackageName: String)
        fun onRemoveAppFromLockedList(appPackageName: String)
    }

    private val packageManager: PackageManager
    /**
     * Rows currently shown, possibly filtered. backupList keeps the full list from the last
     * updateData so a shorter search can widen the results again.
     */
    private val appList: MutableList<ResolveInfo> = ArrayList()
    private val lockedList: MutableList<String> = ArrayList()
    private val backupList: MutableList<ResolveInfo> = ArrayList()

    /**
     * Lowercased filter text; an empty string means no filter.
     */
    private var searchingKeyword: String = ""

    init {
        packageManager = context.packageManager
    }

    /**
     * Replaces all three lists without reapplying searchingKeyword, so the full app list shows
     * even if the search field still holds text.
     */
    fun updateData(newAppList: List<ResolveInfo>, newLockedList: List<String>) {
        appList.clear()
        appList.addAll(newAppList)

        backupList.clear()
        backupList.addAll(newAppList)

        lockedList.clear()
        lockedList.addAll(newLockedList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_SEARCH) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search, parent, false)
            SearchViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
            AppViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        // One extra row for the search header at position 0.
        return appList.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AppViewHolder) {
            // Shifted by one because position 0 is the search row; for example, position 3 shows
            // appList[2].
            val app = appList[position - 1]
            if (lockedList.contains(app.activityInfo.packageName)) {
                holder.iconLock.setImageResource(R.drawable.ic_locked)
                // Resolves a colour attribute from the current theme for the locked tint, falling
                // back to 0 if the attribute is missing.
                val typedArray = context.theme.obtainStyledAttributes(intArrayOf(R.attr.record_audio_progress_thumb))
                val value = typedArray.getColor(0, 0)
                typedArray.recycle()
                ImageViewCompat.setImageTintList(holder.iconLock, ColorStateList.valueOf(value))
                // The locked state decides which callback the icon fires: removal here, insertion
                // in the else branch.
                holder.iconLock.setOnClickListener {
                    mListener.onRemoveAppFromLockedList(app.activityInfo.packageName)
                }
            } else {
                holder.iconLock.setImageResource(R.drawable.ic_unlock)
                ImageViewCompat.setImageTintList(holder.iconLock, ColorStateList.valueOf(context.resources.getColor(R.color.app_locker_tab_normal)))
                holder.iconLock.setOnClickListener {
                    mListener.onInsertAppToLockedList(app.activityInfo.packageName)
                }
            }
            holder.appName.text = app.loadLabel(packageManager).toString()
            holder.appIcon.setImageDrawable(app.loadIcon(packageManager))
        } else if (holder is SearchViewHolder) {
            holder.searchEditText.addTextChangedListener(object : VoidTextWatcher() {
                override fun afterTextChanged(s: Editable?) {
                    // The raw text is compared with the stored lowercased keyword. For example,
                    // typing "Ma" stores "ma" and keeps apps whose label contains "ma", such as
                    // "Maps" or "Gmail".
                    if (s.toString() != searchingKeyword) {
                        searchingKeyword = s.toString().lowercase(Locale.getDefault())
                        searchApp()
                    }
                }
            })
        }
    }

    /**
     * Always rebuilds appList from backupList. An empty keyword restores every app; otherwise each
     * app's label is loaded again from the PackageManager, lowercased, and kept if it contains the
     * keyword.
     */
    private fun searchApp() {
        if (searchingKeyword.isEmpty()) {
            appList.clear()
            appList.addAll(backupList)
            notifyDataSetChanged()
        } else {
            appList.clear()
            appList.addAll(backupList.filter {item ->
                val name = item.loadLabel(packageManager).toString().lowercase(Locale.getDefault())
                name.contains(searchingKeyword)
            })
            notifyDataSetChanged()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the search row; every other position is an app row.
        return if (position == 0) TYPE_SEARCH else TYPE_NORMAL
    }

    inner class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val appName: TextView
        val appIcon: ImageView
        val iconLock: ImageView

        init {
            appName = itemView.findViewById(R.id.tv_app_name)
            appIcon = itemView.findViewById(R.id.app_icon_image_view)
            iconLock = itemView.findViewById(R.id.iv_lock)
        }
    }

    inner class SearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val searchEditText: EditText = itemView.findViewById(R.id.et_search)
        val searchButton: ImageView = itemView.findViewById(R.id.btn_search)
    }

    companion object {
        const val TYPE_SEARCH = 1
        const val TYPE_NORMAL = 2
    }
}
