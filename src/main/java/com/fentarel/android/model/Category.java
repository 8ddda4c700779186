package com.fentarel.android.model;

public class Category {
	public static boolean isAudioOnly = false;

	public boolean selected = true;
}
