/*
 * Tests the History screen, opened with item_id 3, against rows written straight into DBHandler.
 * The list shows the rows newest first. A row's delete button removes that code from both the list
 * and the table. Tapping a row opens DetailsFragment or FragmentReportError with the tapped code
 * as barcode_num.
 */
package com.jalreto.bgbarcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivitySecond;
import com.jalreto.bgbarcode.constants.Constants;
import com.jalreto.bgbarcode.handlers.DBHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** History: a tap opens the entry; deleting a row removes exactly that entry, on screen and in the database. */
@RunWith(RobolectricTestRunner.class)
public class HistoryDeleteTest {

	@Test
	public void deleteRemovesTappedRowOnly() {
		DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
		// Three entries are added oldest first; afterwards only their codes are compared.
		db.addEntry("A", "1111", "EAN13", "01.01.2020", "1");
		db.addEntry("B", "2222", "EAN13", "02.01.2020", "1");
		db.addEntry("C", "3333", "EAN13", "03.01.2020", "1");
		FragmentActivitySecond activity = openHistory();
		ListView lv = (ListView) activity.findViewById(R.id.lv_allergies);
		// Newest first, so the last entry added is the top row.
		assertEquals(Arrays.asList("3333", "2222", "1111"), shownCodes(lv));

		// Row 1 is 2222, the middle entry, so a wrong index would remove a neighbour and change
		// both lists.
		lv.getChildAt(1).findViewById(R.id.btn_delete).performClick();
		// Advances the main looper two seconds, so any delayed work the delete posted has run
		// before the list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertEquals(Arrays.asList("3333", "1111"), shownCodes(lv));
		List<String> stored = new ArrayList<String>();
		// getAllEntries is expected to return rows in insertion order, the reverse of the screen,
		// so 1111 comes before 3333.
		Cursor cursor = db.getAllEntries();
		while (cursor.moveToNext()) {
			stored.add(cursor.getString(cursor.getColumnIndex("code")));
		}
		cursor.close();
		assertEquals(Arrays.asList("1111", "3333"), stored);
	}

	@Test
	public void tapOpensDetailsForValidCodeAndReportOtherwise() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_CAMERA);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_FINE_LOCATION);
		// the product lookup stays queued, so its result does not replace the screen
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
		// Added first, so it is shown as the lower row, index 1; its code 12345 is expected to
		// open the report screen.
		db.addEntry("invalid", "12345", "", "01.01.2020", "0");
		db.addEntry("A", "5901234123457", "EAN_13", "02.01.2020", "1");
		FragmentActivitySecond activity = openHistory();
		ListView lv = (ListView) activity.findViewById(R.id.lv_allergies);
		lv.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
		assertEquals(FragmentReportError.class, shown.getClass());
		assertEquals("12345", shown.getArguments().getString("barcode_num"));

		// Returns to the history list and fetches its ListView again before tapping the newer row
		// at index 0.
		activity.getSupportFragmentManager().popBackStackImmediate();
		shadowOf(Looper.getMainLooper()).idle();
		lv = (ListView) activity.findViewById(R.id.lv_allergies);
		lv.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shown = activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
		assertEquals(DetailsFragment.class, shown.getClass());
		assertEquals("5901234123457", shown.getArguments().getString("barcode_num"));
	}

	/** The History screen, as the menu's History button opens it. */
	private static FragmentActivitySecond openHistory() {
		// Only the item_id extra selects the screen; setup takes the activity through create,
		// start and resume before the list is read.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivitySecond.class)
				.putExtra("item_id", "3");
		return Robolectric.buildActivity(FragmentActivitySecond.class, intent).setup().get();
	}

	/**
	 * Reads the txt_barcode text of each row view currently laid out, top to bottom; rows off
	 * screen are not counted.
	 */
	private static List<String> shownCodes(ListView lv) {
		List<String> codes = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			codes.add(((TextView) lv.getChildAt(i).findViewById(R.id.txt_barcode)).getText().toString());
		}
		return codes;
	}
}
