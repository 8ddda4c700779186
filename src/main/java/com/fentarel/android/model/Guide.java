/*
 * Loads a guide from a raw JSON resource: its trip id, one Category per categories entry, one
 * PoiGroup per poiGroupsActive flag, and the map items in data order. Items refer to categories
 * and groups by index, so items with the same index share one object. resetGuideForPlay clears
 * every item's playback state.
 */
package com.fentarel.android.model;

import android.content.Context;

import com.fentarel.android.trfs.Area;
import com.fentarel.android.trfs.MapItem;
import com.fentarel.android.trfs.Poi;
import com.fentarel.android.trfs.PoiGroup;
import com.fentarel.guide.newzealand.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Guide {
	public long serverTripId;
	public List<MapItem> mapItems = new ArrayList<MapItem>();

	private final String _serverUrl;

	public Guide(Context context, int resourceId) {
		_serverUrl = context.getString(R.string.guide_server_url);
		try (InputStream anInput = context.getResources().openRawResource(resourceId)) {
			JSONObject aJson = new JSONObject(new String(anInput.readAllBytes(), "UTF-8"));
			serverTripId = aJson.getLong("serverTripId");
			List<Category> aCategories = new ArrayList<Category>();
			// Only the array's length is used, and every Category starts with default values.
			for (int i = 0; i < aJson.getJSONArray("categories").length(); i++)
				aCategories.add(new Category());
			List<PoiGroup> aGroups = new ArrayList<PoiGroup>();
			JSONArray aGroupsActive = aJson.getJSONArray("poiGroupsActive");
			for (int i = 0; i < aGroupsActive.length(); i++) {
				aGroups.add(new PoiGroup());
				aGroups.get(i).isActive = aGroupsActive.getBoolean(i);
			}
			JSONArray anItems = aJson.getJSONArray("mapItems");
			for (int i = 0; i < anItems.length(); i++) {
				JSONObject anItem = anItems.getJSONObject(i);
				// An item with a poiGroup key becomes a Poi; any other item becomes an Area.
				MapItem aMapItem = anItem.has("poiGroup") ? new Poi() : new Area();
				if (aMapItem instanceof Poi)
					((Poi) aMapItem).poiGroup = aGroups.get(anItem.getInt("poiGroup"));
				// A category or group index past the end of its list throws
				// IndexOutOfBoundsException, which isn't wrapped.
				aMapItem.load(this, aCategories.get(anItem.getInt("category")), anItem);
				mapItems.add(aMapItem);
			}
		} catch (IOException | JSONException e) {
			// Read and parse errors surface unchecked, so a bad resource fails construction.
			throw new IllegalStateException(e);
		}
	}

	public String getUrl(String clipId) {
		// Plain concatenation: with serverTripId 7 and clip "23" the result is the server URL
		// followed by "7/23", so any separator before the trip id must be in the resource string.
		return _serverUrl + serverTripId + "/" + clipId;
	}

	public void resetGuideForPlay() {
		for (MapItem aMapItem : mapItems) {
			aMapItem.hasPlayedInSession = false;
			aMapItem.setCurrentClipId(0);
			aMapItem.setIsPlaying(false);
			aMapItem.setMediaPlayer(null);
		}
	}
}
