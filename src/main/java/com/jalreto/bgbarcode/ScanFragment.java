/*
 * Runs the live camera scan screen: it opens the first camera, feeds each preview frame to a zbar
 * ImageScanner, and turns the first acceptable single-symbol read into a move to DetailsFragment.
 * A code that fails validation is instead stored as an "invalid" database entry and opens
 * FragmentReportError. Camera setup waits on the camera permission: onResume either opens the
 * camera directly or leaves it to onRequestPermissionsResult, which arrives through an Otto bus
 * subscriber registered between onStart and onStop. The previewing and hasScanned flags are shared
 * by the frame callback, the autofocus loop and releaseCamera. Codes with periodical, book or
 * local prefixes get a throttled toast and never lead to navigation.
 */
package com.jalreto.bgbarcode;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivityMain;
import com.jalreto.bgbarcode.constants.Constants;
import com.jalreto.bgbarcode.customviews.CameraPreviewView;
import com.jalreto.bgbarcode.handlers.DBHandler;
import com.jalreto.bgbarcode.mapper.FormatToString;
import com.jalreto.bgbarcode.util.RequestPermissionsBus;
import com.jalreto.bgbarcode.util.RequestPermissionsEvent;
import com.jalreto.bgbarcode.util.Util;
import com.jalreto.bgbarcode.validator.BarcodeValidator;
import com.jalreto.bgbarcode.validator.GS1Validator;
import com.squareup.otto.Subscribe;

