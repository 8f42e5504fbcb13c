package com.lanmelin.controllers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanmelin.model.ActivityType;
import com.lanmelin.view.BaseArrayAdapter;
import com.lanmelin.view.CircleIconView;

import org.jetbrains.annotations.NotNull;

/**
 * Offers activity types to a selector view as circle icons, the owner's selected item drawn
 * selected.
 */
public abstract class ActivityAdapter extends BaseArrayAdapter<ActivityType> {
	private final Context context;
	/** The view this adapter feeds; its selected position decides which icon is selected. */
	private final AdapterView<?> owner;

	protected ActivityAdapter(@NotNull Context context, @NotNull AdapterView<?> owner, @NotNull ActivityType[] values) {
		super(values);
		this.context = context;
		this.owner = owner;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CircleIconView icon;
		if (convertView == null) {
			icon = new CircleIconView(context, getItem(position));
		} else {
			icon = (CircleIconView) convertView;
			icon.setActivityType(getItem(position));
		}
		icon.setSelected(position == owner.getSelectedItemPosition());
		return icon;
	}
}
