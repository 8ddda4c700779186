/*
 * Fetches a clip into its cache file on a background thread. Then, on the main thread, it hides
 * the progress wheel and prepares the current player with that file; the prepared listener from
 * subscribe then starts it.
 */
package com.fentarel.android.core;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fentarel.android.model.Guide;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

public enum ResourceDownloader {
	INSTANCE;

	public void downloadFileOnThreadAndPlay(Context context, Guide aGuide, String saveName, String url) {
		// Taken at call time, so a player made by a later subscribe doesn't get this clip.
		MediaPlayer aPlayer = MediaPlayerManager.mediaPlayer;
		File aFile = new File(PlayerService.generateSavePath(url));
		Handler aHandler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			boolean isCached = aFile.exists() || download(url, aFile);
			aHandler.post(() -> {
				// The wheel is hidden whether or not the fetch worked; on failure the player gets
				// no source and never starts.
				context.sendBroadcast(new Intent("UPDATEPROGRESSWHEEL").putExtra("isactive", false));
				try {
					if (isCached) {
						aPlayer.setDataSource(aFile.getPath());
						aPlayer.prepareAsync();
					}
				} catch (IOException | IllegalStateException e) {
					Log.e("ResourceDownloader", "cannot play " + aFile, e);
				}
			});
		}).start();
	}

	private static boolean download(String url, File aFile) {
		aFile.getParentFile().mkdirs();
		try (InputStream anInput = new URL(url).openStream()) {
			// Without a replace option the copy fails on an existing file, so it runs only after
			// the caller found no cached file.
			Files.copy(anInput, aFile.toPath());
			return true;
		} catch (IOException e) {
			// A partly written file is removed so a later call doesn't take it as cached.
			aFile.delete();
			Log.w("ResourceDownloader", "cannot fetch " + url, e);
			return false;
		}
	}
}
