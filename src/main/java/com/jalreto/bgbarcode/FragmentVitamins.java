/*
 * Shows vitamin rows built from JSON handed in at creation. newInstance stores a position and the
 * JSON text in the fragment arguments, and onCreateView reads them back. buildUI then parses the
 * "vitamins" array and adds a row through inflateComponent for each entry with a non-empty amount.
 * The error label gets a not-found text when no row is added or parsing fails.
 */
package com.jalreto.bgbarcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentVitamins extends Fragment {
	
	private LinearLayout content;
	private TextView error_msg;

	/**
	 * The JSONObject is stored as its string form because a Bundle holds strings and primitives,
	 * so the data survives when the framework recreates the fragment.
	 */
	public static FragmentVitamins newInstance(int pos, JSONObject json_data){
		FragmentVitamins f = new FragmentVitamins();
		Bundle b = new Bundle();
		b.putInt("pos", pos);
		b.putString("fragment_data", json_data.toString());
		f.setArguments(b);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		View v = inflater.inflate(R.layout.fragment_row_data, container, false);
		
		content = (LinearLayout)v.findViewById(R.id.content);
		error_msg = (TextView)v.findViewById(R.id.error_msg);

		Bundle args = getArguments();
		if(args!=null){			
			// Both keys must be present or buildUI never runs and the layout is returned without
			// rows.
			if(args.containsKey("pos")
					&& args.containsKey("fragment_data")){
				int pos = args.getInt("pos");	
				buildUI(args.getString("fragment_data"), content, inflater);	
				// Tags the row container with its position, e.g. pos 2 gives "VP2".
				content.setTag("VP"+pos);
			}
		}
				
		return v;
	}	
	
	private void buildUI(String data, LinearLayout content, LayoutInflater inflater){			
		
		JSONObject json_data = null;
		JSONArray jarray = null;

		try {
			json_data = new JSONObject(data);
			// A missing or non-array "vitamins" value makes this constructor throw, so control
			// goes to the outer catch and shows the not-found text.
			jarray = new JSONArray(json_data.optString("vitamins"));
			Log.v("FRG", "in fragment(json_data): "+json_data);			
			Log.v("FRG", "in fragment(vitamins): "+jarray);	

			if(jarray.length() > 0){				

				for(int i = 0; i < jarray.length(); i++){
					// an entry that is not an object is skipped
					JSONObject object = jarray.optJSONObject(i);
					
					if (object != null) {
						try {
							String vitamin_name = object.getString("vitaminName");
							String amount = object.getString("amount");
							// getString turns a JSON null into the text "null", so both that and
							// an empty amount skip the entry.
							if(amount.equals("null")) amount = "";
							
							if(!amount.equals("")){
								View v = inflateComponent(inflater, vitamin_name, amount);						
								content.addView(v);
							}
						} catch(JSONException e){
							e.printStackTrace();
						}
					}

				}
				// no entry had an amount
				if (content.getChildCount() == 0) error_msg.setText(R.string.error_not_found);
				
			} else error_msg.setText(R.string.error_not_found);
			
		} catch (JSONException e) {
			e.printStackTrace();
			error_msg.setText(R.string.error_not_found);
		}		
	}
	
	private View inflateComponent(LayoutInflater inflater, String vitamin_name, String amount){
		// Inflated against content for its layout params but not attached, because buildUI adds
		// the returned view itself.
		View v = inflater.inflate(R.layout.row_vitamin, content, false);
		
		TextView lbl_name = (TextView)v.findViewById(R.id.lbl_name);
		TextView lbl_val = (TextView)v.findViewById(R.id.lbl_val);
		
		lbl_name.setText(vitamin_name);
		lbl_val.setText(amount);
		
		return v;
	}
}
