/*
 * Lists every map item of the current guide and plays the tapped one through the map screen's
 * player service, so it needs a live GuidesMapActivity and a non-null current guide.
 */
package com.fentarel.android;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.fentarel.android.adapters.MapItemsAdapter;
import com.fentarel.android.core.PlayerService;

public class PoisListActivity extends ListActivity {
	/**
	 * Static so the open list can be read from outside; cleared on destroy.
	 */
	public static MapItemsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new MapItemsAdapter(this, PlayerService._currentGuide.mapItems);
		setListAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		adapter = null;
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView aListView, View aView, int position, long id) {
		GuidesMapActivity.mapActivity._playerService.playClipFromList(adapter.getItem(position));
	}
}
