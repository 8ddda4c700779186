/*
 * Receives integer commands from the player; GuidesMapActivity treats 1 as a progress tick.
 */
package com.fentarel.android.core;

public interface ICommandListener {
	void onCommand(int command);
}
