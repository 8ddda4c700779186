/*
 * Turns map items into one-line text rows and marks the item that is playing.
 */
package com.fentarel.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fentarel.android.trfs.MapItem;
import com.fentarel.guide.newzealand.R;

import java.util.List;

public class MapItemsAdapter extends ArrayAdapter<MapItem> {
	public MapItemsAdapter(Context context, List<MapItem> mapItems) {
		super(context, android.R.layout.simple_list_item_1, mapItems);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The simple_list_item_1 row is a TextView, so the cast holds; the text is set again on
		// every call, so a row shows the item's playing state as of its last draw.
		TextView aView = (TextView) super.getView(position, convertView, parent);
		MapItem aMapItem = getItem(position);
		aView.setText(aMapItem.isPlaying() ? getContext().getString(R.string.playing, aMapItem.name) : aMapItem.name);
		return aView;
	}
}
