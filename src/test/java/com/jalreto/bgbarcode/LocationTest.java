/*
 * Checks that FragmentActivitySecond, opened as the Type screen, takes location fixes only after
 * the fine-location permission result arrives. The fixes come from ShadowLocationManager. The test
 * checks that the activity keeps the better of successive fixes and reads each result back through
 * getCurrentLocation.
 */
package com.jalreto.bgbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.jalreto.bgbarcode.activity.FragmentActivitySecond;
import com.jalreto.bgbarcode.constants.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** Location for reports: updates start once permission is granted, and the better fix is kept. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	@Test
	public void updatesStartOnGrantAndBetterFixIsKept() {
		Intent type = new Intent().putExtra("item_id", "2");
		ActivityController<FragmentActivitySecond> screen = Robolectric.buildActivity(FragmentActivitySecond.class, type).setup();
		FragmentActivitySecond activity = screen.get();
		ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		// A fix that arrives before any grant must not reach the activity.
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 42.69, 50f, 1000));
		assertNull(activity.getCurrentLocation());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_FINE_LOCATION);
		// Calls the permission callback directly with every result granted; location updates start
		// from this call.
		activity.onRequestPermissionsResult(12, Constants.PERMISSIONS_FINE_LOCATION,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// Accurate to 20 m and newer than any earlier fix, so it is taken.
		Location good = fix(LocationManager.GPS_PROVIDER, 42.70, 20f, 2000);
		locations.simulateLocation(good);
		// Idling the main looper lets the delivered fix reach the listener before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42.70, activity.getCurrentLocation().getLatitude(), 1e-9);

		// Newer but far less accurate, from another provider: the earlier fix stays.
		locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 42.80, 900f, 3000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42.70, activity.getCurrentLocation().getLatitude(), 1e-9);

		// More than two minutes newer: it replaces the old fix whatever its accuracy.
		locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 42.90, 900f, 2000 + 3 * 60 * 1000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42.90, activity.getCurrentLocation().getLatitude(), 1e-9);

		// the user leaves the screen and comes back: updates go on
		screen.pause().resume();
		// Six minutes after the first fix that was kept and accurate to 20 m, so it beats the kept
		// fix; the check passes only if the listener is still registered after resume.
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 43.00, 20f, 2000 + 6 * 60 * 1000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(43.00, activity.getCurrentLocation().getLatitude(), 1e-9);
	}

	/**
	 * Builds a fix at longitude 23.32, so latitude alone shows which fix was kept. The time in ms
	 * is also set as elapsed realtime in nanoseconds (2000 ms becomes 2,000,000,000 ns), so both
	 * clocks order the fixes alike.
	 */
	private static Location fix(String provider, double latitude, float accuracy, long time) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(23.32);
		location.setAccuracy(accuracy);
		location.setTime(time);
		location.setElapsedRealtimeNanos(time * 1000000L);
		return location;
	}
}
