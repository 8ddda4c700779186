/*
 * Drives GuidesMapActivity end to end on Robolectric. Each test starts a local HTTP server for
 * clip fetches and opens the map, then uses Start to feed location fixes, taps and passing time.
 * It checks the player bar, the focused balloon, the list rows and the clip cache. Every clip
 * lasts Start.CLIP_MILLIS, so waits are sized against it.
 */
package com.fentarel.android;

import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.fentarel.android.core.PlayerService;
import com.fentarel.guide.newzealand.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GuidesMapActivityTest {
	private Process _server;
	private ActivityController<GuidesMapActivity> _controller;
	private GuidesMapActivity _activity;
	private PlayerService _player;

	@Before
	public void setUp() throws Exception {
		_server = Start.startHost();
		_controller = Robolectric.buildActivity(GuidesMapActivity.class).setup();
		_activity = _controller.get();
		_player = _activity._playerService;
	}

	@After
	public void tearDown() {
		_server.destroy();
		// A test that already destroyed the activity leaves mapActivity null, so the activity is
		// not destroyed twice.
		if (GuidesMapActivity.mapActivity != null)
			_controller.destroy();
	}

	private String text(int anId) {
		return ((TextView) _activity.findViewById(anId)).getText().toString();
	}

	private void step(String aStep, long aMillis) throws Exception {
		Start.step(_activity, aStep);
		Start.pass(_activity, aMillis);
	}

	@Test
	public void opensMapWithPoisAndStartsGuide() {
		assertSame(_activity._poisOverlay, _activity._mapView.getOverlays().get(0));
		assertEquals(3, _activity._poisOverlay.size());
		assertNotNull(_player.getCurrentGuide());
	}

	@Test
	public void playsPoiByLocationFetchingItsClip() throws Exception {
		step("-45.026,168.651", 1000);
		// The fix lies in a POI box, so that POI's clip is fetched into the trip's cache.
		assertEquals(4044, Start.cache("23").length());
		assertTrue(_player.mediaPlayer.isPlaying());
		assertEquals("Skyline Gondola", text(R.id.player_title));
		assertEquals("Skyline Gondola", _activity._poisOverlay.getFocusedItem().getTitle());
		_player.setCommandListener(null);
		Start.pass(_activity, 400);
	}

	@Test
	public void playsNothingOutsideOrWhenFetchFailsAndOnlyBalloonWithoutAudio() throws Exception {
		step("-45.100,168.500", 500);
		// A fix outside every box creates no player at all.
		assertNull(_player.mediaPlayer);
		step("-45.021,168.647", 500);
		assertEquals("Bob's Peak Lookout", _activity._poisOverlay.getFocusedItem().getTitle());
		// The trip's cache directory doesn't exist yet, so list() gives null: the silent POI
		// fetched nothing.
		assertNull(Start.cache("").list());
		_server.destroy();
		// Waiting for the process to end makes sure the port is closed before the next fetch.
		_server.waitFor();
		step("-45.026,168.651", 1000);
		assertEquals("Skyline Gondola", text(R.id.player_title));
		// With the fetch failing, the bar still names the POI, but nothing plays and the wheel is
		// hidden.
		assertFalse(_player.mediaPlayer.isPlaying());
		assertEquals(View.GONE, _activity.findViewById(R.id.progress_wheel).getVisibility());
	}

	@Test
	public void clipEndResumesAreaPausedByPoiThenNothingReplays() throws Exception {
		step("-45.030,168.656", 4000);
		MediaPlayer anAreaPlayer = _player.mediaPlayer;
		step("-45.033,168.660", 100);
		// The POI entered inside the playing area has paused the area's player.
		assertFalse(anAreaPlayer.isPlaying());
		int aPausedAt = anAreaPlayer.getCurrentPosition();
		Start.pass(_activity, Start.CLIP_MILLIS + 200);
		assertEquals("Town Centre", text(R.id.player_title));
		// Once the POI clip has run out, the area's player is expected to be about 3000 ms before
		// where it paused, within 500.
		assertEquals(aPausedAt - 3000, anAreaPlayer.getCurrentPosition(), 500);
		Start.pass(_activity, Start.CLIP_MILLIS);
		assertFalse(_player.isPlaying());
		_activity._pois.get(1).getCategory().selected = false;
		step("-45.025,168.7", 1000);
		step("-45.026,168.651", 100);
		step("-45.025,168.7", 100);
		assertTrue(_player.mediaPlayer.isPlaying());
	}

	@Test
	public void tapInListPlaysItemAgainAndPausesArea() throws Exception {
		step("list", 0);
		step("0", 1000);
		MediaPlayer anAreaPlayer = _player.mediaPlayer;
		// Tapping row 3 pauses the item started from row 0 and marks row 3 as playing.
		step("3", 1000);
		assertFalse(anAreaPlayer.isPlaying());
		assertEquals("\u25b6 Skyline Gondola", ((TextView) PoisListActivity.adapter.getView(3, null, null)).getText().toString());
		Start.pass(_activity, Start.CLIP_MILLIS);
		_server.destroy();
		// With the server gone, the replay can only come from the clip cached by the first tap.
		step("3", 1000);
		assertTrue(_player.mediaPlayer.isPlaying());
	}

	@Test
	public void playerBarPausesSeeksAndStops() throws Exception {
		step("-45.026,168.651", 1000);
		assertTrue(_activity._seekBar.getProgress() > 0);
		step("play", 0);
		// A tap on play while playing pauses, and the button then offers Play.
		assertEquals("Play", text(R.id.play));
		int aPosition = _player.mediaPlayer.getCurrentPosition();
		Start.pass(_activity, 1000);
		assertEquals(aPosition, _player.mediaPlayer.getCurrentPosition());
		step("play", 0);
		// Calls the listener as a user drag would; 100 ms later the position is near 6100.
		_activity.onProgressChanged(_activity._seekBar, 6000, true);
		Start.pass(_activity, 100);
		assertEquals(6100, _player.mediaPlayer.getCurrentPosition(), 100);
		step("stop", 0);
		assertFalse(_player.mediaPlayer.isPlaying());
		// Stop clears the title, and a null text reads back as an empty string.
		assertEquals("", text(R.id.player_title));
	}

	@Test
	public void nextWrapsToFirstClipAndPreviousReplaysIt() throws Exception {
		step("-45.033,168.660", 1000);
		step("next", 5000);
		assertTrue(Start.cache("22").exists());
		step("next", 5000);
		// The second next wraps past the last clip back to index 0.
		assertEquals(0, _activity._pois.get(0).getCurrentClipId());
		step("previous", 500);
		assertEquals(0, _activity._pois.get(0).getCurrentClipId());
		// Previous at clip 0 replays that clip from its start, so 500 ms later the position is
		// near 500.
		assertEquals(500, _player.mediaPlayer.getCurrentPosition(), 100);
	}

	@Test
	public void closingMapResetsGuide() throws Exception {
		step("-45.026,168.651", 1000);
		_controller.destroy();
		// Destroying the map resets the service and clears each item's played flag.
		assertNull(_player.getCurrentGuide());
		assertFalse(_activity._pois.get(1).hasPlayedInSession);
	}
}
