/*
 * Shows the guide's points of interest on a map and hosts the player bar that drives playback.
 * onCreate loads the guide, adds one overlay marker per POI in the same order as _pois, and starts
 * the player service on the guide. Once location permission is held, every GPS fix is passed on to
 * that service. The service calls back through onCommand to refresh the bar, while the bar's
 * buttons and the seek bar call into the service, and the static mapActivity lets the list screen
 * reach the same service.
 */
package com.fentarel.android;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentarel.android.core.ICommandListener;
import com.fentarel.android.core.PlayerService;
import com.fentarel.android.model.Guide;
import com.fentarel.android.trfs.MapItem;
import com.fentarel.android.trfs.Poi;
import com.fentarel.guide.newzealand.R;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;

public class GuidesMapActivity extends Activity implements ICommandListener, LocationListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so null means no map screen is alive; the list
	 * screen reads it to reach _playerService.
	 */
	public static GuidesMapActivity mapActivity;

	public Poi _currentPoi;
	public PlayerService _playerService;

	MapView _mapView;
	ItemizedOverlayWithFocus<OverlayItem> _poisOverlay;
	SeekBar _seekBar;
	/**
	 * Holds only the POIs, in the overlay's item order, so an index in this list is also that
	 * POI's marker index.
	 */
	final List<Poi> _pois = new ArrayList<Poi>();

	private final BroadcastReceiver _wheelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			findViewById(R.id.progress_wheel).setVisibility(intent.getBooleanExtra("isactive", false) ? View.VISIBLE : View.GONE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapActivity = this;
		setContentView(R.layout.guides_map);
		_seekBar = findViewById(R.id.seek_bar);
		_seekBar.setOnSeekBarChangeListener(this);

		Guide aGuide = new Guide(this, R.raw.guide);
		List<OverlayItem> anOverlayItems = new ArrayList<OverlayItem>();
		for (MapItem aMapItem : aGuide.mapItems) {
			if (aMapItem instanceof Poi) {
				_pois.add((Poi) aMapItem);
				anOverlayItems.add(new OverlayItem(aMapItem.name, "", aMapItem.box.getCenter()));
			}
		}
		_poisOverlay = new ItemizedOverlayWithFocus<OverlayItem>(this, anOverlayItems, null);
		_mapView = findViewById(R.id.map);
		_mapView.getOverlays().add(_poisOverlay);
		_mapView.getController().setZoom(15);
		// Needs at least one map item; the first item of any kind, POI or area, sets the starting
		// centre.
		_mapView.getController().setCenter(aGuide.mapItems.get(0).box.getCenter());

		registerReceiver(_wheelReceiver, new IntentFilter("UPDATEPROGRESSWHEEL"), RECEIVER_NOT_EXPORTED);
		_playerService = new PlayerService(this);
		_playerService.startPlayGuide(aGuide);
		_playerService.setCommandListener(this);

		// When permission is already held, the granted callback is called directly with a
		// one-element granted result, so both paths register for updates in one place; its null
		// permissions array is never read.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			onRequestPermissionsResult(0, null, new int[] { PackageManager.PERMISSION_GRANTED });
		else
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result, as from a cancelled request, registers nothing; zero minimum time and
		// distance deliver every fix.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			getSystemService(LocationManager.class).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	@Override
	protected void onDestroy() {
		// Updates stop before the player is reset, so no later fix reaches it.
		getSystemService(LocationManager.class).removeUpdates(this);
		unregisterReceiver(_wheelReceiver);
		_playerService.reset();
		mapActivity = null;
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location aLocation) {
		_playerService.locationChanged(aLocation);
	}

	@Override
	public void onCommand(int command) {
		MediaPlayer aPlayer = _playerService.mediaPlayer;
		// Command 1 only refreshes the seek bar; any other command refreshes the whole bar, and 2
		// also rewinds the seek bar to zero.
		if (command == 1) {
			// no position while its clip is fetched
			if (aPlayer.isPlaying()) {
				_seekBar.setMax(aPlayer.getDuration());
				_seekBar.setProgress(aPlayer.getCurrentPosition());
			}
			return;
		}
		MapItem aMapItem = _playerService.getCurrentTrack();
		((TextView) findViewById(R.id.player_title)).setText(aMapItem == null ? null : aMapItem.name);
		// A paused or idle player shows the Play label, so the button names what a tap will do.
		boolean isStopped = _playerService.isPaused() || !_playerService.isPlaying();
		((TextView) findViewById(R.id.play)).setText(isStopped ? R.string.play : R.string.pause);
		_seekBar.setEnabled(_playerService.isPlaying());
		if (command == 2)
			_seekBar.setProgress(0);
		findViewById(R.id.player_bar).setVisibility(_playerService.getViewState());
	}

	public void showBaloon(Poi aPoi, boolean aCenter) {
		// The POI's index in _pois doubles as its marker index, which holds because onCreate
		// filled both lists together.
		_poisOverlay.setFocusedItem(_pois.indexOf(aPoi));
		if (aCenter)
			_mapView.getController().setCenter(aPoi.box.getCenter());
		_mapView.invalidate();
	}

	public void onPlay(View aView) {
		_playerService.play();
	}

	/**
	 * Takes a View, so it overloads the lifecycle onStop() rather than overriding it and runs only
	 * for the stop button.
	 */
	public void onStop(View aView) {
		_playerService.stop();
	}

	public void onPrevious(View aView) {
		_playerService.previousTrack(false);
	}

	public void onNext(View aView) {
		_playerService.nextTrack(false);
	}

	public void onList(View aView) {
		startActivity(new Intent(this, PoisListActivity.class));
	}

	@Override
	public void onProgressChanged(SeekBar aSeekBar, int aProgress, boolean fromUser) {
		// The setProgress calls in onCommand land here too, with fromUser false; seeking only on
		// user drags keeps each tick from seeking the player to its own position.
		if (fromUser)
			_playerService.seekTo(aProgress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar aSeekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar aSeekBar) {
	}
}
