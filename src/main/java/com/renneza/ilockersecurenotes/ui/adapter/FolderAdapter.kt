/*
 * Shows encrypted folders in a RecyclerView and filters them by name. setData fills both the
 * visible list and a separate backup list. search always rebuilds the visible list from that
 * backup, so a narrower query never loses folders, and an empty query brings them all back. Each
 * bind sets the name and a plural item count and wires clicks to the two listener interfaces. It
 * then scales the text by the font-size setting stored in shared preferences.
 */
package com.renneza.ilockersecurenotes.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.EncryptedFolder
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

import java.util.Locale

class FolderAdapter(
    private val onFolderClickListener: OnFolderClickListener,
    private val onFolderLongClickListener: OnFolderLongClickListener
) : RecyclerView.Adapter<FolderAdapter.FolderViewHolder>() {

    /**
     * The list RecyclerView reads through getItemCount and onBindViewHolder; search overwrites it
     * with filtered results.
     */
    private var mData: ArrayList<EncryptedFolder> = arrayListOf()
    /**
     * The full list from the last setData call; search only reads it, so filtering never changes
     * it.
     */
    private var backupData: ArrayList<EncryptedFolder> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_folder, parent, false)
        return FolderViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        holder.bind(mData[position], onFolderClickListener, onFolderLongClickListener)
        // The font size is read again on every bind, so a recycled holder picks up the current
        // setting.
        holder.setUpFontSize(holder.itemView.context)
    }

    fun setData(data: ArrayList<EncryptedFolder>) {
        mData.apply {
            clear()
            addAll(data)
        }
        // Copied after mData is filled, giving two separate lists with the same folders; clearing
        // mData in search leaves this intact. A setData call made during an active search shows
        // the full list again, whatever the query.
        backupData.apply {
            clear()
            addAll(mData)
        }
        notifyDataSetChanged()
    }

    fun search(query: String) {
        if (TextUtils.isEmpty(query)) {
            mData.apply {
                clear()
                addAll(backupData)
            }
            notifyDataSetChanged()
            return
        }
        val searchData = arrayListOf<EncryptedFolder>()
        for (folder in backupData) {
            // Case-insensitive substring match, with both sides lowercased in the default locale;
            // for example, query "WOR" keeps a folder named "Work notes".
            if (folder.name!!.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) {
                searchData.add(folder)
            }
        }
        mData.apply {
            clear()
            addAll(searchData)
        }
        notifyDataSetChanged()
    }

    class FolderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = itemView.findViewById(R.id.tvName)
        private val itemCount: TextView = itemView.findViewById(R.id.tvItemCount)

        fun bind(
            folder: EncryptedFolder,
            onFolderClickListener: OnFolderClickListener,
            onFolderLongClickListener: OnFolderLongClickListener
        ) {
            name.text = folder.name
            // The count converted to Int picks the plural form, and the original value fills the
            // format argument; for example, a count of 1 selects the "one" quantity.
            itemCount.text = itemView.context.resources.getQuantityString(
                R.plurals.folder_item, folder.itemCount.toInt(), folder.itemCount
            )

            itemView.setOnClickListener {
                onFolderClickListener.onFolderClick(folder.id)
            }

            itemView.setOnLongClickListener {
                onFolderLongClickListener.onFolderLongClick(folder)
                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                true
            }
        }

        /**
         * Text size in pixels is the stored multiplier times the dimension; for example, 1.5 × a
         * 40px dimension gives 60px.
         */
        fun setUpFontSize(context: Context) {
            val appearance = SharedPrefsHelper.getFontSizeSettings(context)
            name.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                appearance * context.resources.getDimension(R.dimen.font_size_normal)
            )
            itemCount.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                appearance * context.resources.getDimension(R.dimen.font_size_tiny)
            )
        }
    }

    interface OnFolderClickListener {
        fun onFolderClick(id: Long)
    }

    interface OnFolderLongClickListener {
        fun onFolderLongClick(encryptedFolder: EncryptedFolder)
    }
}
