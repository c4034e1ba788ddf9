package com.jalreto.bgbarcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivitySecond;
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

/** History: deleting a row removes exactly that entry, on screen and in the database. */
@RunWith(RobolectricTestRunner.class)
public class HistoryDeleteTest {

	@Test
	public void deleteRemovesTappedRowOnly() {
		DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
		db.addEntry("A", "1111", "EAN13", "01.01.2020", "1");
		db.addEntry("B", "2222", "EAN13", "02.01.2020", "1");
		db.addEntry("C", "3333", "EAN13", "03.01.2020", "1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivitySecond.class)
				.putExtra("item_id", "3");
		FragmentActivitySecond activity = Robolectric.buildActivity(FragmentActivitySecond.class, intent)
				.setup().get();
		ListView lv = (ListView) activity.findViewById(R.id.lv_allergies);
		assertEquals(Arrays.asList("3333", "2222", "1111"), shownCodes(lv));

		lv.getChildAt(1).findViewById(R.id.btn_delete).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertEquals(Arrays.asList("3333", "1111"), shownCodes(lv));
		List<String> stored = new ArrayList<String>();
		Cursor cursor = db.getAllEntries();
		while (cursor.moveToNext()) {
			stored.add(cursor.getString(cursor.getColumnIndex("code")));
		}
		cursor.close();
		assertEquals(Arrays.asList("1111", "3333"), stored);
	}

	private static List<String> shownCodes(ListView lv) {
		List<String> codes = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			codes.add(((TextView) lv.getChildAt(i).findViewById(R.id.txt_barcode)).getText().toString());
		}
		return codes;
	}
}
