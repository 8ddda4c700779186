/*
 * Everything a playing item hears: player completion and error, plus focus loss and preparation
 * from MediaPlayerManager.
 */
package com.fentarel.android.core;

import android.media.MediaPlayer;

public interface MediaPlayerPlayable extends MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	void onFocusLoss(int focusChange);

	void onPreparedMedia(MediaPlayer mp);
}
