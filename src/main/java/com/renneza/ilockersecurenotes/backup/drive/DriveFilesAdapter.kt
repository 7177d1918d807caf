package com.renneza.ilockersecurenotes.backup.drive

import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.api.services.drive.model.File
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.DateTimeUtils

import java.util.Date

/**
 * Lists the Drive backup files; a tapped file is handed to the callback.
 */
class DriveFilesAdapter(
    private val callback: Callback
) : RecyclerView.Adapter<DriveFilesAdapter.DriveFileViewHolder>() {

    private val files: ArrayList<File> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DriveFileViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_drive_file, parent, false)
        return DriveFileViewHolder(view)
    }

    override fun getItemCount(): Int {
        return files.size
    }

    override fun onBindViewHolder(holder: DriveFileViewHolder, position: Int) {
        holder.bind(files[position], callback)
    }

    /**
     * Replaces the shown files. The list of a Drive FileList may be null, which shows none.
     */
    fun setFiles(data: List<File>?) {
        files.apply {
            clear()
            data?.let { addAll(it) }
        }
        notifyDataSetChanged()
    }

    class DriveFileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = itemView.findViewById(R.id.tv_file_name)
        private val info: TextView = itemView.findViewById(R.id.tv_file_info)

        fun bind(file: File, callback: Callback) {
            name.text = file.name
            // Modified time and size are shown only when the listing returned them. getSize is
            // called by name because File is also a Map, whose size is the field count.
            info.text = listOfNotNull(
                file.modifiedTime?.let { DateTimeUtils.displayBeautifulTime(Date(it.value)) },
                file.getSize()?.let { Formatter.formatShortFileSize(itemView.context, it) }
            ).joinToString(" - ")

            itemView.setOnClickListener {
                callback.onFileClicked(file)
            }
        }
    }

    interface Callback {
        fun onFileClicked(file: File)
    }
}
