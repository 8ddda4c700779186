/*
 * Requests music audio focus, then creates a new MediaPlayer whose callbacks go to the given
 * playable. The player is kept in the static field that ResourceDownloader reads, so subscribe
 * must run before a fetch.
 */
package com.fentarel.android.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/** Players are not released here: a paused item holds its own to resume it. */
public class MediaPlayerManager {
	public static MediaPlayer mediaPlayer;

	public static MediaPlayer subscribe(MediaPlayerPlayable aPlayable, Context context) {
		AudioManager anAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		anAudioManager.requestAudioFocus(focusChange -> {
			// Focus losses have negative codes and gains positive ones, so only losses reach the
			// playable.
			if (focusChange < 0)
				aPlayable.onFocusLoss(focusChange);
		}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(aPlayer -> {
			// Playback starts before the playable is told, so onPreparedMedia sees a playing
			// player.
			aPlayer.start();
			aPlayable.onPreparedMedia(aPlayer);
		});
		mediaPlayer.setOnCompletionListener(aPlayable);
		mediaPlayer.setOnErrorListener(aPlayable);
		return mediaPlayer;
	}
}
