/*
 * Checks, in Robolectric, that the scan screen asks for the camera permission and adds a camera
 * preview once the answer arrives. startScan builds FragmentActivitySecond with an item id and
 * takes it through setup. Each test first sets permissions on the application's shadow, because
 * the fragment checks them during setup. The first test answers the pending request itself by
 * calling onRequestPermissionsResult, then idles the main looper before it looks at the preview.
 * The second test checks that no request is made when both permissions are already held.
 */
package com.jalreto.bgbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.FrameLayout;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivitySecond;
import com.jalreto.bgbarcode.constants.Constants;
import com.jalreto.bgbarcode.customviews.CameraPreviewView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The camera permission asked by ScanFragment, and its answer handed on through the bus. */
@RunWith(RobolectricTestRunner.class)
public class PermissionBusTest {

	/**
	 * Builds the scan activity with item_id "1" and takes it through create, start and resume via
	 * setup(), so the permission check has already run when it returns.
	 */
	private static FragmentActivitySecond startScan() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivitySecond.class)
				.putExtra("item_id", "1");
		return Robolectric.buildActivity(FragmentActivitySecond.class, intent).setup().get();
	}

	@Test
	public void grantReachesScanFragmentThroughBus() {
		// Location granted, so the activity's own request does not cancel the camera's.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_FINE_LOCATION);
		FragmentActivitySecond activity = startScan();
		FrameLayout preview = (FrameLayout) activity.findViewById(R.id.cameraPreview);

		// Missing permission: askForPermission asked under 13 and the preview waits.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The answer below passes back this same code, so the two must match.
		assertEquals(13, request.requestCode);
		assertEquals(Constants.PERMISSIONS_CAMERA.length, request.requestedPermissions.length);
		assertEquals(0, preview.getChildCount());

		// The grant goes to the shadow application before the answer, so any permission check made
		// while the answer is handled also sees it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_CAMERA);
		// A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
		// entry reads as granted.
		int[] granted = new int[Constants.PERMISSIONS_CAMERA.length];
		activity.onRequestPermissionsResult(13, Constants.PERMISSIONS_CAMERA, granted);
		// Runs the work that the answer queued on the main looper; the preview child is checked
		// only after this.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, preview.getChildCount());
		assertTrue(preview.getChildAt(0) instanceof CameraPreviewView);
	}

	@Test
	public void grantedPermissionsAreNotAskedAgain() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_CAMERA);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_FINE_LOCATION);
		FragmentActivitySecond activity = startScan();

		// Null means the activity's shadow recorded no permission request at all during setup.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		FrameLayout preview = (FrameLayout) activity.findViewById(R.id.cameraPreview);
		assertTrue(preview.getChildAt(0) instanceof CameraPreviewView);
	}
}
