/*
 * Defines a settings row for a MaterialDrawer list that shows a title and an optional icon, and
 * passes row taps to a listener. The with* builder methods only store values in fields. bindView
 * copies them into the ViewHolder's views each time the row is bound, so a value changed after
 * binding appears only on the next bind. The title text size is recomputed on every bind from the
 * saved font-size setting.
 */
package com.renneza.ilockersecurenotes.ui.view

import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.materialdrawer.model.AbstractDrawerItem
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

class CustomSettingDrawerItem : AbstractDrawerItem<CustomSettingDrawerItem, CustomSettingDrawerItem.ViewHolder>() {

    private var title: String = ""
    private var icon: Int = 0
    private var onItemClickListener: View.OnClickListener? = null

    companion object {
        /**
         * getType returns this value so the drawer's adapter can tell this row's view type apart
         * from other drawer items.
         */
        const val CUSTOM_DRAWER_ITEM_TYPE = 25
    }


    override fun getLayoutRes(): Int = R.layout.item_setting_drawer
    override fun getType(): Int = CUSTOM_DRAWER_ITEM_TYPE
    override fun getViewHolder(v: View): ViewHolder = ViewHolder(v)

    override fun bindView(holder: ViewHolder, payloads: MutableList<Any>) {
        super.bindView(holder, payloads)

        holder.title.text = this.title


        // An icon of 0 means none was set, and the image view is then GONE so it takes no space in
        // the row.
        if (icon != 0) {
            holder.icon.setImageResource(icon)
            holder.icon.visibility = View.VISIBLE
        } else {
            holder.icon.visibility = View.GONE
        }

        // A fresh click listener is attached on every bind, and taps do nothing while no listener
        // has been set.
        holder.itemView.setOnClickListener {
            onItemClickListener?.onClick(it)
        }
        holder.setFontSize()
    }

    fun withName(title: String): CustomSettingDrawerItem {
        this.title = title
        return this
    }

    fun withIcon(icon: Int): CustomSettingDrawerItem {
        this.icon = icon
        return this
    }

    fun withItemClickListener(onItemClickListener: View.OnClickListener): CustomSettingDrawerItem {
        this.onItemClickListener = onItemClickListener
        return this
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: AppCompatTextView = view.findViewById(R.id.title)
        val icon: AppCompatImageView = view.findViewById(R.id.img)

        fun setFontSize() {
            val fontSize = SharedPrefsHelper.getFontSizeSettings(itemView.context)
            // The size is the large font dimension in pixels times the saved factor, so a 20px
            // dimension with a factor of 1.5 gives 30px. COMPLEX_UNIT_PX keeps the
            // already-converted pixel value from being scaled a second time.
            title.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                itemView.context.resources.getDimension(R.dimen.font_size_large) * fontSize
            )
        }
    }

}
