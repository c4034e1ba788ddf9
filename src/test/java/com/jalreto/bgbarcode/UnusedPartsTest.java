/*
 * Tests classes that no screen calls: two list adapters, the image uploader and the URL image
 * cache. The adapter test uses a bare activity and checks the row count and the label of the
 * second row. The uploader test starts the stub server and lets the main activity's queued network
 * tasks finish on a paused executor. It then uploads a generated PNG with one text field and
 * checks the files the stub server saved. The cache test puts three bitmaps into a cache bounded
 * by bytes and checks which one was evicted.
 */
package com.jalreto.bgbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivityMain;
import com.jalreto.bgbarcode.adapters.HistoryAdapter;
import com.jalreto.bgbarcode.adapters.MenuAdapter;
import com.jalreto.bgbarcode.asyncs.ImageUploader;
import com.jalreto.bgbarcode.constants.Constants;
import com.jalreto.bgbarcode.models.KeyValuePair;
import com.koushikdutta.urlimageviewhelper.UrlLruCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import stubserver.StubServer;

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
		// Position 1 shows "1": the label comes from the position, since the JSONObjects are
		// empty.
		assertEquals("1", ((TextView) history.getView(1, null, list).findViewById(R.id.txt_name)).getText().toString());
		// A null list gives a count of zero rather than an error.
		assertEquals(0, new HistoryAdapter(activity, R.layout.item_history, null).getCount());

		MenuAdapter menu = new MenuAdapter(activity, R.layout.item_allergies, entries);
		assertEquals(2, menu.getCount());
		assertEquals("1", ((TextView) menu.getView(1, null, list).findViewById(R.id.txt_product)).getText().toString());
	}

	@Test
	public void imageUploaderSendsFieldsAndPhoto() throws Exception {
		StubServer.start();
		PausedExecutorService network = new PausedExecutorService();
		// AsyncTasks go to this executor and run only when runAll is called, which makes each
		// network step explicit.
		ShadowPausedAsyncTask.overrideExecutor(network);
		FragmentActivityMain main = Robolectric.buildActivity(FragmentActivityMain.class).setup().get();
		// Runs the tasks the main activity queued at start, then idles the main looper so their
		// results are delivered.
		network.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		File gallery = new File(main.getCacheDir(), "shelf.png");
		try (FileOutputStream out = new FileOutputStream(gallery)) {
			// A 40x30 PNG in the cache dir serves as the gallery photo.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The bearer header uses App.token as it stands after those tasks ran.
		List<KeyValuePair<String, String>> headers = Collections.singletonList(new KeyValuePair<String, String>("Authorization", "Bearer " + App.token));
		ImageUploader uploader = new ImageUploader(main, Collections.singletonList(new KeyValuePair<String, String>("description", "Torn label")),
				headers, new KeyValuePair<String, String>(Constants.KEY_IMAGE_GALLERY, gallery.getPath()), "file");
		// execute only queues the task; runAll below performs the request, so get() then returns
		// without waiting.
		AsyncTask<String, Void, String> upload = uploader.execute("https://api.product-registry.example/api/registry/signal/4006381333931");
		network.runAll();
		String answer = upload.get();
		// The reply is a JSON array, and the test requires its first object's status to be 0.
		assertEquals(0, new JSONArray(answer).getJSONObject(0).getInt("status"));
		// The report directory is named after the last path segment of the upload address.
		File report = new File(StubServer.REPORTS, "4006381333931");
		Properties fields = new Properties();
		try (FileInputStream in = new FileInputStream(new File(report, "fields.properties"))) {
			fields.load(in);
		}
		assertEquals("Torn label", fields.getProperty("description"));
		// Exactly one saved file may carry the file1- prefix and the _temp.jpg suffix, matching
		// the single photo sent.
		assertEquals(1, report.list((dir, name) -> name.startsWith("file1-") && name.endsWith("_temp.jpg")).length);
	}

	@Test
	public void urlCacheWeighsBitmapsByBytes() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// Room for two 10x10 ARGB_8888 bitmaps at 4 bytes per pixel: 2*10*10*4 = 800 bytes.
		UrlLruCache cache = new UrlLruCache(2 * 10 * 10 * 4);
		for (String url : new String[]{"a", "b", "c"}) {
			cache.put(url, new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		}
		// Each bitmap weighs 400 bytes, so putting c raises the total to 1200 and evicts the least
		// recently used entry, a.
		assertNull(cache.get("a"));
		assertNotNull(cache.get("b"));
		assertNotNull(cache.get("c"));
	}
}
