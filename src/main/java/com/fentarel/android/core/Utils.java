/*
 * Converts an Android location fix into an osmdroid GeoPoint.
 */
package com.fentarel.android.core;

import android.location.Location;

import org.osmdroid.util.GeoPoint;

public class Utils {
	public static GeoPoint convertLocation2GeoPoint(Location aLocation) {
		return new GeoPoint(aLocation);
	}
}
