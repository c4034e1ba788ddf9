/*
 * Tests the start path and the main menu. The splash hands over to FragmentActivityMain, which
 * fetches a token behind a progress dialog. Phone buttons start FragmentActivitySecond with
 * item_id 1 to 4, and id 5 opens the info screen. A tablet layout swaps fragments in its own
 * detail pane, and the language buttons change the texts and store the choice. Async requests wait
 * in a paused executor that each test runs or leaves alone.
 */
package com.jalreto.bgbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivityMain;
import com.jalreto.bgbarcode.constants.Constants;
import com.jalreto.bgbarcode.activity.FragmentActivitySecond;
import com.jalreto.bgbarcode.activity.SplashActivity;
import com.jalreto.bgbarcode.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Locale;

import stubserver.StubServer;

/** Start, the main menu (phone and tablet), the language buttons and the info screen. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/** Holds the app's requests (the token at start) until a test runs them. */
	private final PausedExecutorService network = new PausedExecutorService();

	/**
	 * Before each test, queued async tasks go to the paused executor, and camera and location
	 * permissions are granted so no screen stops to ask.
	 */
	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(network);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_CAMERA);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_FINE_LOCATION);
	}

	@After
	public void restoreLocale() {
		// The language test can change the default locale, so it is set back to let later tests
		// start in English.
		Locale.setDefault(Locale.US);
	}

	@Test
	public void splashHandsOverToMainMenuWhichGetsToken() throws Exception {
		StubServer.start();
		// Cleared so the check after runAll shows that this start fetched the token.
		App.token = null;
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView picture = (ImageView) splash.findViewById(R.id.img_splash);
		assertEquals(R.drawable.bg_splash_mobile, shadowOf(picture.getDrawable()).getCreatedFromResId());
		// At 1.9 s the splash has started nothing; by 2 s it has started the main menu and is
		// finishing, so its delay lies between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(FragmentActivityMain.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// The main menu is built from the same intent the splash sent.
		Robolectric.buildActivity(FragmentActivityMain.class, next).setup();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Runs the queued token request; idling afterwards delivers its result, which sets
		// App.token and closes the dialog.
		network.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(App.token);
		assertFalse(progress.isShowing());
	}

	@Test
	public void phoneMenuButtonsOpenTheirScreens() {
		FragmentActivityMain main = Robolectric.buildActivity(FragmentActivityMain.class).setup().get();
		int[] buttons = {R.id.btn_scan, R.id.btn_type, R.id.btn_history, R.id.btn_allergies};
		Class<?>[] screens = {ScanFragment.class, TypeFragment.class, HistoryFragment.class, AllergiesFragment.class};
		// Button i starts the second activity with item_id i + 1; the test then builds that
		// activity to find the fragment the id selects.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent opened = shadowOf(main).getNextStartedActivity();
			assertEquals(FragmentActivitySecond.class.getName(), opened.getComponent().getClassName());
			assertEquals(String.valueOf(i + 1), opened.getStringExtra("item_id"));
			assertEquals(screens[i], detailOf(Robolectric.buildActivity(FragmentActivitySecond.class, opened).setup().get()).getClass());
		}
	}

	@Test
	public void infoScreenOpensFromItsId() {
		Intent info = new Intent().putExtra("item_id", "5");
		FragmentActivitySecond second = Robolectric.buildActivity(FragmentActivitySecond.class, info).setup().get();
		assertEquals(InfoFragment.class, detailOf(second).getClass());
		// The info fragment has a view, so its layout was inflated.
		assertNotNull(detailOf(second).getView());
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletListSwitchesDetailPane() {
		// The sw600dp-land qualifier selects the two-pane layout, with the menu list and the
		// detail container in one activity.
		FragmentActivityMain main = Robolectric.buildActivity(FragmentActivityMain.class).setup().get();
		assertEquals(ScanFragment.class, detailOf(main).getClass());
		ListView menu = (ListView) main.findViewById(R.id.lv_menu);
		// Five rows: Scan, shown at start, then Type, History, Allergies and Info at rows 1 to 4.
		assertEquals(5, menu.getAdapter().getCount());
		Class<?>[] screens = {TypeFragment.class, HistoryFragment.class, AllergiesFragment.class, InfoFragment.class};
		for (int row = 1; row <= 4; row++) {
			// Clicks a view built by the adapter rather than a laid-out child, then idles so the
			// fragment transaction commits.
			menu.getAdapter().getView(row, null, menu).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(screens[row - 1], detailOf(main).getClass());
		}
	}

	@Test
	public void languageButtonsSwitchTextsAndAreKept() {
		FragmentActivityMain main = Robolectric.buildActivity(FragmentActivityMain.class).setup().get();
		main.findViewById(R.id.btn_bg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Сканирай", ((TextView) main.findViewById(R.id.lbl_scan)).getText().toString());
		assertEquals("bg", Util.getData(main, "data_lang", "-1"));

		// A fresh activity under the US locale still shows the Bulgarian label, so the stored
		// data_lang value decides the language at start.
		Locale.setDefault(Locale.US);
		FragmentActivityMain restarted = Robolectric.buildActivity(FragmentActivityMain.class).setup().get();
		assertEquals("Сканирай", ((TextView) restarted.findViewById(R.id.lbl_scan)).getText().toString());

		restarted.findViewById(R.id.btn_eng).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Scan", ((TextView) restarted.findViewById(R.id.lbl_scan)).getText().toString());
		assertEquals("eng", Util.getData(restarted, "data_lang", "-1"));
	}

	private static Fragment detailOf(android.support.v4.app.FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
	}
}
