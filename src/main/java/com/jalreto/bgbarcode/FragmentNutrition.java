/*
 * Builds a nutrition table from the nutrition_facts object inside the JSON string passed as
 * fragment_data. buildUI adds label-and-value rows for serving size, servings per package,
 * reference intakes and alcohol strength when present and not the text "null". It then adds one
 * row per entry of nutrientInfoAttributes and a closing responsibility row. The energy nutrient
 * shows its stored quantity with the energyMeasurementCodeName unit plus a kilojoule figure
 * computed with Constants.KCAL_TO_KJ_VALUE. Other nutrients use the short gram unit. A missing or
 * empty nutrientInfoAttributes array, or any JSONException, shows the not-found message and leaves
 * rows already added in place.
 */
package com.jalreto.bgbarcode;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.constants.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNutrition extends Fragment {
	private TextView error_msg;
	private LinearLayout content;

	public static FragmentNutrition newInstance(int pos, JSONObject obj) {
		FragmentNutrition f = new FragmentNutrition();
		// Supply data input as an argument.
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		args.putString("fragment_data", obj.toString());
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_row_data, container, false);
		content = (LinearLayout) v.findViewById(R.id.content);
		error_msg = (TextView) v.findViewById(R.id.error_msg);

		// Get data input as an argument.
		Bundle args = getArguments();
		if (args != null && args.containsKey("pos") && args.containsKey("fragment_data")) {
			int pos = args.getInt("pos");
			String json = args.getString("fragment_data");

			// Set variables and values
			buildUI(json, content, inflater);
			content.setTag("VP" + pos);
		}
		return v;
	}

	private void buildUI(String json, LinearLayout lay_content,
			LayoutInflater inflater) {

		JSONObject json_obj;
		JSONObject json_nutrition;

		try {
			json_obj = new JSONObject(json);
			// optString gives "" when nutrition_facts is missing; parsing "" throws, so the
			// not-found message appears with no rows.
			json_nutrition = new JSONObject(json_obj.optString("nutrition_facts"));

			Log.v("NUTRITION", "in fragment(nutrition): " + json_nutrition);

			Resources res = getResources();

			/*
			 * Basis For Item Requirement "$" Example: 100g Or 100ml Or Per
			 * Serving Basis Quantity Numeric Value = quantityContained
			 * nutrientBasisQuantity measurementCodeName
			 */

			String quantity, quantityUOM = "";
			// measurementCodeName must be present whenever nutrientBasisQuantity is, or getString
			// throws and the catch ends the build.
			if (json_nutrition.has("nutrientBasisQuantity")) {
				if (!json_nutrition.equals("null")) {
					quantity = json_nutrition.getString("nutrientBasisQuantity");
					if (quantity.equals("null"))
						quantity = "";

					quantityUOM = json_nutrition.getString("measurementCodeName");
					// The unit is shortened only when it equals the localized gram or millilitre
					// name, and any other unit is dropped; for example 250 with an unrecognized
					// unit shows "250 ".
					if (quantityUOM.equals(getResources().getString(R.string.lbl_gramme)))
						quantityUOM = getResources().getString(R.string.lbl_gramme_short);
					else if (quantityUOM.equals(getResources().getString(R.string.lbl_millilitre)))
						quantityUOM = getResources().getString(R.string.lbl_millilitre_short);
					else
						quantityUOM = "";

					if (!quantity.equals(""))
						lay_content.addView(inflateComponent(inflater,
								res.getString(R.string.lbl_serving_size), quantity + " " + quantityUOM, false));
				}
			}

			if (json_nutrition.has("numberOfServings")) {
				String servingPerPackage
				   = json_nutrition
				       .getString("numberOfServings");
				// A stored text of "null" is treated as empty, so no row is added for it.
				if (servingPerPackage.equals("null")) servingPerPackage = "";

				if (!servingPerPackage.equals(""))
					lay_content.addView(inflateComponent(inflater, res.getString(R.string.lbl_serving_per_package), servingPerPackage, false));
			}
			
			if (json_nutrition.has("reference_intakes")) {
				String referenceIntakesDescriptor = json_nutrition
						.getString("reference_intakes");
				if (referenceIntakesDescriptor.equals("null")) referenceIntakesDescriptor = "";
				
				if (!referenceIntakesDescriptor.equals(""))
					lay_content.addView(inflateComponent(
					        inflater, res.getString(R.string.lbl_nutrition_reference_intakes), referenceIntakesDescriptor, false));
			}

			/*
			 * Alcoholic Strength The Nutrition Fact Numeric Value The [measure]
			 * is for example 6.5%
			 */
			if (json_nutrition.has("alcoholContent")) {
				if (!json_nutrition.getString("alcoholContent").equals("null")) {
					String alcoholicStrength = json_nutrition.getString("alcoholContent");
					if (alcoholicStrength.equals("null"))
						alcoholicStrength = "";

					// For example a value of 6.5 is shown as "6.5%".
					if (!alcoholicStrength.equals(""))
						lay_content
								.addView(inflateComponent(inflater, res
										.getString(R.string.lbl_nutrition_alcoholic_strength),
										alcoholicStrength + "%", false));
				}
			}

			/*
			 * Basis For Item Requirement "Nutrition Fact" example: Fat or Fibre
			 * Nutrition Fact Numeric Value = quantityContained
			 * measurementCodeName
			 */
			if (json_nutrition.has("nutrientInfoAttributes")) {

				JSONArray json_nutrients
				   = json_nutrition
				      .getJSONArray("nutrientInfoAttributes");
				// An empty array shows the not-found message and skips the responsibility row.
				if (json_nutrients.length() > 0) {
				    JSONObject jsonObjNutrient = null;
					for (int i = 0; i < json_nutrients.length(); i++) {
						// getJSONObject throws for an element that is not an object, which ends
						// the whole build through the catch.
						jsonObjNutrient = json_nutrients.getJSONObject(i);
						if (jsonObjNutrient != null) {

							// Get measurement type name
							String measurementTypeName = jsonObjNutrient.getString("nutrientCodeName");
							if (measurementTypeName.equals("null")) measurementTypeName = "";

							String quantityContained = jsonObjNutrient.getString("quantityContained");
							if (quantityContained.equals("null")) quantityContained = "";
							
							// A null quantity is read as absent. getDouble throws when any other
							// quantityContained is not numeric, which ends parsing through the catch.
							Double quantityContainedDouble = quantityContained.equals("") ? null : jsonObjNutrient
							    .getDouble("quantityContained");

							// The energy entry is recognized only by an exact match with the
							// localized nutrients_energy name.
							if (measurementTypeName
							       .equals(
							    		res.getString(R.string.nutrients_energy)
							) ) {

								String energyMeasurementCodeName;
								// This unit is read from the outer nutrition object, not from the
								// nutrient entry, and getString throws when it is absent.
								energyMeasurementCodeName = json_nutrition.getString("energyMeasurementCodeName");

								if (!quantityContained.equals("")) {
									// Convert kilocalories to kilojoules
									Double quantityContKilojoulesDouble = Constants.KCAL_TO_KJ_VALUE * quantityContainedDouble;
									// The "%.02f" format gives two decimals and uses the default
									// locale, so the decimal separator can be a comma.
									String quantityContKiloJoulesStr = String.format("%.02f", quantityContKilojoulesDouble);
									
									if (!measurementTypeName.equals("") && !quantityContained.equals(""))
										lay_content
												.addView(inflateComponent(inflater, measurementTypeName, quantityContained + " " + energyMeasurementCodeName + "/" + quantityContKiloJoulesStr + " kJ", false));
								}
							}

							else {

								// Every non-energy nutrient gets the short gram unit whatever its
								// own unit is; for example fat 3.5 shows "3.5 " plus
								// lbl_gramme_short.
								final String quantityContentUOM = getResources().getString(R.string.lbl_gramme_short);
								if (!measurementTypeName.equals("") && !quantityContained.equals(""))
									lay_content.addView(inflateComponent(inflater, measurementTypeName, quantityContained + " " + quantityContentUOM, false));
							}
						}

					}
					
					// Appended once after the loop, and only when the array had entries.
					lay_content.addView(inflateComponent(inflater,
							res.getString(R.string.responsibility)));
				} else
					error_msg.setText(R.string.error_not_found);
			} else {
				error_msg.setText(R.string.error_not_found);
			}

			lay_content.invalidate();

		} catch (JSONException e) {

			e.printStackTrace();
			error_msg.setText(R.string.error_not_found);
		}

	}

	/**
	 * Inflates one label-and-value row against content without attaching it; buildUI adds the
	 * returned view.
	 */
	private View inflateComponent(LayoutInflater inflater, String name,
			String val, boolean isItalic) {
		View view = inflater.inflate(R.layout.row_nutrition, content, false);
		TextView lbl_name = (TextView) view.findViewById(R.id.lbl_name);
		TextView lbl_val = (TextView) view.findViewById(R.id.lbl_val);
		lbl_name.setText(name);
		lbl_val.setText(val);

		return view;
	}
	
	/**
	 * Overload for the single-label responsibility row, which uses its own layout.
	 */
	private View inflateComponent(LayoutInflater inflater, String name) {
        View view = inflater.inflate(R.layout.row_nutrition_gs1_responsibility, content, false);
        TextView lbl_name = (TextView) view.findViewById(R.id.lbl_name);
        lbl_name.setText(name);

        return view;
    }
}
