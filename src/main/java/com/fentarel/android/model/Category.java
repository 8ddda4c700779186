/*
 * Per-category switch, on by default; Guide creates one per entry of the data's categories.
 */
package com.fentarel.android.model;

public class Category {
	public static boolean isAudioOnly;

	public boolean selected = true;
}
