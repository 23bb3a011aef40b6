/*
 * Turns each navigation drawer entry into a list row. A row is inflated from drawer_list_item only
 * when the list has no old row to reuse, then filled with the item's icon resource and title text.
 * Each row's id is simply its position.
 */
package com.solnonia.hvat.main_activity_drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.solnonia.hvat.adapter.ArrayAdapterBase;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnonia.vtlib.R;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class NavDrawerAdapter extends ArrayAdapterBase<NavDrawerItem> {
    private final LayoutInflater inflater;

    public NavDrawerAdapter(Context context, List<NavDrawerItem> navDrawerItems) {
        // The -1 resource id never matters to getView below, because getView inflates
        // drawer_list_item itself.
        super(context, -1, navDrawerItems);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(navDrawerItems, "navDrawerItems");
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        // The list passes back an earlier row as convertView when it can, so inflation happens
        // only when none is offered.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.drawer_list_item, parent, false);
        }

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.drawer_icon);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.drawer_title);
        NavDrawerItem drawerItem = (NavDrawerItem) this.getItem(position);
        imgIcon.setImageResource(drawerItem.getIconRes());
        txtTitle.setText((CharSequence) drawerItem.getTitle());
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever items are inserted or removed before
        // it.
        return (long) position;
    }
}
