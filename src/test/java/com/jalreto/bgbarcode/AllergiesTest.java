/*
 * Each test starts FragmentActivitySecond through Robolectric and works on the rows of its
 * lv_allergies list. The saved preferences belong to the application context, so a second activity
 * started in the same test reads what the first one saved. The first test toggles rows and checks
 * the result through Util.checkAllergen and a fresh screen. The second test saves the list before
 * the screen starts.
 */
package com.jalreto.bgbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivitySecond;
import com.jalreto.bgbarcode.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Allergies screen: toggles saved as data_allergen and read back by Util.checkAllergen. */
@RunWith(RobolectricTestRunner.class)
public class AllergiesTest {

	private static ActivityController<FragmentActivitySecond> start() {
		// The extra item_id "4" makes this activity show the screen that holds lv_allergies.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivitySecond.class)
				.putExtra("item_id", "4");
		// setup() takes the activity through create, start and resume, so the list rows exist when
		// the test looks at them.
		return Robolectric.buildActivity(FragmentActivitySecond.class, intent).setup();
	}

	/**
	 * The list is found again each time, because every start makes a new activity with its own
	 * list.
	 */
	private static ListView list(ActivityController<FragmentActivitySecond> c) {
		return (ListView) c.get().findViewById(R.id.lv_allergies);
	}

	@Test
	public void togglesAreSavedAndReadBack() {
		Context context = RuntimeEnvironment.getApplication();
		ActivityController<FragmentActivitySecond> c = start();
		// Default order: soybeans, eggs, gluten ...
		View eggs = list(c).getChildAt(1);
		// Eggs is tapped once and ends up on. Soybeans is tapped twice and ends up off again.
		// Gluten is never tapped and stays off.
		eggs.findViewById(R.id.tbtn_allergic).performClick();
		View soybeans = list(c).getChildAt(0);
		soybeans.findViewById(R.id.tbtn_allergic).performClick();
		soybeans.findViewById(R.id.tbtn_allergic).performClick();
		// A checked row shows the blue variant of its icon.
		assertEquals(R.drawable.eggs_blue,
				shadowOf(((ImageView) eggs.findViewById(R.id.iv_product)).getDrawable()).getCreatedFromResId());
		// The activity is torn down before the preferences are read, so the checks hold whether
		// the screen saves on each tap or when it closes.
		c.pause().stop().destroy();

		assertTrue(Util.checkAllergen(context, "eggs"));
		assertFalse(Util.checkAllergen(context, "soybeans"));
		assertFalse(Util.checkAllergen(context, "gluten"));

		// Read back by the screen too.
		View row = list(start()).getChildAt(1);
		assertTrue(((ToggleButton) row.findViewById(R.id.tbtn_allergic)).isChecked());
	}

	@Test
	public void unknownAllergenNameBindsWithoutResources() {
		Context context = RuntimeEnvironment.getApplication();
		// This is saved before the screen starts, so the screen binds these two entries instead of
		// the default list. Kiwi has no icon or label resource.
		Util.saveData(context, "data_allergen", "[{\"id\":\"0\",\"request_name\":\"kiwi\",\"isInProduct\":\"1\"},"
				+ "{\"id\":\"1\",\"request_name\":\"milk\",\"isInProduct\":\"0\"}]");
		ListView lv = list(start());

		// getId finds no kiwi_blue nor lbl_allergens_kiwi: the row gets no icon, the rest still binds.
		View kiwi = lv.getChildAt(0);
		// getId returns 0 for the missing kiwi_blue, so no drawable is set.
		assertNull(((ImageView) kiwi.findViewById(R.id.iv_product)).getDrawable());
		// The text colour is still applied to the kiwi row even though it has no resources.
		assertEquals(ContextCompat.getColor(context, R.color.blue_green),
				((TextView) kiwi.findViewById(R.id.txt_product)).getCurrentTextColor());
		// The milk row after kiwi binds as usual and takes its label from the string resource.
		assertEquals(context.getString(R.string.lbl_allergens_milk),
				((TextView) lv.getChildAt(1).findViewById(R.id.txt_product)).getText().toString());
		assertTrue(Util.checkAllergen(context, "kiwi"));
		assertFalse(Util.checkAllergen(context, "milk"));
	}
}
