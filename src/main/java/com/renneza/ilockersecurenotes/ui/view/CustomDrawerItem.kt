/*
 * Builds a MaterialDrawer entry whose title, optional icon and click handler are set through
 * chained `with*` calls and applied in `bindView` to a holder inflated from `item_custom_drawer`.
 * An icon value of 0 means no icon and hides the image. Each bind rescales the title by the saved
 * font size factor.
 */
package com.renneza.ilockersecurenotes.ui.view

import android.util.TypedValue
import android.view.View

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.materialdrawer.model.AbstractDrawerItem
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

class CustomDrawerItem : AbstractDrawerItem<CustomDrawerItem, CustomDrawerItem.ViewHolder>() {

    private var title: String = ""
    private var icon: Int = 0
    private var onItemClickListener: View.OnClickListener? = null

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun bindView(holder: ViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        holder.title.text = title
        // 0 serves as "no icon". GONE also removes the space the image would take up.
        if (icon != 0) {
            holder.icon.setImageResource(icon)
            holder.icon.visibility = View.VISIBLE
        } else {
            holder.icon.visibility = View.GONE
        }
        // The listener is set again on every bind because holders are recycled; with no listener
        // set, a click does nothing.
        holder.itemView.setOnClickListener { v: View ->
            onItemClickListener?.onClick(v)
        }
        holder.setFontSize()
    }

    override fun getType(): Int {
        // The adapter uses this id to separate this item's view type from other drawer items, so
        // it must not collide with theirs.
        return CUSTOM_DRAWER_ITEM_TYPE
    }

    fun withName(title: String): CustomDrawerItem {
        this.title = title
        return this
    }

    fun withIcon(@DrawableRes icon: Int): CustomDrawerItem {
        this.icon = icon
        return this
    }

    fun withItemClickListener(onItemClickListener: View.OnClickListener): CustomDrawerItem {
        this.onItemClickListener = onItemClickListener
        return this
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_custom_drawer
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: AppCompatTextView = view.findViewById(R.id.title)
        val icon: AppCompatImageView = view.findViewById(R.id.img)

        fun setFontSize() {
            val context = itemView.context
            val factor = SharedPrefsHelper.getFontSizeSettings(context)
            // `getDimension` already returns pixels, hence the PX unit. For example, 14 px times a
            // factor of 1.5 gives 21 px, with no further scaling by density.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.font_size_small) * factor)
        }

    }

    companion object {

        const val CUSTOM_DRAWER_ITEM_TYPE = 26
    }
}
