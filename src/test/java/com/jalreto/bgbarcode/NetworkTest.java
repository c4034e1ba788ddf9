/*
 * Runs the app's network paths against StubServer through the real screens. signIn starts the
 * server and the main menu, then waits until App.token is set. typeCode opens the Type screen,
 * records its controller in started and sends a code, and waitFor polls the main looper while
 * requests finish. closeScreens tears down every controller afterwards. Report tests also use
 * takePhoto and send, which work with files in the app's picture folder and the server's report
 * folder, and history reads the title written to DBHandler.
 */
package com.jalreto.bgbarcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivityMain;
import com.jalreto.bgbarcode.activity.FragmentActivitySecond;
import com.jalreto.bgbarcode.adapters.GepirAdapter;
import com.jalreto.bgbarcode.constants.Constants;
import com.jalreto.bgbarcode.handlers.DBHandler;
import com.jalreto.bgbarcode.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The app against the stub server (stubs/server), through its own screens: sign-in at start,
 * product lookup and its branches, GEPIR, and error reports.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	/**
	 * The Robolectric application, used for strings, system services and the database.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every controller started here, the main menu first, so each one can be torn down after the
	 * test.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void signIn() throws Exception {
		StubServer.start();
		// the user has let the app use the camera, storage and location
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_CAMERA);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_FINE_LOCATION);
		// every test starts the app, which signs in
		App.token = null;
		started.add(Robolectric.buildActivity(FragmentActivityMain.class).setup());
		// The token request runs against the server; waitFor gives it up to 10 s.
		waitFor(() -> App.token != null);
	}

	/** Stopped screens leave the static permission bus, so no later test gets their events. */
	@After
	public void closeScreens() {
		for (ActivityController<?> screen : started) {
			// Pause, stop and destroy run in Android's lifecycle order, for each controller in the
			// order it was started.
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void productShownWithPagesAndHistory() throws Exception {
		Activity activity = typeCode("3800123000010");
		waitFor(() -> pager(activity).getAdapter() != null);
		ViewPager pages = pager(activity);
		// Five pages are expected, and the pager opens on page 1 rather than 0.
		assertEquals(5, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());
		// Pages are found by the tag VP plus their index; VP1 holds the product name.
		assertTrue(((TextView) pages.findViewWithTag("VP1")).getText().toString().contains("Yoghurt 3.6%"));
		// two image links and a null one, which is dropped
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.header_gallery)).getAdapter().getCount());
		// The product name becomes the history title for the code.
		assertEquals("Yoghurt 3.6%", history("3800123000010"));
		// a nutrient without a quantity is skipped, and the rest of the page still shows
		View nutrition = (View) pages.findViewWithTag("VP" + Constants.TAB_NUTRIENTS).getParent();
		assertEquals("", ((TextView) nutrition.findViewById(R.id.error_msg)).getText().toString());
	}

	@Test
	public void ownerPageShownWhenManagerIsNull() throws Exception {
		Activity activity = typeCode("3800123000027");
		waitFor(() -> pager(activity).getAdapter() != null);
		// Without a manager only two pages are built, and the owner page names the company.
		assertEquals(2, pager(activity).getAdapter().getCount());
		TextView owner = pager(activity).findViewWithTag("VP" + Constants.TAB_OWNER);
		assertTrue(owner.getText().toString().contains("Sample Dairy Ltd"));
	}

	@Test
	public void savedAllergenIsMarkedOnProductPages() throws Exception {
		// Saves milk as the user's allergen under data_allergen before the lookup.
		Util.saveData(app, "data_allergen", "[{\"id\":\"8\",\"request_name\":\"milk\",\"isInProduct\":\"1\"}]");
		Activity activity = typeCode("3800123000010");
		waitFor(() -> pager(activity).getAdapter() != null);
		ViewPager pages = pager(activity);
		// The match moves the pager to the allergens page and vibrates for 300 ms.
		assertEquals(Constants.TAB_ALLERGENS, pages.getCurrentItem());
		assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// the alert row first, then milk highlighted and gluten not; nuts (level 2) is left out
		LinearLayout rows = (LinearLayout) pages.findViewWithTag("VP" + Constants.TAB_ALLERGENS);
		assertEquals(3, rows.getChildCount());
		// The alert row has no lbl_name, and the milk row's parent gets a background as its
		// highlight.
		assertNull(rows.getChildAt(0).findViewById(R.id.lbl_name));
		assertEquals(app.getString(R.string.lbl_allergens_milk), ((TextView) rows.getChildAt(1).findViewById(R.id.lbl_name)).getText().toString());
		assertNotNull(((View) rows.getChildAt(1).findViewById(R.id.lbl_name).getParent()).getBackground());

		// On the product page, milk, the saved allergen, gets the blue icon and gluten the black
		// one.
		pages.setCurrentItem(Constants.TAB_PRODUCT);
		shadowOf(Looper.getMainLooper()).idle();
		LinearLayout icons = pages.findViewById(R.id.scroller_content);
		assertEquals(R.drawable.milk_blue, shadowOf(((ImageView) icons.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.gluten_black, shadowOf(((ImageView) icons.getChildAt(1)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void foreignCodeOpensGepirWithItsGln() throws Exception {
		Activity activity = typeCode("0614141000012");
		// The wait holds until the GEPIR fragment is shown and its list has an adapter.
		waitFor(() -> shown(activity) instanceof GepirDataFragment
				&& ((ListView) activity.findViewById(R.id.lv_gepir_data)).getAdapter() != null);
		ListView list = activity.findViewById(R.id.lv_gepir_data);
		assertEquals("0", ((GepirAdapter.GepirItem) list.getAdapter().getItem(0)).value);
		// Item 1 is expected to carry the GLN 0614141000005 for this code.
		assertEquals("0614141000005", ((GepirAdapter.GepirItem) list.getAdapter().getItem(1)).value);
	}

	@Test
	public void unknownCodeOpensReportScreenWithServerMessage() throws Exception {
		Activity activity = typeCode("3800123000997");
		waitFor(() -> shown(activity) instanceof FragmentReportError);
		assertTrue(shown(activity) instanceof FragmentReportError);
		// The report screen shows the server's message in place of the code.
		assertEquals("Product not found.", ((TextView) activity.findViewById(R.id.lbl_barcode)).getText().toString());
		// The code is still written to history, with the invalid_barcode text as its title.
		assertEquals(app.getString(R.string.invalid_barcode), history("3800123000997"));

		// a token the server no longer accepts: error 401 marks the code as valid
		App.token = "expired";
		Activity second = typeCode("3800123000010");
		waitFor(() -> shown(second) instanceof FragmentReportError);
		// The server's 401 message is shown, and txt_invalid reads the valid-code header.
		assertEquals("A valid bearer token is required", ((TextView) second.findViewById(R.id.lbl_barcode)).getText().toString());
		assertEquals(app.getString(R.string.header_valid_bc), ((TextView) second.findViewById(R.id.txt_invalid)).getText().toString());
	}

	@Test
	public void reportWithPhotoReachesServer() throws Exception {
		Activity activity = typeCode("12345678");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.6977);
		fix.setLongitude(23.3219);
		fix.setTime(System.currentTimeMillis());
		// A fix is in place before the report is sent, so its coordinates go into the form fields.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		File photo = takePhoto(activity, R.id.btn_addpic_1, "food-front.png");

		((EditText) activity.findViewById(R.id.et_description)).setText("Wrong name on the label");
		((EditText) activity.findViewById(R.id.et_email)).setText("shopper@mail.example");
		send(activity, "12345678");

		// The server keeps each report in a folder named after the code, with the form fields in a
		// properties file.
		File report = new File(StubServer.REPORTS, "12345678");
		Properties fields = new Properties();
		try (FileInputStream in = new FileInputStream(new File(report, "fields.properties"))) {
			fields.load(in);
		}
		assertEquals("12345678", fields.getProperty("gtin"));
		assertEquals("Wrong name on the label", fields.getProperty("description"));
		assertEquals("shopper@mail.example", fields.getProperty("email"));
		assertEquals("1", fields.getProperty("SignalizationType"));
		assertEquals(42.6977, Double.parseDouble(fields.getProperty("Latitude")), 1e-9);
		assertEquals(23.3219, Double.parseDouble(fields.getProperty("Longitude")), 1e-9);
		// The photo arrives byte for byte, named file1- plus the local file name, because it
		// filled the first slot.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(report, "file1-" + photo.getName()).toPath()));
	}

	@Test
	public void reportPicturesComeBackAfterRecreation() throws Exception {
		Activity activity = typeCode("12345671");
		// btn_report turns vf_error_report to child 1, the form, which must still be shown after
		// recreation.
		activity.findViewById(R.id.btn_report).performClick();
		takePhoto(activity, R.id.btn_addpic_1, "food-front.png");
		File back = takePhoto(activity, R.id.btn_addpic_2, "food-back.png");

		// the screen turns: both pictures are drawn again on the report page
		Activity turned = started.get(started.size() - 1).recreate().get();
		assertEquals(1, ((ViewFlipper) turned.findViewById(R.id.vf_error_report)).getDisplayedChild());
		LinearLayout strip = turned.findViewById(R.id.picture_content);
		// The second strip entry still has its remove button, so both pictures were restored.
		assertNotNull(strip.getChildAt(1).findViewById(R.id.bnt_remove));
		// removing the first picture leaves the second one to be sent
		strip.getChildAt(0).findViewById(R.id.bnt_remove).performClick();
		File[] files = send(turned, "12345671");
		assertEquals(1, files.length);
		assertArrayEquals(Files.readAllBytes(back.toPath()), Files.readAllBytes(files[0].toPath()));
	}

	@Test
	public void galleryPictureWithoutFilePathIsSent() throws Exception {
		Activity activity = typeCode("12345672");
		// A content URI with no file behind it; the resolver serves the PNG bytes for it.
		Uri picked = Uri.parse("content://media.example/images/7");
		byte[] png = Files.readAllBytes(new File("stubs/server/data/food-front.png").toPath());
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
		activity.findViewById(R.id.btn_addpic_1).performClick();
		// The positive button of the source dialog picks the gallery.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Delivers the picked URI as the result of the request the activity started.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, send(activity, "12345672").length);
	}

	@Test
	public void reportWithoutPhotoAsksForOne() throws Exception {
		Activity activity = typeCode("12345679");
		activity.findViewById(R.id.btn_send).performClick();
		assertEquals(app.getString(R.string.msg_add_photo), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inactiveProductWithoutCompanyDataOpensReportAsValidCode() throws Exception {
		Activity activity = typeCode("3800123000041");
		// An inactive product without company data is treated as a valid code: the report screen
		// shows the server's message under the valid-code header, and history is titled with the
		// invalid_barcode text.
		waitFor(() -> shown(activity) instanceof FragmentReportError);
		assertEquals("The product is not active.", ((TextView) activity.findViewById(R.id.lbl_barcode)).getText().toString());
		assertEquals(app.getString(R.string.header_valid_bc), ((TextView) activity.findViewById(R.id.txt_invalid)).getText().toString());
		assertEquals(app.getString(R.string.invalid_barcode), history("3800123000041"));

		// no active flag and no error object: the report screen opens and one history row is written
		Activity second = typeCode("3800123000065");
		waitFor(() -> shown(second) instanceof FragmentReportError);
		try (Cursor c = new DBHandler(app).getEntry("3800123000065")) {
			assertEquals(1, c.getCount());
		}
	}

	@Test
	public void inactiveProductWithCompanyDataIsShown() throws Exception {
		Activity activity = typeCode("3800123000058");
		waitFor(() -> pager(activity).getAdapter() != null);
		// With company data an inactive product still gets the details pages, and its name becomes
		// the history title.
		assertTrue(shown(activity) instanceof DetailsFragment);
		assertEquals("Ayran (withdrawn)", history("3800123000058"));
	}

	@Test
	public void noNetworkToasts() throws Exception {
		// The connectivity service reports no active network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int closedPort;
		// Binding to port 0 yields a free port, which closes again when the try ends, so nothing
		// listens on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Every connection goes through a proxy that isn't there, as when the device is offline.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(closedPort));
		try {
			Activity activity = typeCode("3800123000010");
			String offline = app.getString(R.string.text_no_internet_error);
			waitFor(() -> offline.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(offline, ShadowToast.getTextOfLatestToast());
			// The offline toast is shown while the details fragment stays in place.
			assertTrue(shown(activity) instanceof DetailsFragment);
		} finally {
			// Cleared in finally so a failed check does not send later tests through the dead
			// proxy.
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	/** Takes a photo for the slot through a camera app, which writes the PNG where it was asked to; returns its file. */
	private File takePhoto(Activity activity, int slot, String png) throws Exception {
		// A camera app that resolves ACTION_IMAGE_CAPTURE, so the capture intent has somewhere to
		// go.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.example";
		camera.activityInfo.name = "camera.example.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// FileProvider keeps the folders it has read for the process, and each test has its own
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		activity.findViewById(slot).performClick();
		// The negative button picks the camera; idling lets the app create the empty target file
		// and start the capture intent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent capture = shadowOf(activity).getNextStartedActivity();
		File photo = null;
		// The app's empty file in the pictures folder is the capture target; files from earlier
		// photos already hold data, so the zero-length one is picked.
		for (File f : app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
			if (f.length() == 0) photo = f;
		}
		// Acts as the camera: the PNG is written into the target file before the result comes
		// back.
		Files.copy(new File("stubs/server/data/" + png).toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// A camera that writes to a given output returns no data intent, hence null.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		return photo;
	}

	/** Sends the report on the code, none being there before, waits for the upload and returns the files that arrived. */
	private File[] send(Activity activity, String code) throws InterruptedException {
		// Deletes what an earlier send left in the code's report folder, so the files returned
		// come from this send only.
		File[] old = new File(StubServer.REPORTS, code).listFiles();
		for (int i = 0; old != null && i < old.length; i++) old[i].delete();
		activity.findViewById(R.id.btn_send).performClick();
		String sent = app.getString(R.string.text_toast_upload_successfull);
		// The success toast marks the end of the upload.
		waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
		// Only names that start with file are pictures; the form fields sit beside them.
		return new File(StubServer.REPORTS, code).listFiles((dir, name) -> name.startsWith("file"));
	}

	/** Opens the Type screen as the main menu does, types the code and sends it. */
	private Activity typeCode(String code) {
		// item_id 2 selects the Type screen; the controller goes into started so closeScreens
		// destroys it.
		ActivityController<FragmentActivitySecond> screen = Robolectric.buildActivity(FragmentActivitySecond.class,
				new Intent().putExtra("item_id", "2")).setup();
		started.add(screen);
		Activity activity = screen.get();
		((EditText) activity.findViewById(R.id.et_barcode)).setText(code);
		activity.findViewById(R.id.btn_send).performClick();
		// One idle hands the click to the app; the lookup result comes later, so callers wait for
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Fragment shown(Activity activity) {
		return ((FragmentActivitySecond) activity).getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
	}

	private static ViewPager pager(Activity activity) {
		return activity.findViewById(R.id.vp_articles);
	}

	/** The history title stored for the code. */
	private String history(String code) {
		try (Cursor c = new DBHandler(app).getEntry(code)) {
			assertTrue(c.moveToLast());
			// moveToLast picks the newest row, since a code may have been stored more than once.
			return c.getString(c.getColumnIndex(DBHandler.KEY_PRODUCT_NAME));
		}
	}

	/** Runs the main looper until the condition holds (real network I/O runs meanwhile), 10 s at most. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 400 rounds with a 25 ms sleep make up the 10 s; if the condition never holds the loop
		// simply ends, and the caller's next assertion reports it.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}
}
