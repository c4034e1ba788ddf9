/*
 * Drives the scan screen with drawn camera frames and checks which screen follows each one.
 * openScanner grants the camera, declares a flash, pauses the AsyncTask executor, starts the
 * activity and keeps the ScanFragment it shows. showFrames reads the fragment's private mCamera
 * and builds a frame of that camera's preview size with a barcode drawn in. It hands the frame to
 * the shadow camera's preview callback, then idles the main looper so that the posted work is done
 * before the assertions read the container through shown(). One test calls openScanner a second
 * time to get a fresh screen.
 */
package com.jalreto.bgbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivitySecond;
import com.jalreto.bgbarcode.constants.Constants;
import com.jalreto.bgbarcode.handlers.DBHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** Scanning: camera frames through ScanFragment and the ZBar stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	/**
	 * Both fields are set anew on each call to openScanner.
	 */
	private FragmentActivitySecond activity;
	private ScanFragment scan;

	@Before
	public void openScanner() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_CAMERA);
		// Declares a flash to the shadow package manager, which the torch test needs in order to
		// switch flash modes.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// the product lookup stays queued, so its result does not replace the screen
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivitySecond.class)
				.putExtra("item_id", "1");
		activity = Robolectric.buildActivity(FragmentActivitySecond.class, intent).setup().get();
		// The fragment shown at start; tests compare against it with assertSame to prove the
		// screen did not change.
		scan = (ScanFragment) shown();
	}

	/**
	 * Read fresh on each call, because a scan result can replace the fragment in
	 * item_detail_container.
	 */
	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
	}

	/** Hands the camera's preview callback an NV21 frame, with an EAN-13 in it unless gtin is null. */
	private void showFrame(String gtin) throws Exception {
		showFrames(new EAN13Writer(), BarcodeFormat.EAN_13, gtin, null, 1);
	}

	/** Hands the preview callback, that many times before the screen can change, an NV21 frame with the written code (none if contents is null). */
	private void showFrames(Writer writer, BarcodeFormat format, String contents, Map<EncodeHintType, ?> hints, int times) throws Exception {
		// Read by reflection; its Parameters give the preview size that the frame must match.
		Camera camera = ReflectionHelpers.getField(scan, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 is a full-size luminance plane followed by chroma at quarter size, so
		// width*height*3/2 bytes; for example, 640x480 gives 307200 + 153600 = 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// The whole buffer starts at one light value, so only the bars drawn below are dark.
		Arrays.fill(frame, (byte) 210);
		if (contents != null) {
			// The code is asked for at three quarters of the width and half the height, but a
			// writer can return a larger matrix, so the matrix's own getWidth and getHeight are
			// used from here on.
			BitMatrix bars = writer.encode(contents, format, size.width * 3 / 4, size.height / 2, hints);
			// Centres the matrix; for example, a 480-wide matrix in a 640-wide frame starts at x =
			// 80.
			int left = (size.width - bars.getWidth()) / 2, top = (size.height - bars.getHeight()) / 2;
			for (int y = 0; y < bars.getHeight(); y++) {
				for (int x = 0; x < bars.getWidth(); x++) {
					// Only the luminance plane is written, at row * width + column, with dark
					// modules set to 20 against the 210 background.
					if (bars.get(x, y)) frame[(top + y) * size.width + left + x] = 20;
				}
			}
		}
		// All callbacks arrive before the looper is idled, so repeated frames reach the fragment
		// before any screen change is processed.
		for (int i = 0; i < times; i++) {
			shadowOf(camera).invokePreviewCallback(frame);
		}
		// Runs what the callbacks posted to the main thread, such as the fragment transaction.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void goodEan13OpensItsDetails() throws Exception {
		showFrame("3800065711135");
		Fragment details = shown();
		assertTrue(details instanceof DetailsFragment);
		// The GTIN comes back padded to 14 digits: 3800065711135 becomes 03800065711135.
		assertEquals("03800065711135", details.getArguments().getString("barcode_num"));
		assertEquals("EAN_13", details.getArguments().getString("barcode_format"));
	}

	@Test
	public void gs1CodesOpenTheDetailsOfTheirGtin() throws Exception {
		// GS1-128: FNC1 (written as \u00f1) first, then (01) and (10)
		showFrames(new Code128Writer(), BarcodeFormat.CODE_128, "\u00f1" + "0103805550000015" + "10LOT7", null, 1);
		assertTrue(shown() instanceof DetailsFragment);
		// Only the (01) GTIN becomes barcode_num; the (10) lot part is left off.
		assertEquals("03805550000015", shown().getArguments().getString("barcode_num"));

		// a fresh scan screen for a GS1 QR code (FNC1 first)
		openScanner();
		// The GS1 QR code must give the same 14-digit GTIN as the GS1-128 code above.
		showFrames(new QRCodeWriter(), BarcodeFormat.QR_CODE, "0103805550000015",
				Collections.singletonMap(EncodeHintType.GS1_FORMAT, true), 1);
		assertTrue(shown() instanceof DetailsFragment);
		assertEquals("03805550000015", shown().getArguments().getString("barcode_num"));
	}

	@Test
	public void codeInTwoFramesOpensOneScreen() throws Exception {
		// Two identical frames arrive before the main looper runs.
		showFrames(new Code128Writer(), BarcodeFormat.CODE_128, "TWICE-1", null, 2);
		// TWICE-1 is not a GTIN, and it lands on the error-report screen; a single back-stack
		// entry shows that only one screen was pushed.
		assertTrue(shown() instanceof FragmentReportError);
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		// One stored row for the code shows that the duplicate frame was not saved again;
		// try-with-resources closes the cursor.
		try (Cursor rows = new DBHandler(activity).getEntry("TWICE-1")) {
			assertEquals(1, rows.getCount());
		}
	}

	@Test
	public void cameraOpenedOnGrantIsReleasedWhenTheScreenResumes() {
		// Location is granted so that only the camera request is pending, and the camera is denied
		// so that the screen starts without one.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_FINE_LOCATION);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Constants.PERMISSIONS_CAMERA);
		ActivityController<FragmentActivitySecond> screen = Robolectric.buildActivity(FragmentActivitySecond.class,
				new Intent().putExtra("item_id", "1")).setup();
		// the permission dialog covers the screen, and the user allows the camera
		screen.pause();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_CAMERA);
		// The zero-filled array reads as all granted.
		screen.get().onRequestPermissionsResult(13, Constants.PERMISSIONS_CAMERA, new int[Constants.PERMISSIONS_CAMERA.length]);
		shadowOf(Looper.getMainLooper()).idle();
		// Keeps the camera opened in answer to the grant so that it can be checked after resume.
		Camera first = ReflectionHelpers.getField(screen.get().getSupportFragmentManager()
				.findFragmentById(R.id.item_detail_container), "mCamera");
		// After resume, the test requires the camera opened on grant to have been released.
		screen.resume();
		assertTrue(shadowOf(first).isReleased());
	}

	@Test
	public void bookCodeOnlyToasts() throws Exception {
		showFrame("9780201379624");
		// The book code only brings up the barcode_book text as a toast, and the same ScanFragment
		// instance stays shown.
		assertEquals(activity.getString(R.string.barcode_book), ShadowToast.getTextOfLatestToast());
		assertSame(scan, shown());
	}

	@Test
	public void frameWithoutCodeDoesNothing() throws Exception {
		showFrame(null);
		// A frame without a code must give no toast and leave the screen unchanged.
		assertNull(ShadowToast.getLatestToast());
		assertSame(scan, shown());
	}

	@Test
	public void torchSwitchesAndTypeButtonOpensTyping() {
		// Each click on btn_light flips the flash mode between torch and off, read back from this
		// same Camera's parameters.
		Camera camera = ReflectionHelpers.getField(scan, "mCamera");
		activity.findViewById(R.id.btn_light).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		activity.findViewById(R.id.btn_light).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

		activity.findViewById(R.id.btn_type).performClick();
		// The typing screen's fragment transaction runs only once the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown() instanceof TypeFragment);
	}
}
