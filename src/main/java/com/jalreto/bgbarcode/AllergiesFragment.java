/*
 * Shows the user's allergen list in a ListView and keeps it between sessions. onCreateView fills a
 * list of JSON objects through initList. The list comes either from the JSON array string stored
 * under data_allergen via Util.getData, or from fourteen default entries whose isInProduct is "0".
 * That same list object is handed to AllergiesAdapter. onDestroy serializes the list back to a
 * JSON array under the same key, so changes made to the shared objects are what the next initList
 * reads.
 */
package com.jalreto.bgbarcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.adapters.AllergiesAdapter;
import com.jalreto.bgbarcode.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllergiesFragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * Backing list shared with the adapter and written out in onDestroy; a new one is created in
	 * each onCreateView.
	 */
	private ArrayList<JSONObject> list;

	private ListView lv_allergies;

	private MenuContent.MenuItem mItem;

	/**
	 * Mandatory constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public AllergiesFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_allergies, container,
				false);
		lv_allergies = (ListView) rootView.findViewById(R.id.lv_allergies);
		// The list must exist before initList appends to it and before the adapter receives it,
		// since the adapter is given this exact object.
		list = new ArrayList<JSONObject>();
		initList();
		AllergiesAdapter adapter = new AllergiesAdapter(getActivity(), R.layout.item_allergies, list);
		lv_allergies.setAdapter(adapter);
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Each JSONObject in the list becomes one array element, giving the same string format
		// that initList parses back.
		JSONArray ja = new JSONArray(list);
		Util.saveData(getActivity(), "data_allergen", ja.toString());
		super.onDestroy();
	}

	private void initList() {
		// The "" default makes a never-saved key fall through to the default entries below.
		String data_allergen = Util.getData(getActivity(), "data_allergen", "");
		// Any string of three characters or fewer counts as no saved data; for example a stored
		// "[]" has length 2, so the full default list is loaded again.
		if (data_allergen.length() > 3) {
			// Has previous values
			try {
				JSONArray json_array_allergen = new JSONArray(data_allergen);
				for (int i = 0; i < json_array_allergen.length(); i++) {
					// The cast throws for an element that is not an object; the catch stops the
					// loop, keeping any entries already added.
					JSONObject json_obj = (JSONObject) json_array_allergen.get(i);
					list.add(json_obj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Doesn't have previous values
			list.add(initAllergens("0", "soybeans", "0"));
			list.add(initAllergens("1", "eggs", "0"));
			list.add(initAllergens("2", "gluten", "0"));
			list.add(initAllergens("3", "celery", "0"));
			list.add(initAllergens("4", "nuts", "0"));
			list.add(initAllergens("5", "fish", "0"));
			list.add(initAllergens("6", "mustard", "0"));
			list.add(initAllergens("7", "peanuts", "0"));
			list.add(initAllergens("8", "milk", "0"));
			list.add(initAllergens("9", "sesame", "0"));
			list.add(initAllergens("10", "molluscs", "0"));
			list.add(initAllergens("11", "lupin", "0"));
			list.add(initAllergens("12", "crustaceans", "0"));
			list.add(initAllergens("13", "sulphur_dioxide", "0"));
		}
	}

	/**
	 * Builds one entry from three string fields; on a JSONException it returns null, and the
	 * caller adds that null to the list as is.
	 */
	private JSONObject initAllergens(String id, String request_name,
			String isInProduct) {
		JSONObject json_obj;
		try {
			json_obj = new JSONObject();
			json_obj.put("id", id);
			json_obj.put("request_name", request_name);
			json_obj.put("isInProduct", isInProduct);
			return json_obj;
		} catch (Exception e) {
			return null;
		}
	}
}
