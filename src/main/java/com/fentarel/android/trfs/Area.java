/*
 * An area yields to any POI, and to anything when it has no clips.
 */
package com.fentarel.android.trfs;

public class Area extends MapItem {
	@Override
	public boolean interruptibleBy(MapItem aMapItem) {
		return aMapItem instanceof Poi || super.interruptibleBy(aMapItem);
	}
}
