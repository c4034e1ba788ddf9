package com.jalreto.bgbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivitySecond;
import com.jalreto.bgbarcode.constants.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Scanning: camera frames through ScanFragment and the ZBar stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	private FragmentActivitySecond activity;
	private ScanFragment scan;

	@Before
	public void openScanner() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_CAMERA);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// the product lookup stays queued, so its result does not replace the screen
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivitySecond.class)
				.putExtra("item_id", "1");
		activity = Robolectric.buildActivity(FragmentActivitySecond.class, intent).setup().get();
		scan = (ScanFragment) shown();
	}

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
	}

	/** Hands the camera's preview callback an NV21 frame, with an EAN-13 in it unless gtin is null. */
	private void showFrame(String gtin) throws Exception {
		Camera camera = ReflectionHelpers.getField(scan, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 210);
		if (gtin != null) {
			BitMatrix bars = new EAN13Writer().encode(gtin, BarcodeFormat.EAN_13, size.width * 3 / 4, size.height / 2);
			int left = (size.width - bars.getWidth()) / 2, top = (size.height - bars.getHeight()) / 2;
			for (int y = 0; y < bars.getHeight(); y++) {
				for (int x = 0; x < bars.getWidth(); x++) {
					if (bars.get(x, y)) frame[(top + y) * size.width + left + x] = 20;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void goodEan13OpensItsDetails() throws Exception {
		showFrame("3800065711135");
		Fragment details = shown();
		assertTrue(details instanceof DetailsFragment);
		assertEquals("03800065711135", details.getArguments().getString("barcode_num"));
		assertEquals("EAN_13", details.getArguments().getString("barcode_format"));
	}

	@Test
	public void bookCodeOnlyToasts() throws Exception {
		showFrame("9780201379624");
		assertEquals(activity.getString(R.string.barcode_book), ShadowToast.getTextOfLatestToast());
		assertSame(scan, shown());
	}

	@Test
	public void frameWithoutCodeDoesNothing() throws Exception {
		showFrame(null);
		assertNull(ShadowToast.getLatestToast());
		assertSame(scan, shown());
	}

	@Test
	public void torchSwitchesAndTypeButtonOpensTyping() {
		Camera camera = ReflectionHelpers.getField(scan, "mCamera");
		activity.findViewById(R.id.btn_light).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		activity.findViewById(R.id.btn_light).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

		activity.findViewById(R.id.btn_type).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown() instanceof TypeFragment);
	}
}
