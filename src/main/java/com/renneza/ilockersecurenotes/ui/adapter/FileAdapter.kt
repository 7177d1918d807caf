/*
 * Lists EncryptedFile entries and lets the caller filter them by display name. setData fills both
 * the shown list and a backup copy. search rebuilds the shown list from that backup, so a later
 * empty query brings every file back. Each row shows a Glide-loaded thumbnail when the file has a
 * thumbnail path; otherwise it shows the name and a generic icon. Clicks go to the
 * OnFileClickListener, and the name's text size is scaled by the stored font size setting on every
 * bind.
 */
package com.renneza.ilockersecurenotes.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ImageViewTarget
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.EncryptedFile
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import java.util.ArrayList
import java.util.Locale

class FileAdapter(private val onFileClickListener: OnFileClickListener) :
    RecyclerView.Adapter<FileAdapter.FileViewHolder>() {

    /**
     * mData is what the RecyclerView shows; backupData holds the full list from the last setData.
     */
    private val mData = ArrayList<EncryptedFile>()
    private val backupData = ArrayList<EncryptedFile>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_file, parent, false)
        return FileViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val file = mData[position]
        holder.bind(file, onFileClickListener)
        holder.setUpFontSize(holder.itemView.context)
    }

    /**
     * Both lists end up equal, so any search that was active before this call is dropped.
     */
    fun setData(data: ArrayList<EncryptedFile>) {
        mData.clear()
        mData.addAll(data)
        backupData.clear()
        backupData.addAll(mData)
        notifyDataSetChanged()
    }

    fun search(query: String) {
        // An empty query restores the full list instead of filtering.
        if (TextUtils.isEmpty(query)) {
            mData.clear()
            mData.addAll(backupData)
            notifyDataSetChanged()
            return
        }

        val matchedFiles: MutableList<EncryptedFile> = ArrayList()

        for (file in backupData) {
            // Case-insensitive substring match; for example, the query "PDF" matches "report.pdf".
            if (file.displayName.lowercase(Locale.getDefault())
                    .contains(query.lowercase(Locale.getDefault()))
            ) {
                matchedFiles.add(file)
            }
        }
        mData.clear()
        mData.addAll(matchedFiles)
        notifyDataSetChanged()
    }

    class FileViewHolder(view: View) : RecyclerView.ViewHolder(
        view
    ) {
        private val name: TextView
        private val icon: View
        private val thumb: ImageView

        init {
            name = itemView.findViewById(R.id.tvName)
            icon = itemView.findViewById(R.id.icon)
            thumb = itemView.findViewById(R.id.thumb)
        }

        fun bind(file: EncryptedFile, onFileClickListener: OnFileClickListener) {
            // A non-empty thumbPath selects thumbnail mode. Visibility is set in both branches
            // because a recycled holder may still carry the other mode's state.
            if (file.thumbPath.length > 0) {
                Glide.with(thumb).load(file.thumbPath)
                    .apply(RequestOptions.centerCropTransform())
                    .into(object : ImageViewTarget<Drawable?>(thumb) {
                        // Sets the loaded drawable directly on the thumbnail; a null resource
                        // clears it.
                        override fun setResource(resource: Drawable?) {
                            thumb.setImageDrawable(resource)
                        }
                    })
                name.visibility = View.GONE
                icon.visibility = View.GONE
                thumb.visibility = View.VISIBLE
            } else {
                name.text = file.displayName
                name.visibility = View.VISIBLE
                icon.visibility = View.VISIBLE
                thumb.visibility = View.GONE
            }
            // The listener is set again on every bind so it refers to the file now shown in this
            // row.
            itemView.setOnClickListener { onFileClickListener.onFileClick(file) }
        }

        fun setUpFontSize(context: Context) {
            // getDimension returns pixels, so the size is set in PX to avoid scaling it twice. For
            // example, 24 px with a factor of 1.5 gives 36 px.
            val scaleFactor = SharedPrefsHelper.getFontSizeSettings(context)
            name.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(R.dimen.font_size_small) * scaleFactor
            )
        }
    }

    interface OnFileClickListener {
        fun onFileClick(encryptedFile: EncryptedFile)
    }
}
