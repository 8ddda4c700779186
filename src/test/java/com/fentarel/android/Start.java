/*
 * Runs the app on the host under Robolectric and holds the helpers the tests share. startHost
 * serves clips from a local Python HTTP server and grants location permission, step applies one
 * scripted input, and pass advances the main looper while waiting out clip fetches. start reads a
 * semicolon-separated script from the steps property and prints the bar, balloon and list rows
 * after each step.
 */
package com.fentarel.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.fentarel.android.core.PlayerService;
import com.fentarel.guide.newzealand.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowZoomButtonsController;

/** The app's start on its host, Robolectric; the tests share the host's part. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Duration every shadow media player reports for any source, so each clip runs this long.
	 */
	static final int CLIP_MILLIS = 8000;

	/**
	 * Set by the list step and used by numeric steps, so a row step needs a list step before it.
	 */
	static ListView _list;

	@Test
	public void start() throws Exception {
		Process aServer = startHost();
		GuidesMapActivity anActivity = Robolectric.setupActivity(GuidesMapActivity.class);
		for (String aStep : System.getProperty("steps").split(";")) {
			step(anActivity, aStep);
			pass(anActivity, 5000);
			OverlayItem aBalloon = anActivity._poisOverlay.getFocusedItem();
			String aRows = "";
			for (int i = 0; _list != null && i < _list.getCount(); i++)
				aRows += ((TextView) _list.getAdapter().getView(i, null, _list)).getText() + "|";
			System.out.printf("%s: bar '%s' [%s] at %d ms, balloon %s, list %s%n", aStep,
					((TextView) anActivity.findViewById(R.id.player_title)).getText(),
					((TextView) anActivity.findViewById(R.id.play)).getText(), anActivity._seekBar.getProgress(),
					aBalloon == null ? null : aBalloon.getTitle(), aRows);
		}
		aServer.destroy();
	}

	/** A fix "lat,lon", a tap on the button of that id, or on list row N. */
	static void step(GuidesMapActivity anActivity, String aStep) {
		// A comma marks a fix; the shadow location manager hands it to the activity's GPS
		// listener.
		if (aStep.contains(",")) {
			Location aLocation = new Location(LocationManager.GPS_PROVIDER);
			aLocation.setLatitude(Double.parseDouble(aStep.split(",")[0]));
			aLocation.setLongitude(Double.parseDouble(aStep.split(",")[1]));
			shadowOf(anActivity.getSystemService(LocationManager.class)).simulateLocation(aLocation);
		} else if (aStep.matches("\\d+"))
			_list.performItemClick(null, Integer.parseInt(aStep), 0);
		else
			anActivity.findViewById(anActivity.getResources().getIdentifier(aStep, "id", anActivity.getPackageName())).performClick();
		// The list button was clicked just above, and the intent it started opens the list screen
		// here.
		if (aStep.equals("list"))
			_list = Robolectric.buildActivity(PoisListActivity.class, shadowOf(anActivity).getNextStartedActivity()).setup().get().getListView();
	}

	static Process startHost() throws Exception {
		Application anApplication = RuntimeEnvironment.getApplication();
		// The second value is the preparation delay, here none.
		ShadowMediaPlayer.setMediaInfoProvider(aSource -> new ShadowMediaPlayer.MediaInfo(CLIP_MILLIS, 0));
		// Granted before the activity is created, so onCreate takes the already-granted path.
		shadowOf(anApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		int aPort = Uri.parse(anApplication.getString(R.string.guide_server_url)).getPort();
		Process aServer = new ProcessBuilder("python3", "-u", "-m", "http.server", "-b", "127.0.0.1", "-d", "stubs", "" + aPort)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// With -u the server writes its start line unbuffered, so reading its first byte blocks
		// until it is listening.
		aServer.getInputStream().read();
		return aServer;
	}

	static File cache(String aClipId) {
		// An empty clip id gives the trip's cache directory itself.
		return new File(Environment.getExternalStorageDirectory(), PlayerService.CACHE_DIR + "7/" + aClipId);
	}

	/** Lets time pass, waiting at each step while a clip is fetched. */
	static void pass(GuidesMapActivity anActivity, long aMillis) throws Exception {
		// Time moves in whole 100 ms steps, so 250 ms passes as 300 and 0 passes none.
		for (long aPassed = 0; aPassed < aMillis; aPassed += 100) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			// While the wheel shows, a fetch thread is running; up to 300 sleeps of 10 ms, each
			// followed by an idle, let the thread post its result, which hides the wheel.
			for (int i = 0; i < 300 && anActivity.findViewById(R.id.progress_wheel).getVisibility() == View.VISIBLE; i++) {
				Thread.sleep(10);
				shadowOf(getMainLooper()).idle();
			}
		}
	}

	/** The map's zoom would crash on Robolectric's controller, which has no buttons. */
	@Implements(ZoomButtonsController.class)
	public static class ShadowZoomButtons extends ShadowZoomButtonsController {
		@Implementation
		protected void setZoomInEnabled(boolean enabled) {
		}

		@Implementation
		protected void setZoomOutEnabled(boolean enabled) {
		}
	}
}
