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
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.fentarel.android.core.PlayerService;
import com.fentarel.guide.newzealand.R;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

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

/** The app's start on its host, Robolectric (see README); the tests share the host's part. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static final int CLIP_MILLIS = 8000;

	@Test
	public void start() throws Exception {
		Process aServer = startHost();
		GuidesMapActivity anActivity = Robolectric.setupActivity(GuidesMapActivity.class);
		for (String aFix : System.getProperty("fixes").split(";")) {
			fix(aFix);
			pass(anActivity, 5000);
			OverlayItem aBalloon = anActivity._poisOverlay.getFocusedItem();
			System.out.printf("%s: bar '%s' [%s] at %d ms, balloon %s, cache %s%n", aFix,
					((TextView) anActivity.findViewById(R.id.player_title)).getText(),
					((TextView) anActivity.findViewById(R.id.play)).getText(), anActivity._seekBar.getProgress(),
					aBalloon == null ? null : aBalloon.getTitle(), Arrays.toString(cache("").list()));
		}
		aServer.destroy();
	}

	static Process startHost() throws Exception {
		Application anApplication = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(aSource -> new ShadowMediaPlayer.MediaInfo(CLIP_MILLIS, 0));
		shadowOf(anApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		int aPort = Uri.parse(anApplication.getString(R.string.guide_server_url)).getPort();
		Process aServer = new ProcessBuilder("python3", "-u", "-m", "http.server", "-b", "127.0.0.1", "-d", "stubs", "" + aPort)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		aServer.getInputStream().read();
		return aServer;
	}

	static File cache(String aClipId) {
		return new File(Environment.getExternalStorageDirectory(), PlayerService.CACHE_DIR + "7/" + aClipId);
	}

	static void fix(String aLatLon) {
		Location aLocation = new Location(LocationManager.GPS_PROVIDER);
		aLocation.setLatitude(Double.parseDouble(aLatLon.split(",")[0]));
		aLocation.setLongitude(Double.parseDouble(aLatLon.split(",")[1]));
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(aLocation);
	}

	/** Lets time pass on the main looper, waiting at each step while a clip is fetched. */
	static void pass(GuidesMapActivity anActivity, long aMillis) throws Exception {
		for (long aPassed = 0; aPassed < aMillis; aPassed += 100) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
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
