/*
 * Lists past barcode scans stored in the local database and reacts to taps on them. onCreateView
 * copies every row from DBHandler.getAllEntries into JSON objects in reverse cursor order. It
 * hands them to a swipe adapter set to keep one row open at a time. A delete removes the row from
 * the database by its id and animates it out. A tap first screens out periodical, book and
 * local-use prefixes with a toast, then opens DetailsFragment for a code BarcodeValidator accepts
 * or FragmentReportError otherwise, both pushed on the back stack.
 */
package com.jalreto.bgbarcode;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.daimajia.swipe.util.Attributes;
import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.adapters.HistoryAdapterSingleOpened;
import com.jalreto.bgbarcode.handlers.DBHandler;
import com.jalreto.bgbarcode.util.ListViewAnimationHelper;
import com.jalreto.bgbarcode.validator.BarcodeValidator;

import java.util.ArrayList;

import org.json.JSONObject;

// History Fragment

public class HistoryFragment extends Fragment {
	public static final String ARG_ITEM_ID = "item_id";

	private ListView lv_history;
	private HistoryAdapterSingleOpened adapter;

	private ArrayList<JSONObject> list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_history, container,
				false);

		lv_history = (ListView) rootView.findViewById(R.id.lv_allergies);

		list = new ArrayList<JSONObject>();

		DBHandler dbHandler = new DBHandler(getActivity());
		Cursor cursor = dbHandler.getAllEntries();

		// moveToFirst is false for an empty table, so the loop is skipped and the adapter gets an
		// empty list.
		if (cursor.moveToFirst()) {
			do {
				String id = cursor.getString(cursor.getColumnIndex("id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String code = cursor.getString(cursor.getColumnIndex("code"));
				String type = cursor.getString(cursor.getColumnIndex("type"));
				String date = cursor.getString(cursor.getColumnIndex("date"));
				String valid = cursor.getString(cursor.getColumnIndex("valid"));

				try {
					JSONObject json_data = new JSONObject();
					json_data.put("id", id);
					json_data.put("name", name);
					json_data.put("code", code);
					json_data.put("type", type);
					json_data.put("date", date);
					json_data.put("valid", valid);
					
					// Inserting at index 0 reverses the cursor order, e.g. rows A, B, C are shown
					// as C, B, A.
					list.add(0, json_data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		// The cursor and handler can be closed here because the rows are already copied into the
		// list, which is all the adapter uses.
		cursor.close();
		dbHandler.close();

		adapter = new HistoryAdapterSingleOpened(getActivity(),
				R.layout.item_history, list,
				new HistoryAdapterSingleOpened.OnEntry() {

					@Override
					public void onDeleteClick(int pos, View v) {
						try {
							DBHandler dbHandler = new DBHandler(getActivity());
							// pos indexes the same list the adapter shows, so this reads that
							// row's database id; a failed delete is only logged and the row is
							// still animated out.
							dbHandler.deleteEntry(list.get(pos).getString("id"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						new ListViewAnimationHelper(adapter, lv_history, list).animateRemoval(lv_history, v);
					}

					@Override
					public void onRowClick(String code, String format) {
						// A true result means a toast was already shown, so no fragment is opened.
						if(checkBarcodeForPeriodical(code)) return;
						
						// valid barcode							
						if(BarcodeValidator.validate(code)){						
							Bundle arguments = new Bundle();
							arguments.putString(InfoFragment.ARG_ITEM_ID, "1");
							arguments.putString("barcode_num", code);
							arguments.putString("barcode_format", format);
							// Both branches pass the code, its format and "from_history" as the
							// string "true".
							arguments.putString("from_history", "true");							
							Fragment fragment = new DetailsFragment();
							fragment.setArguments(arguments);
							getActivity().getSupportFragmentManager().beginTransaction()
									.replace(R.id.item_detail_container, fragment).addToBackStack("fragment_details_nametag").commit();
						}
						// invalid barcode
						else {							
							Bundle arguments = new Bundle();
							arguments.putString("item_id", "1");
							arguments.putString("barcode_num", code);
							arguments.putString("barcode_format", format);
							arguments.putString("from_history", "true");							
							Fragment fragment = new FragmentReportError();
							fragment.setArguments(arguments);
							getActivity().getSupportFragmentManager().beginTransaction()
									.replace(R.id.item_detail_container, fragment).addToBackStack("error").commit();
						}
					}
				});

		adapter.setMode(Attributes.Mode.Single);
		lv_history.setAdapter(adapter);

		return rootView;
	}
	
	/**
	 * Checks the prefixes in order: 977, then 978, then 20 through 29. It stops at the first match
	 * with that match's toast, e.g. "9781234567897" hits 978 and shows the book message, and
	 * "2012345678901" hits 20. It returns false only when no prefix matches.
	 */
	private boolean checkBarcodeForPeriodical(String code){
		String[] localPrefixes = {"20", "21", "22", "23", "24", "25", "26", "27", "28", "29"};
		
		boolean isPeriodical = code.startsWith("977");
		
		if(isPeriodical){
			Toast.makeText(getActivity(), R.string.barcode_periodical, Toast.LENGTH_SHORT).show();
			return true;
		}
		
		boolean isBook = code.startsWith("978");

		if(isBook){
			Toast.makeText(getActivity(), R.string.barcode_book, Toast.LENGTH_SHORT).show();
			return true;
		}
		
		for(int i = 0; i < localPrefixes.length; i ++){
			String localPrefix = localPrefixes[i];
			
			boolean isLocal = code.startsWith(localPrefix);		
			
			if (isLocal) {
				Toast.makeText(getActivity(), R.string.barcode_local,
						Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		
		return false;
	}

}
