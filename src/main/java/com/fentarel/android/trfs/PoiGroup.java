package com.fentarel.android.trfs;

/**
 * Activity flag shared by every POI with the same group index in the guide data.
 */
public class PoiGroup {
	public boolean isActive;
}