import java.util.Calendar;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ScanFragment extends Fragment {
	private Button btn_type;
	private ImageButton btn_light, btn_ios_back;
	private Camera mCamera;
	private CameraPreviewView mPreview;
	private ImageScanner scanner;

	private ImageView img_focus;

	private Handler autoFocusHandler;

	/**
	 * Cleared by releaseCamera and by a GS1 match, which stops doAutoFocus from re-arming focus;
	 * initCamera sets it again.
	 */
	private boolean previewing = true;
	/**
	 * Latches once a barcode is acted on, so later frames in previewCb are ignored; only onCreate
	 * and initCamera clear it.
	 */
	private boolean hasScanned = false;

	/**
	 * Holds the text of the symbol being handled, which is read by the prefix check and the
	 * validators.
	 */
	private String barcodeData = "";

	static {
		// Loads the native iconv and zbar JNI libraries when the class loads, so they are in place
		// before initCamera builds an ImageScanner.
		System.loadLibrary("iconv");
		System.loadLibrary("zbarjni");
	}

	private boolean scanned = false;

	/**
	 * Otto bus subscriber that hands permission results to onRequestPermissionsResult; it only
	 * receives them between registration in onStart and unregistration in onStop.
	 */
	private Object mRequestPermissionSubscriber = new Object() {
		@Subscribe
		public void onRequestPermissionReceived(RequestPermissionsEvent event) {
			int requestCode = event.getRequestCode();
			String[] permissions = event.getPermissions();
			int[] grantResults = event.getGrantResults();
			onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	};

	private boolean lightOn = false;

	@Override
	public void onStart() {
		super.onStart();
		RequestPermissionsBus.getInstance().register(mRequestPermissionSubscriber);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resets scan state so a newly created fragment starts scanning again.
		previewing = true;
		hasScanned = false;
		scanned = false;
		barcodeData = "";

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_scan, container, false);
		btn_type = (Button) rootView.findViewById(R.id.btn_type);
		btn_light = (ImageButton) rootView.findViewById(R.id.btn_light);
		btn_ios_back = (ImageButton) rootView.findViewById(R.id.btn_ios_back);
		img_focus = (ImageView) rootView.findViewById(R.id.img_focus);
		// Tapping the focus marker refocuses at once; doOnce is set so that a failed attempt
		// schedules a retry.
		img_focus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doOnce = true;
				new Handler().post(doAutoFocus);
			}
		});
		btn_ios_back.setVisibility(View.GONE);

		// Hides the torch toggle on devices without a flash.
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
			btn_light.setVisibility(View.GONE);

		setOnTypeButtonClickListener(btn_type);

		btn_light.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the torch state, swaps the icon to match, and passes the new state with
				// the current camera to Util.lightsOn.
				lightOn = !lightOn;
				btn_light.setImageResource(lightOn ? R.drawable.light_btn_prs : R.drawable.light_btn);
				Util.lightsOn(mCamera, lightOn);
			}
		});
		return rootView;
	}

	private void setOnTypeButtonClickListener(Button btn_type) {

		btn_type.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Any exception from the cast or from replaceMain is swallowed, so the switch to
				// TypeFragment below still happens when the host is not FragmentActivityMain.
				try {
					((FragmentActivityMain) ScanFragment.this.getActivity()).replaceMain(1);
				} catch (Exception e) {

				}

				// Empties the back stack, then puts TypeFragment, tagged with item_id "2", in the
				// detail container without adding to the stack.
				Util.clearBackStack(getActivity());
				Bundle args = new Bundle();
				args.putString("item_id", "2");
				TypeFragment typeFragment = new TypeFragment();
				typeFragment.setArguments(args);
				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.item_detail_container, typeFragment)
						.commit();
			}
		});
	}

	public void onResume() {
		super.onResume();

		// When askForPermission returns true, the camera is not set up here.
		// onRequestPermissionsResult does it later under Constants.REQUEST_PERMISSION_CAMERA.
		if (Util.askForPermission(getActivity(), Constants.REQUEST_PERMISSION_CAMERA, Constants.PERMISSIONS_CAMERA)) {

		} else {
			// The permission is already held, so the camera opens now and the first autofocus runs
			// one second later.
			initCamera();
			doOnce = true;
			new Handler().postDelayed(doAutoFocus, 1000);
		}
	}

	private void initCamera() {
		// Created here because autoFocusCB posts its retries to this handler; focus callbacks
		// therefore depend on initCamera having run.
		autoFocusHandler = new Handler();
		// A grant opens the camera before onResume opens it again, so the one held is let go first.
		releaseCamera();
		// May be null if the camera cannot be opened.
		mCamera = getCameraInstance();

		/* Instance barcode scanner */
		scanner = new ImageScanner();
		// A density of 3 makes zbar sample every third pixel row and column.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		// The preview view connects previewCb and autoFocusCB to the camera; removeAllViews keeps
		// a single preview in the container when initCamera runs again.
		mPreview = new CameraPreviewView(ScanFragment.this.getActivity(), mCamera, previewCb, autoFocusCB);
		FrameLayout preview = (FrameLayout) getView().findViewById(R.id.cameraPreview);
		preview.removeAllViews();
		preview.addView(mPreview);
		// A newly opened camera starts a fresh scan.
		previewing = true;
		hasScanned = false;
	}

	/**
	 * Opens camera id 0 and returns null if it cannot be opened, so callers may end up holding a
	 * null mCamera.
	 */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open(0);
		} catch (Exception e) {
			/* Camera is not available */
		}
		return c;
	}

	public void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	public void onStop() {
		super.onStop();
		releaseCamera();
		RequestPermissionsBus.getInstance().unregister(mRequestPermissionSubscriber);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseCamera();
	}

	/**
	 * The null check makes repeat calls harmless, so onPause, onStop and onDestroy can all call
	 * this. Clearing the preview callback before release stops frames from reaching previewCb, and
	 * clearing previewing stops doAutoFocus.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/*
	 * When data is found, the scanner must be stopped to avoid multiple
	 * scanning
	 */
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			// Y800 makes zbar read the frame bytes as an 8-bit grey plane of the preview's width
			// and height.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);
			// zbar returns 0 when nothing was decoded.
			int result = scanner.scanImage(barcode);

			// Acts only when zbar found something and no barcode has been handled yet; a frame
			// holding more than one symbol is skipped as a whole.
			if (result != 0 && !hasScanned) {
				SymbolSet syms = scanner.getResults();
				if (syms.size() == 1) {
					for (Symbol sym : syms) {
						// Accepts a symbol with quality above 10, or any QR code whatever its
						// quality.
						if (sym.getQuality() > 10 || sym.getType() == Symbol.QRCODE) {
							Log.e("SCAN", "here : " + sym.getQuality() + " "+ sym.getType());
							barcodeData = sym.getData();

							// Codes with a periodical, book or local prefix stop here, after a
							// toast if the throttle allows one.
							if (!checkBarcodeForPeriodical(barcodeData)) {

								// First choice is GS1 validation, using the format name mapped
								// from the zbar symbol type.
								if (GS1Validator.validate(getActivity(), barcodeData, FormatToString.Map(sym.getType()))) {
									/* Go to details fragment */
									hasScanned = true;
									previewing = false;
									Log.v("SCAN", "caught barcode " + !hasScanned + " " + barcodeData + " " +
											GS1Validator
													.validate(getActivity(), barcodeData,
															FormatToString.Map(sym.getType())));

									Log.e("WTF", "data: " + barcodeData);
									Log.i("WTF", "TYPE: "
											+ FormatToString.Map(sym.getType())
											+ " 13 "
											+ sym.getType()
											+ " syms: "
											+ syms.size()
									);
									Log.e("VALIDATE", "Validating barcode(Result): "
											+ BarcodeValidator.validate(barcodeData)
											+ " "
											+ barcodeData
											+ " "
											+ scanner.getResults().size() + " " + sym.getQuality());


									Log.e("VALIDATE", "Validated model: " +
											GS1Validator
													.getValidatedModel(getActivity(), barcodeData,
															FormatToString.Map(sym.getType()))
													.getElementModels().get(0).getGroupHeader());

									// Takes the first element model's group header and replaces
									// each parenthesised part, plus one following space, with a
									// dot. For example "(01) 12345" becomes ".12345", which splits
									// into "" and "12345", so arr[1] is "12345". With no
									// parenthesised part, arr has one element and the raw
									// barcodeData is sent instead.
									String groupHeader = GS1Validator
											.getValidatedModel(getActivity(), barcodeData,
													FormatToString.Map(sym.getType())).
											getElementModels().get(0).getGroupHeader().replaceAll("\\(.*?\\) ?", ".");
									Log.i("VALIDATE", groupHeader);
									String arr[] = groupHeader.replaceAll("\\(.*?\\) ?", "\\.").split("\\.");

									Bundle args = new Bundle();
									args.putString("item_id", "1");
									args.putString("barcode_num", arr.length > 1 ? arr[1] : barcodeData);
									args.putString("barcode_format", FormatToString.Map(sym.getType()));
									DetailsFragment detailsFragment = new DetailsFragment();
									detailsFragment.setArguments(args);

									// Details go on the back stack under
									// "fragment_details_nametag", so Back returns to this
									// fragment.
									getActivity().getSupportFragmentManager()
											.beginTransaction()
											.replace(R.id.item_detail_container, detailsFragment)
											.addToBackStack("fragment_details_nametag")
											.commit();
								} else {
									Log.e("SCAN", "Custom_validator: " + BarcodeValidator.validate(barcodeData));
									// The code is not GS1-valid, but an Interleaved 2 of 5 code
									// that passes BarcodeValidator still goes to details.
									if (sym.getType() == Symbol.I25 && BarcodeValidator.validate(barcodeData)) {
										// previewing stays set on this path, so the autofocus loop
										// keeps running.
										hasScanned = true;
										Bundle args = new Bundle();
										args.putString("item_id", "1");
										args.putString("barcode_num", barcodeData);
										args.putString("barcode_format", FormatToString.Map(sym.getType()));
										DetailsFragment detailsFragment = new DetailsFragment();
										detailsFragment.setArguments(args);

										getActivity().getSupportFragmentManager()
												.beginTransaction()
												.replace(R.id.item_detail_container, detailsFragment)
												.addToBackStack("fragment_details_nametag")
												.commit();


									} else {
										// Anything else is recorded as an invalid entry dated
										// day.month.year, and the error report screen opens.
										hasScanned = true;
										Calendar cal = Calendar.getInstance();
										// Calendar.MONTH is zero-based, hence the plus one; day
										// and month are zero-padded to two digits and the year to
										// four.
										String date = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + "."
												+ String.format("%02d", cal.get(Calendar.MONTH) + 1) + "."
												+ String.format("%04d", cal.get(Calendar.YEAR));
										new DBHandler(getActivity()).addEntry("invalid", barcodeData, "", date, "0");
										Bundle args = new Bundle();
										args.putString("item_id", "1");
										args.putString("barcode_num", barcodeData);
										FragmentReportError reportErrorFragment = new FragmentReportError();
										reportErrorFragment.setArguments(args);

										getActivity().getSupportFragmentManager()
												.beginTransaction()
												.replace(R.id.item_detail_container, reportErrorFragment)
												.addToBackStack(null)
												.commit();
									}
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Lets one failed focus attempt schedule a single retry; doAutoFocus sets it back to true on
	 * each attempt, so failures retry every 500 ms until focus succeeds or previewing is cleared.
	 */
	boolean doOnce = true;
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			if (doOnce) {
				Log.e("zz", "success? " + success);
				if (!success) {

					autoFocusHandler.postDelayed(doAutoFocus, 500);
					doOnce = false;
				}
			}
		}
	};

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			// Skipped once releaseCamera or a GS1 match has cleared previewing; a null mCamera
			// after a failed open throws inside the try, and the exception is only printed.
			if (previewing) {
				try {
					mCamera.autoFocus(autoFocusCB);
					scanned = false;
					doOnce = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case Constants.REQUEST_PERMISSION_CAMERA: {
				// If request is cancelled, the result arrays are empty.
				boolean allGranted = grantResults.length > 0;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) allGranted = false;
				}

				if (allGranted) {
					// The permission is now held, so the camera is set up here, since onResume
					// skipped it.
					initCamera();
				} else {
					Toast toast = Toast.makeText(getActivity(), "Due to the fact that you've declined the required permissions we're unable to perform the desired action.", Toast.LENGTH_SHORT);
					TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
					if (v != null) v.setGravity(Gravity.CENTER);
					toast.show();
					// On refusal, a centred toast explains why, and the fragment is left through
					// the activity's back handling.
					getActivity().onBackPressed();
				}
			}
			break;
		}
	}

    /*
     * Check whether the barcode is from a periodical, a book or a local publication.
     * Periodical: starts with "977"; Book: starts with "978"; Local: starts with "20" - "29"
     */
	private boolean checkBarcodeForPeriodical(String barcode) {

		// Returns true, which makes the caller stop, for codes starting with 977, 978 or 20 to 29;
		// every other code returns false and goes on to validation. All three toasts share
		// lastTime, so together they show at most once every 10 seconds.
		String[] localPrefixes = {"20", "21", "22", "23", "24", "25", "26", "27", "28", "29"};

		boolean isValid = true;
		if (barcode.startsWith("977")) {
			// A lastTime of 0 means no toast has been shown yet, so the first one always appears.
			if (lastTime == 0 || checkTimeInterval()) {
				Toast.makeText(getActivity(), R.string.barcode_periodical, Toast.LENGTH_SHORT).show();
				lastTime = System.currentTimeMillis();
			}
		} else {
			if (barcode.startsWith("978")) {
				if (lastTime == 0 || checkTimeInterval()) {
					Toast.makeText(getActivity(), R.string.barcode_book, Toast.LENGTH_SHORT).show();
					lastTime = System.currentTimeMillis();
				}
			} else {
				isValid = false;
				for (int i = 0; i < localPrefixes.length; i++) {
					if (barcode.startsWith(localPrefixes[i])) {
						if (lastTime == 0 || checkTimeInterval()) {
							Toast.makeText(getActivity(), R.string.barcode_local, Toast.LENGTH_SHORT).show();
							lastTime = System.currentTimeMillis();
						}
						isValid = true;
					}
				}
			}
		}

		return isValid;
	}

	/**
	 * Time in milliseconds of the last prefix toast; it stays 0 until one is shown.
	 */
	long lastTime = 0;

	public boolean checkTimeInterval() {
		// Whole seconds since lastTime; true once at least 10 have passed.
		long interval = (System.currentTimeMillis() - lastTime) / 1000;
		// Integer division truncates: 9,999 ms gives 9 and returns false, while 10,000 ms gives 10
		// and returns true.
		if (interval >= 10) {
			return true;
		}
		return false;
	}
}
