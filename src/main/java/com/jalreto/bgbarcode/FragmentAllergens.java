/*
 * Lists the allergens of one product, read from the allergens array inside the JSON string passed
 * as the fragment_data argument. buildUI matches each allergen name against fourteen localized
 * string resources to pick a label, a tag name and an icon. It adds a row for each match whose
 * containment level is not 2. inflateComponent gets Util.checkAllergen's answer for the tag as a
 * string. For a "true" row it highlights the row and, once per build thanks to hasAllergens,
 * inserts a warning message at the top and plays a sound and vibration. When no row is added or
 * the JSON cannot be parsed, a not-found message is shown instead.
 */
package com.jalreto.bgbarcode;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAllergens extends Fragment {
	private TextView error_msg;
	private LinearLayout content;

	private boolean hasAllergens = false;// To prevent multiple alerting of user
											// with vibration of his device
	
	public static FragmentAllergens newInstance(int pos, JSONObject obj) {
		FragmentAllergens f = new FragmentAllergens();
		// Supply data input as an argument.
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		args.putString("fragment_data", obj.toString());
		f.setArguments(args);

		return f;
	}

	
	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them; the data
	 * comes back through the saved arguments.
	 */
	public FragmentAllergens(){}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_row_data, container, false);
		content = (LinearLayout) v.findViewById(R.id.content);
		error_msg = (TextView) v.findViewById(R.id.error_msg);

		// Get data input as an argument.

		Bundle args = getArguments();
		// Without both arguments, no rows are built and no error text is set.
		if (args != null && args.containsKey("pos")
				&& args.containsKey("fragment_data")) {
			int pos = args.getInt("pos");
			String json = args.getString("fragment_data");

			// Set variables and values
			buildUI(json, content, inflater);
			// For example position 2 gives the tag "VP2".
			content.setTag("VP" + pos);
		}
		return v;
	}

	private void buildUI(String json, LinearLayout lay_content,
			LayoutInflater inflater) {

		JSONObject json_obj;
		JSONArray json_array_allergen;

		try {
			// Reset so that each build can insert the warning message and alert once again.
			hasAllergens = false;
			json_obj = new JSONObject(json);
			// optString returns "" when allergens is missing; parsing "" throws JSONException,
			// which lands in the catch and shows error_not_found.
			json_array_allergen = new JSONArray(json_obj.optString("allergens"));

			Log.v("ALLERGEN", "in fragment(json_data): " + json_obj);
			Log.v("ALLERGEN", "in fragment(allergen): " + json_array_allergen);

			Resources res = getResources();

			if (json_array_allergen.length() > 0) {
				String allergenLbl = "", allergenTagName = "";
				int allergenResId = -1;
				JSONObject jsonObjAllergen = null;
				for (int i = 0; i < json_array_allergen.length(); i++) {
					// An element that is not an object is skipped.
					jsonObjAllergen = json_array_allergen.optJSONObject(i);
					if (jsonObjAllergen != null) {
						String allergenName = jsonObjAllergen.optString("allergenName");
						// A level code of 2 hides the allergen (see the display check below).
						// An absent level reads as 0, so the allergen is shown.
						int containmentLevel = jsonObjAllergen.optInt("levelOfContainmentCodeId");
						// Reset for each element, so a name that matches nothing leaves the label
						// empty and adds no row instead of reusing the previous match.
						allergenLbl = "";
						allergenTagName = "";
						allergenResId = -1;

						// Names are compared exactly against the localized allergens_* strings, so
						// a name that differs in case or spacing matches none of them.
						if (allergenName.equals(getResources().getString(R.string.allergens_soybeans))) {
							allergenLbl = res.getString(R.string.lbl_allergens_soybeans);
							allergenTagName = "soybeans";
							allergenResId = R.drawable.soybeans_black;
						} else if (allergenName.equals(getResources().getString(R.string.allergens_eggs))) {
							allergenLbl = res.getString(R.string.lbl_allergens_eggs);
							allergenTagName = "eggs";
							allergenResId = R.drawable.eggs_black;
						} else if (allergenName.equals(getResources().getString(R.string.allergens_gluten))) {
							allergenLbl = res.getString(R.string.lbl_allergens_gluten);
							allergenTagName = "gluten";
							allergenResId = R.drawable.gluten_black;
						} else if (allergenName.equals(getResources().getString(R.string.allergens_celery))) {
							allergenLbl = res.getString(R.string.lbl_allergens_celery);
							allergenTagName = "celery";
							allergenResId = R.drawable.celery_black;
						} else if (allergenName.equals(getResources().getString(R.string.allergens_nuts))) {
							allergenLbl = res.getString(R.string.lbl_allergens_nuts);
							allergenTagName = "nuts";
							allergenResId = R.drawable.nuts_black;
						} else if (allergenName.equals(getResources().getString(R.string.allergens_fish))) {
							allergenLbl = res.getString(R.string.lbl_allergens_fish);
							allergenTagName = "fish";
							allergenResId = R.drawable.fish_black;
						} else if (allergenName.equals(getResources().getString(R.string.allergens_mustard))) {
							allergenLbl = res.getString(R.string.lbl_allergens_mustard);
							allergenTagName = "mustard";
							allergenResId = R.drawable.mustard_black;
						} else if (allergenName.equals(getResources().getString(R.string.allergens_peanuts))) {
							allergenLbl = res.getString(R.string.lbl_allergens_peanuts);
							allergenTagName = "peanuts";
							allergenResId = R.drawable.peanuts_black;
						} else if (allergenName.equals(getResources().getString(R.string.allergens_milk))) {
							allergenLbl = res.getString(R.string.lbl_allergens_milk);
							allergenTagName = "milk";
							allergenResId = R.drawable.milk_black;
						} else if (allergenName.equals(getResources().getString(R.string.allergens_sesame))) {
							allergenLbl = res.getString(R.string.lbl_allergens_sesame);
							allergenTagName = "sesame";
							allergenResId = R.drawable.sesame_black;
						} else if (
						        allergenName.equals(getResources().getString(R.string.allergens_molluscs))) {
                            allergenLbl = res.getString(R.string.lbl_allergens_molluscs);
                            allergenTagName = "molluscs";
                            allergenResId = R.drawable.molluscs_black;
                        } else if (
						        allergenName.equals(getResources().getString(R.string.allergens_lupin))) {
                            allergenLbl = res.getString(R.string.lbl_allergens_lupin);
                            allergenTagName = "lupin";
                            allergenResId = R.drawable.lupin_black;
                        } else if (	
						        allergenName.equals(getResources().getString(R.string.allergens_crustaceans))) {
                            allergenLbl = res.getString(R.string.lbl_allergens_crustaceans);
                            allergenTagName = "crustaceans";
                            allergenResId = R.drawable.crustaceans_black;
                        } else if (	
						        allergenName.equals(getResources().getString(R.string.allergens_sulphur_dioxide))) {
                            allergenLbl = res.getString(R.string.lbl_allergens_sulphur_dioxide);
                            allergenTagName = "sulphur_dioxide";
                            allergenResId = R.drawable.sulphur_dioxide_black;
                        }

						// Check to see what to display
						if (!allergenLbl.equals("") && containmentLevel != 2) {
							// The tag name passed is one of the same strings AllergiesFragment
							// stores as request_name. checkAllergen's result is turned into text
							// so that inflateComponent can compare it with "true".
							lay_content.addView(inflateComponent(inflater, allergenLbl,
									""+ Util.checkAllergen(getActivity(), allergenTagName), allergenResId, lay_content));
						}
					}
				}
				
				// The child count includes the warning message when one was inserted, but a
				// warning is only inserted together with a row, so zero still means no allergen
				// row was shown.
				if(lay_content.getChildCount() == 0)//if there's no allergens to display
					error_msg.setText(R.string.error_not_found);
			}
			else
				error_msg.setText(R.string.error_not_found);

		} catch (JSONException e) {

			e.printStackTrace();
			error_msg.setText(R.string.error_not_found);
		}

	}

	/**
	 * Builds one allergen row. When isUserAllergen is "true", the row's parent is highlighted, and for
	 * the first such row in a build the alert message is added and sound and vibration play.
	 */
	private View inflateComponent(LayoutInflater inflater, String label,
			String isUserAllergen, int resId, ViewGroup container) {
		// Inflated against the container without attaching; buildUI attaches the returned row,
		// while the warning message is attached here directly.
		View view = inflater.inflate(R.layout.row_allergen, container, false);
		ImageView ic_allergen = (ImageView) view.findViewById(R.id.ic_allergen);
		TextView lbl_name = (TextView) view.findViewById(R.id.lbl_name);
		// Only the exact text "true" highlights; any other result, such as "false", takes the
		// transparent branch.
		if (isUserAllergen.equals("true")) {
			// highlight item
			((View) lbl_name.getParent())
					.setBackgroundResource(R.drawable.shape_selected_allergie);
			if(!hasAllergens){
				View message = inflater.inflate(R.layout.row_allergic_message, container, false);
				// Index 0 keeps the message above every row, both those already added and those
				// appended later, since rows go to the end.
				container.addView(message, 0);
				hasAllergens = true;//mark it true so the msg about allergens shows once
				Util.playAllergenSound(getActivity());
				Util.vibrate(getActivity());
			}
			
		} else {
			// remove highlight from item
			((View) lbl_name.getParent())
					.setBackgroundResource(android.R.color.transparent);
		}
		ic_allergen.setImageResource(resId);
		lbl_name.setText(label);

		return view;
	}

}
