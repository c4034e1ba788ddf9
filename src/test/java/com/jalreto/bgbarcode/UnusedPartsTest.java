package com.jalreto.bgbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.adapters.HistoryAdapter;
import com.jalreto.bgbarcode.adapters.MenuAdapter;
import com.koushikdutta.urlimageviewhelper.UrlLruCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Parts that no screen uses but that must work when called. */
@RunWith(RobolectricTestRunner.class)
public class UnusedPartsTest {

	@Test
	public void adaptersShowOneRowPerEntryLabelledByPosition() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(activity);
		ArrayList<JSONObject> entries = new ArrayList<JSONObject>(Arrays.asList(new JSONObject(), new JSONObject()));

		HistoryAdapter history = new HistoryAdapter(activity, R.layout.item_history, entries);
		assertEquals(2, history.getCount());
		assertEquals("1", ((TextView) history.getView(1, null, list).findViewById(R.id.txt_name)).getText().toString());
		assertEquals(0, new HistoryAdapter(activity, R.layout.item_history, null).getCount());

		MenuAdapter menu = new MenuAdapter(activity, R.layout.item_allergies, entries);
		assertEquals(2, menu.getCount());
		assertEquals("1", ((TextView) menu.getView(1, null, list).findViewById(R.id.txt_product)).getText().toString());
	}

	@Test
	public void urlCacheWeighsBitmapsByBytes() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		UrlLruCache cache = new UrlLruCache(2 * 10 * 10 * 4);
		for (String url : new String[]{"a", "b", "c"}) {
			cache.put(url, new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		}
		assertNull(cache.get("a"));
		assertNotNull(cache.get("b"));
		assertNotNull(cache.get("c"));
	}
}
