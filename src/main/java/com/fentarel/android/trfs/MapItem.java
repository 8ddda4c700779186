/*
 * Base of guide items: a named bounding box with a list of clip ids, plus playback state that the
 * player reads and sets. That state is the current clip index, a playing flag, the item's own
 * player and a played-this-session flag. boxContains tells whether a point lies in the item, and
 * interruptibleBy and compareTo decide which item wins when several apply.
 */
package com.fentarel.android.trfs;

import android.media.MediaPlayer;

import com.fentarel.android.model.Category;
import com.fentarel.android.model.Guide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public abstract class MapItem implements Comparable<MapItem> {
	public Guide guide;
	public boolean hasPlayedInSession;
	public String name;
	public BoundingBoxE6 box;

	private Category _category;
	private final List<String> _clipIds = new ArrayList<String>();
	private int _currentClipId;
	private boolean _isPlaying;
	private MediaPlayer _mediaPlayer;

	/** The data's box is north, east, south, west. */
	public void load(Guide aGuide, Category aCategory, JSONObject aJson) throws JSONException {
		guide = aGuide;
		_category = aCategory;
		name = aJson.getString("name");
		JSONArray aBox = aJson.getJSONArray("box");
		box = new BoundingBoxE6(aBox.getDouble(0), aBox.getDouble(1), aBox.getDouble(2), aBox.getDouble(3));
		// load appends, so a second call on one item duplicates its clips.
		JSONArray aClipIds = aJson.getJSONArray("clipIds");
		for (int i = 0; i < aClipIds.length(); i++)
			_clipIds.add(aClipIds.getString(i));
	}

	public boolean isAudio() {
		// An item with no clips is silent: it has no current clip, and any item may interrupt it.
		return !_clipIds.isEmpty();
	}

	public boolean isArea() {
		return this instanceof Area;
	}

	public boolean boxContains(GeoPoint aGeoPoint) {
		return box.contains(aGeoPoint);
	}

	public boolean interruptibleBy(MapItem aMapItem) {
		return !isAudio();
	}

	/** POIs before areas; the sort is stable, so otherwise guide order. */
	@Override
	public int compareTo(MapItem aMapItem) {
		return Boolean.compare(isArea(), aMapItem.isArea());
	}

	public void update() {
		hasPlayedInSession = true;
	}

	public Category getCategory() {
		return _category;
	}

	public List<String> getClipIds() {
		return _clipIds;
	}

	/**
	 * An index into getClipIds, not an id; resetGuideForPlay sets it back to 0.
	 */
	public int getCurrentClipId() {
		return _currentClipId;
	}

	public void setCurrentClipId(int aClipId) {
		_currentClipId = aClipId;
	}

	public String getCurrentClipIdString() {
		// For audio items the index must be in range: with clips "22" and "23" and index 1 the
		// result is "23".
		return isAudio() ? _clipIds.get(_currentClipId) : null;
	}

	public boolean isPlaying() {
		return _isPlaying;
	}

	public void setIsPlaying(boolean aBoolean) {
		_isPlaying = aBoolean;
	}

	public MediaPlayer getMediaPlayer() {
		return _mediaPlayer;
	}

	/**
	 * Each item keeps its own player so a paused item can resume; resetGuideForPlay sets this to
	 * null without releasing it.
	 */
	public void setMediaPlayer(MediaPlayer aMediaPlayer) {
		_mediaPlayer = aMediaPlayer;
	}
}
