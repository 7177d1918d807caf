/*
 * Supplies a navigation drawer row with an icon, a title, an optional description and a switch,
 * set up through chained with-calls before binding. bindView copies the stored fields onto the
 * recycled holder's views and routes switch changes back into the checked field and on to the
 * registered listener. Clicking anywhere on the row toggles the switch, which then fires that same
 * path.
 */
package com.renneza.ilockersecurenotes.ui.view;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.AbstractDrawerItem;
import com.renneza.ilockersecurenotes.R;

import java.util.List;

public class CustomSwitchDrawerItem
        extends AbstractDrawerItem<CustomSwitchDrawerItem, CustomSwitchDrawerItem.CustomSwitchViewHolder> {
    private String title;
    /**
     * Resource id of the description text; the default 0 means no description.
     */
    private int description = 0;
    private int icon;
    private boolean checked;

    private OnCheckedChangeListener onCheckedChangeListener;

    @Override
    public CustomSwitchViewHolder getViewHolder(View v) {
        return new CustomSwitchViewHolder(v);
    }

    public void bindView(final CustomSwitchViewHolder viewHolder, List payloads) {
        super.bindView(viewHolder, payloads);

        // Keeps checked in step with the switch so a later rebind restores what the user chose;
        // the listener from withOnCheckedChangeListener must be set before the switch changes, as
        // it is called without a null check.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListenerEx = (buttonView, isChecked) -> {
            this.checked = isChecked;
            onCheckedChangeListener.onCheckedChanged(CustomSwitchDrawerItem.this, buttonView, isChecked);
        };

        // Returning false leaves the click unconsumed for the drawer's own handling.
        withOnDrawerItemClickListener((view, position, drawerItem) -> {
            viewHolder.switchCompat.toggle();
            return false;
        });

        // Restores the stored state each time the recycled holder is bound to this item; the
        // previous item's listener is detached first so the restore does not reach that item.
        viewHolder.switchCompat.setOnCheckedChangeListener(null);
        viewHolder.switchCompat.setChecked(checked);
        viewHolder.switchCompat.setOnCheckedChangeListener(onCheckedChangeListenerEx);
        viewHolder.title.setText(title);
        viewHolder.icon.setImageResource(icon);
        // A description of 0 means none was set, so the view is hidden with GONE and takes no
        // space in the row.
        if (description != 0) {
            viewHolder.description.setVisibility(View.VISIBLE);
            viewHolder.description.setText(description);
        } else
            viewHolder.description.setVisibility(View.GONE);
    }

    public CustomSwitchDrawerItem withName(String name) {
        this.title = name;
        return this;
    }

    public CustomSwitchDrawerItem withDescription(int description) {
        this.description = description;
        return this;
    }

    public CustomSwitchDrawerItem withIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public CustomSwitchDrawerItem withChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public CustomSwitchDrawerItem withOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
        return this;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.custom_switch_drawer_item;
    }

    /**
     * Looks up the row's child views once, by id, in the inflated custom_switch_drawer_item
     * layout.
     */
    static class CustomSwitchViewHolder extends RecyclerView.ViewHolder {
        SwitchCompat switchCompat;
        AppCompatTextView title, description;
        AppCompatImageView icon;

        CustomSwitchViewHolder(View view) {
            super(view);
            switchCompat = view.findViewById(R.id.material_drawer_switch);
            title = view.findViewById(R.id.material_drawer_name);
            description = view.findViewById(R.id.material_drawer_description);
            icon = view.findViewById(R.id.material_drawer_icon);
        }
    }
}
