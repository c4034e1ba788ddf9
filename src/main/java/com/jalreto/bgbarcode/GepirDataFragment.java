/*
 * Shows the lookup result for one barcode from a SOAP service. When the arguments carry
 * "barcode_num", an HttpSOAPLoader runs with it, and its onPostExecute converts the XML reply to
 * JSON. parseJSONData then walks from the envelope down to the item data line and fills the list
 * with two label/value rows: the return code and the provider GLN. The back button calls the
 * activity's back handling, and the info button replaces the detail container with an
 * InfoFragment.
 */
package com.jalreto.bgbarcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivityMain;
import com.jalreto.bgbarcode.adapters.GepirAdapter;
import com.jalreto.bgbarcode.asyncs.HttpSOAPLoader;
import com.jalreto.bgbarcode.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class GepirDataFragment extends Fragment{
	
	private TextView lbl_type;
	
	private ListView lv_gepir_data;
	private ImageButton btn_ios_back, btn_info;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_gepir_data, container, false);
	
		lbl_type = (TextView) rootView.findViewById(R.id.lbl_type);
		
		lv_gepir_data = (ListView) rootView.findViewById(R.id.lv_gepir_data);
		
		btn_ios_back = (ImageButton) rootView.findViewById(R.id.btn_ios_back);
		btn_info = (ImageButton) rootView.findViewById(R.id.btn_info);
		
		lbl_type.setText(R.string.lbl_gepir_info);
		
		btn_ios_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		final Bundle args = getArguments();
		
		if(args != null){
			if(args.containsKey("barcode_num")) {	
				new HttpSOAPLoader(getActivity()) {
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);									
						
						// A conversion or parsing failure here is only logged, leaving the list
						// without an adapter.
						try {
							JSONObject json = XML.toJSONObject(result);
							Log.e("zz", "JSON " + json);
							parseJSONData(json);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				}.execute(args.getString("barcode_num"));
			}
		}
		
		setOnDetailsClickListener();

		return rootView;
	}
	
	private void parseJSONData(JSONObject json_data){
		
		Log.e("SOAP", "SOAP(json): " + json_data);
		
		try{
			// Each getJSONObject throws if its level is absent, e.g. a reply with no
			// getItemByGTINResponse under the body, so any missing step ends in the catch before
			// an adapter is set.
			JSONObject itemByGTINResponse = json_data.getJSONObject("soap:Envelope")
									.getJSONObject("soap:Body")
									.getJSONObject("ns2:getItemByGTINResponse");
			
			JSONObject gepirItem = itemByGTINResponse.getJSONObject("gepirItem");
			
			JSONObject itemDataLine = gepirItem.getJSONObject("itemDataLine");
			
			// getInt throws if returnCode cannot be read as a number, which also ends in the
			// catch.
			int returnCode = itemDataLine.getInt("returnCode");
			
			JSONObject informationProvider = itemDataLine.getJSONObject("informationProvider");
			
			// Read as text, so a GLN's leading zeros stay (XML.toJSONObject may give a number).
			String gln = String.valueOf(informationProvider.get("gln"));
			// Capacity 2 matches the two rows added below, and their order here is the order
			// shown.
			List<GepirAdapter.GepirItem> list = new ArrayList<GepirAdapter.GepirItem>(2);
			list.add(new GepirAdapter.GepirItem(getString(R.string.returnCode), String.valueOf(returnCode)));
			list.add(new GepirAdapter.GepirItem(getString(R.string.informationProviderGln), gln));
			GepirAdapter ga = new GepirAdapter(getActivity(), list);
			lv_gepir_data.setAdapter(ga);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			// A null reached during parsing is logged the same way as a JSON error.
			e.printStackTrace();
		}

	}
	
	private void setOnDetailsClickListener(){
		btn_info.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The cast requires the host to be FragmentActivityMain; any exception from the
				// cast or the call is ignored, and the steps below still run.
				try{
					((FragmentActivityMain) getActivity()).replaceMain(4);
				} catch(Exception e){

				}
				
				// The back stack is cleared first, and the replace below is not added to the back
				// stack either.
				Util.clearBackStack(getActivity());
				
				Bundle arguments = new Bundle();
		        arguments.putString(InfoFragment.ARG_ITEM_ID, "1");

		        InfoFragment fragment = new InfoFragment();
		        fragment.setArguments(arguments);
		        getActivity().getSupportFragmentManager().beginTransaction()
		                .replace(R.id.item_detail_container, fragment).commit();
			}
		});
	}
}
