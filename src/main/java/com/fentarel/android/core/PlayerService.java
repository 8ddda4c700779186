/*
 * Plays a guide's audio map items, chosen either by the user (playClipFromList, nextTrack,
 * previousTrack) or by location updates matched against each item's box. locationPointChanged asks
 * whoPlaysNext for the winning item, then stops, pauses or resumes players, and playClip hands
 * downloading and playback to ResourceDownloader. When an area item is interrupted it is paused
 * rather than stopped, and its MediaPlayer is stored on the item so a later location update can
 * resume it. State is pushed to the listener as numeric commands: 0 after state changes, 1 every
 * 300 ms while busy, and 2 on stop or completion. onCompletion re-runs location selection, so the
 * next item can start without a new fix.
 */
package com.fentarel.android.core;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.fentarel.android.GuidesMapActivity;
import com.fentarel.android.PoisListActivity;
import com.fentarel.android.adapters.MapItemsAdapter;
import com.fentarel.android.model.Category;
import com.fentarel.android.model.Guide;
import com.fentarel.android.trfs.Area;
import com.fentarel.android.trfs.MapItem;
import com.fentarel.android.trfs.Poi;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class PlayerService implements MediaPlayerPlayable, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public	ICommandListener 	_commandListener;
	private int 				_viewState = View.GONE;
	private MapItem 			_currentMapItem;
	private long 				_currentGuideId = -1;
	/**
	 * Static, so it is shared across instances and read by the static generateSavePath.
	 */
	public static Guide _currentGuide;

	private Boolean 				isPaused = false;
	/**
	 * Set when an audio item becomes current and cleared by stop, onCompletion and an abandoned
	 * location switch; isPlaying reports it and the seekbar loop runs only while it is true.
	 */
	private Boolean 				_playerBusy = false;
	/**
	 * Set by nextTrack and previousTrack and cleared 5 s after playClip starts a clip, so skip
	 * presses in between are ignored.
	 */
	private Boolean 				_playerViewBusyChanging = false;
	/**
	 * Set when a location update begins switching items; playClip, resume or the end of the switch
	 * block clear it.
	 */
	private Boolean 				_locationBusyChanging = false;
	public static final String CACHE_DIR = "tourismradio/cache/";

	public MediaPlayer 				mediaPlayer;
	/**
	 * The player saved by pause, which resume puts back into mediaPlayer.
	 */
	private MediaPlayer 			oldMediaPlayer;

	private Context 				_context;

	public PlayerService(Context context) {
		_context = context;
		_viewState = View.VISIBLE;
	}
	
	public Boolean isPlaying() {
        return _playerBusy;
    }
	
	public void setIsPlaying(Boolean aBoolean) {
		 _playerBusy = aBoolean;
	}
	
	/**
	 * Marks the item as played, so whoPlaysNext skips it for the rest of the session, and detaches
	 * the completion listener so onCompletion will not run for this player.
	 */
	public void stop() {
		if (_currentMapItem != null)
			_currentMapItem.hasPlayedInSession = true;
		
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer
					.stop();
		}

		if (_currentMapItem != null) {
			_currentMapItem.setIsPlaying(false);
			_currentMapItem = null;
		}
		
		_playerBusy = false;
		isPaused = false;
		if (_commandListener != null) {
			_commandListener.onCommand(2);
		}
	}
	
	@Override
	public void onFocusLoss(int focusChange) {
	}
	
	@Override
	public void onPreparedMedia(MediaPlayer mp) {
		updateSeekbar();
	}
	
	/**
	 * Clearing the guide and location makes whoPlaysNext unreachable until startPlayGuide and a
	 * new fix arrive.
	 */
	public synchronized  void reset() {
		this.stop();
		
		if (_currentMapItem != null)
			_currentMapItem.hasPlayedInSession = false;
		
		if (_currentGuide != null)
			_currentGuide.resetGuideForPlay();
		_currentGuide = null;
		_currentMapItem = null;
		_currentGeoLocation = null;
	}

	public synchronized void startPlayGuide(Guide aGuide) {
        _currentGuide = aGuide;
	}

	/**
	 * If the current item is an area and the pick is not, the area is paused with its player kept;
	 * every other case stops playback first, and fromList is always true, so an item already
	 * played this session still plays again.
	 */
	public void playClipFromList(MapItem newMapItem) {
		Boolean killPlayer = false;
		
		if (!newMapItem.getClass().getName().equals(Area.class.getName())) {
			if (_currentMapItem != null && _currentMapItem.getClass().getName().equals(Area.class.getName())) {
				// keep the area clip paused so it can be resumed later
				this.pause();
				killPlayer = false;
			} else {
				if (_currentMapItem != null)
					_currentMapItem.setIsPlaying(false);
				this.stop();
				killPlayer = true;
			}
		} else {
			if (_currentMapItem != null)
				_currentMapItem.setIsPlaying(false);
			this.stop();
			killPlayer = true;
		}
		
		_currentMapItem = newMapItem;
		if (_currentMapItem.isAudio()) {
			_playerBusy = true;
		}
		_currentMapItem.setIsPlaying(true);

		playClip(newMapItem, true, killPlayer);
	}

	/**
	 * Only items not yet played this session, or items picked from the list, go through the start
	 * path; a null fromList counts as false.
	 */
	private void playClip(MapItem aMapItem, Boolean fromList, Boolean killPlayer) {
		try {
			isPaused = false;

			if (fromList == null) {
				fromList = false;
			}
			if (aMapItem.hasPlayedInSession == false || fromList) {

				if (_commandListener != null)
					_commandListener.onCommand(0);
				
				_currentGuide.getUrl(aMapItem.getCurrentClipIdString());
				
				mediaPlayer = MediaPlayerManager.subscribe(this, _context);

				String saveName = aMapItem.getCurrentClipIdString();
				
				if (aMapItem.isAudio()) {
					String resourceUrl = aMapItem.guide.getUrl(aMapItem.getCurrentClipIdString());
					//Show Wheel
					Intent anIntent = new Intent("UPDATEPROGRESSWHEEL");
					anIntent.putExtra("isactive", true);
					_context.sendBroadcast(anIntent);
					
					ResourceDownloader.INSTANCE.downloadFileOnThreadAndPlay(_context, _currentGuide, saveName, resourceUrl);
				} 

				// Clearing the flag here lets the next location update be processed.
				_locationBusyChanging = false;
				
				// The Handler posts to the calling thread's looper.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						_playerViewBusyChanging = false;
					}
				}, 5000);
				
				MapItemsAdapter anAdapter = PoisListActivity.adapter;
				if (anAdapter != null)
					anAdapter.notifyDataSetChanged();
			}
			
			// Any item that is not an area is cast to Poi; a different type would throw into the
			// catch below.
			if (aMapItem.isArea() == false) {
				GuidesMapActivity aMapActivity = GuidesMapActivity.mapActivity;
				if (aMapActivity != null) {
					Poi aPoi =  (Poi) aMapItem;
					if (aPoi != null) {
						aPoi.hasPlayedInSession = true;
						aMapActivity._currentPoi = aPoi;
		    			
		    			aMapActivity._currentPoi.isBubble = true;
		    			// The balloon is shown only when the poi's group is inactive.
		    			if (aPoi.poiGroup.isActive == false)
		    				aMapActivity.showBaloon(aPoi, true);
					}
				}	
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}
	
	/**
	 * For a URL ending in "/a.mp3" and serverTripId 7 this gives <external
	 * storage>/tourismradio/cache/7/a.mp3; it needs _currentGuide to be non-null.
	 */
	static String generateSavePath(String url) {
		int index = url.lastIndexOf("/");
		String fileName = url.substring(index + 1);

		File root = Environment.getExternalStorageDirectory();
		
		return new File(root, //
				String.format("%s%s", CACHE_DIR, _currentGuide.serverTripId + "/" + fileName)).toString();
	}

	private GeoPoint _currentGeoLocation;

	public void locationChanged (Location aLocation) {
		GeoPoint aGeoPoint = Utils.convertLocation2GeoPoint(aLocation);
		this.locationPointChanged(aGeoPoint);
	}
	
	public synchronized void locationPointChanged (GeoPoint aGeoPoint) {
		Boolean killPlayer = false;
		
		// _locationBusyChanging blocks new location updates until playClip, resume or a skip clears it.
		if (_currentGuide != null && !_locationBusyChanging) {
			
			_currentGeoLocation = aGeoPoint;
			
			// A null result means no unplayed item contains the point, and nothing changes.
			MapItem newMapItem = this.whoPlaysNext(_currentGuide, _currentMapItem);
			
			if (newMapItem != null) {
				// While busy, a switch happens only if a different item wins, because whoPlaysNext
				// returns the current item when nothing may interrupt it.
				if (_playerBusy) {
					//i.e. Map Item to play has been changed
					if (_currentMapItem != newMapItem) {
						
						_locationBusyChanging = true;
						
						if (_currentMapItem != null && _currentMapItem.getClass().getName().equals(Area.class.getName())) {
							// keep the area clip paused so it can be resumed later
							this.pause();
							killPlayer = false;
						} else {
							this.stop();
							killPlayer = true;
						}
						
						if (newMapItem.isAudio()) {
							_playerBusy = true;
						}
						
						_currentMapItem = newMapItem;
						
						// In audio-only mode, items that are not audio are never started, even
						// when their category is selected.
						if (!Category.isAudioOnly) {
							if (newMapItem.getCategory().selected)
								this.playClip(newMapItem, false, killPlayer);
						}
						else {
							if (newMapItem.getCategory().selected && newMapItem.isAudio()) {
								this.playClip(newMapItem, false, killPlayer);
							}
						}
						// If the flag is still set, playClip never reached its start path
						// (category unselected, filtered out, or an exception), so the service
						// drops back to idle with no current item.
						if (_locationBusyChanging) {
							_locationBusyChanging = false;
							_playerBusy = false;
							_currentMapItem = null;
						}
					}
				} else {
					_locationBusyChanging = true;
					
					// A stored player means this item was paused earlier as an area, so it is
					// resumed; otherwise the clip starts fresh with the player killed.
					MediaPlayer aPlayer = newMapItem.getMediaPlayer();
					if (aPlayer != null) {
						if (newMapItem.isAudio()) {
							_playerBusy = true;
						}
						
						_currentMapItem = newMapItem;
						this.resume(aPlayer);
					} else {
						if (newMapItem.isAudio()) {
							_playerBusy = true;
						}
						
						_currentMapItem = newMapItem;
						this.playClip(newMapItem, false, true);
					}
				}
			} 
		}
	}
	
	/**
	 * Collects unplayed items whose box contains the last location, sorts them by their natural
	 * order, and returns the first that the current item may be interrupted by, or any item when
	 * nothing is current; it returns null when no box matches.
	 */
	private MapItem whoPlaysNext(Guide currentGuide, MapItem currentMapItem) {
		List<MapItem> aList = new ArrayList<MapItem>();
		
		for (MapItem aMapItem : currentGuide.mapItems) {
			if (_currentGeoLocation != null && aMapItem.boxContains(_currentGeoLocation) && !aMapItem.hasPlayedInSession) {
				aList.add(aMapItem);
			}
		}
		
		Collections.sort(aList);
		
		MapItem selectedObject = null;
		if (!aList.isEmpty()) {
			MapItem aSelectedObject = null;
			
			for (Iterator<MapItem> iterator = aList.iterator(); iterator.hasNext();) {
				aSelectedObject = iterator.next();
				if (currentMapItem == null || currentMapItem.interruptibleBy(aSelectedObject)) {
					selectedObject = aSelectedObject;
					break;
				}
			}
			
			// nothing may interrupt the current item, so it keeps playing
			if (selectedObject == null)
				selectedObject = currentMapItem;
			
			return selectedObject;
		} else {
			return null;
		}
	}
	
	 
	public long getCurrentGuideId() {
		return _currentGuideId;
	}

	public synchronized Guide getCurrentGuide() {
		return _currentGuide;
	}
	
	/**
	 * After clearing the finished item, selection runs again on the last known location, so the
	 * next candidate may start at once.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.v("Media Player Service", "onCompletion");	
		_playerBusy = false;
		
		if (_currentMapItem != null) {
			_currentMapItem.setIsPlaying(false);
		
			_currentMapItem.update();
			
			_currentMapItem = null;
		}
		if (_commandListener != null) {
			_commandListener.onCommand(2);
		}
		
		if (_currentGuide != null) {
			this.locationPointChanged(_currentGeoLocation);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	public int getViewState() {
		return _viewState;
	}

	public MapItem getCurrentTrack() {
		return _currentMapItem;
	}

	public void setCurrentTrack(Poi aPoi) {
		_currentMapItem = aPoi;
	}

	public void setViewState(int aState) {
		_viewState = aState;
	}

	public Boolean isPaused () {
		return isPaused;
	}
	
	/**
	 * Registered by resume, so playback restarts only once the rewind seek has finished.
	 */
	@Override
	public void onSeekComplete(MediaPlayer aPlayer) {
		aPlayer.start();
	}
	
	/**
	 * Requires mediaPlayer to be set by an earlier playClip.
	 */
	public void seekTo(int aPosition) {
		mediaPlayer.seekTo(aPosition);	
	}

	/**
	 * Sends command 1 every 300 ms and reschedules itself while isPlaying is true; the loop ends
	 * on the first tick after the flag clears.
	 */
	private void updateSeekbar() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				if (isPlaying()) {
					if (_commandListener != null)
						_commandListener.onCommand(1);
					updateSeekbar();
				}
			}
		}, 300);

	}

	/**
	 * A position of 10,000 ms seeks to 7,000 ms.
	 */
	private void resume(MediaPlayer aPlayer) {
		int curPosition = aPlayer.getCurrentPosition();
		aPlayer.setOnSeekCompleteListener(this);
		// rewind three seconds; playback restarts in onSeekComplete
		aPlayer.seekTo(curPosition - 3000);
		
		// Clearing the stored player keeps the item from being resumed again.
		_currentMapItem.setMediaPlayer(null);
		
		_locationBusyChanging = false;
		
		if (_commandListener != null) {
			_commandListener.onCommand(0);
		}
		
		updateSeekbar();
		mediaPlayer = oldMediaPlayer;
	}

	
	/**
	 * The player is stored both here and on the item; locationPointChanged later finds it through
	 * getMediaPlayer.
	 */
	public void pause() {
		isPaused = true;
		if (mediaPlayer != null)
			mediaPlayer.pause();
		
		if (_currentMapItem != null)
			_currentMapItem.setIsPlaying(false);
		
		oldMediaPlayer = mediaPlayer;
		if (_currentMapItem != null)
			_currentMapItem.setMediaPlayer(mediaPlayer);
	}

	/**
	 * Toggles between paused and playing, and does nothing before a player exists.
	 */
	public void play() {
		if (mediaPlayer != null) {
			if (isPaused) {
				mediaPlayer.start();
				if (_currentMapItem != null)
					_currentMapItem.setIsPlaying(true);
				isPaused = false;
			} else {
				mediaPlayer.pause();
				isPaused = true;
			}
			if (_commandListener != null)
				_commandListener.onCommand(0);
		}
	}
	
	public synchronized void updatePlayerView() {
		if (_commandListener != null)
			_commandListener.onCommand(0);
	}

	public void nextTrack(boolean isInternal) {
		if (!_playerViewBusyChanging && _currentGuide != null && _currentMapItem != null) {
			_playerViewBusyChanging = true;

			if (_currentMapItem != null) {

				// Clip ids run from 0 to size-1, so with 3 clips, id 2 becomes 3 and then wraps to
				// 0.
				if (_currentMapItem.getCurrentClipId() != _currentMapItem.getClipIds().size())
					_currentMapItem.setCurrentClipId(_currentMapItem.getCurrentClipId() + 1);

				if (_currentMapItem.getCurrentClipId() == _currentMapItem.getClipIds().size()) {
					_currentMapItem.setCurrentClipId(0);
				}

				if (_commandListener != null)
					_commandListener.onCommand(0);

				this.playClipFromList(_currentMapItem);

			}
		}
	}

	
	public void previousTrack(boolean isInternal) {
		if (!_playerViewBusyChanging && _currentGuide != null && _currentMapItem != null) {
			_playerViewBusyChanging = true;
			if (_currentMapItem != null) {
				// There is no wrap here: id 2 becomes 1, and id 0 stays 0 and replays the first
				// clip.
				if (_currentMapItem.getCurrentClipId() != 0)
					_currentMapItem.setCurrentClipId(_currentMapItem.getCurrentClipId() - 1);

				if (_currentMapItem.getCurrentClipId() == 0) {
					_currentMapItem.setCurrentClipId(_currentMapItem.getCurrentClipId());
				}

				if (_commandListener != null)
					_commandListener.onCommand(0);

				this.playClipFromList(_currentMapItem);

			}
		}
	}

	/**
	 * Sends command 0 straight away, so a new listener starts with the current state.
	 */
	public void setCommandListener(ICommandListener aCommandListener) {
		this._commandListener = aCommandListener;
		if (_commandListener != null)
			_commandListener.onCommand(0);
	}
}
