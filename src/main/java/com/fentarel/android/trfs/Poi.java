package com.fentarel.android.trfs;

/**
 * A map item linked to its POI group by Guide, plus a bubble flag.
 */
public class Poi extends MapItem {
	public boolean isBubble;
	public PoiGroup poiGroup;
}
