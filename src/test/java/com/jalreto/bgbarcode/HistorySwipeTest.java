/*
 * Checks that swiping one history row open closes any other open row. swipe replays a
 * right-to-left drag on the ListView as raw touch events. isOpen reads how far the row's top view
 * has been translated.
 */
package com.jalreto.bgbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivitySecond;
import com.jalreto.bgbarcode.handlers.DBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** History rows through HistoryFragment and the swipe stand-in (delete: HistoryDeleteTest). */
@RunWith(RobolectricTestRunner.class)
public class HistorySwipeTest {
	/**
	 * Set by the test before swipe or isOpen runs; both read rows from it by position.
	 */
	private ListView list;

	/** Drags the row from right to left across the list, as a finger would. */
	private void swipe(int position) {
		View row = list.getChildAt(position);
		float y = row.getTop() + row.getHeight() / 2f;
		// The drag spans 80% of the width: on a 480-pixel list it runs from 432 to 48 in five
		// moves of 76.8 pixels, 10 ms apart, and the finger lifts at 60 ms.
		float from = list.getWidth() * 0.9f, to = list.getWidth() * 0.1f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
					from + (to - from) * i / 5, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, to, y, 0));
		// Lets any settle animation finish before the row is inspected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Whether the row's surface (the swipe layout's last child) has slid off its delete button. */
	private boolean isOpen(int position) {
		ViewGroup swipe = (ViewGroup) list.getChildAt(position).findViewById(R.id.swipe);
		View surface = swipe.getChildAt(swipe.getChildCount() - 1);
		float slid = -surface.getTranslationX();
		// A row counts as open only when it has slid left by exactly the width of the first child,
		// the button layer; a partly slid row is not open.
		return slid > 0 && slid == swipe.getChildAt(0).getWidth();
	}

	@Test
	public void swipeOpensOneRowAtATime() {
		DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
		db.addEntry("Older", "3800065711135", "EAN_13", "01.02.2024", "1");
		db.addEntry("Newer", "5901234123457", "EAN_13", "02.02.2024", "1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivitySecond.class)
				.putExtra("item_id", "3");
		FragmentActivitySecond activity = Robolectric.buildActivity(FragmentActivitySecond.class, intent).setup().get();
		list = (ListView) activity.findViewById(R.id.lv_allergies);
		// Both entries must be laid out as rows 0 (newer) and 1 (older) for the positions used
		// below.
		assertEquals(2, list.getChildCount());

		swipe(0);
		assertTrue(isOpen(0));
		swipe(1);
		assertTrue(isOpen(1));
		assertFalse(isOpen(0));
	}
}
