/*
 * Shows the details of a scanned barcode passed in through the arguments barcode_num and
 * barcode_format. When both keys are present and the format is non-empty, GS1Validator builds a
 * MainActivityModel. Its symbol details fill a ListView and its element models fill an
 * ExpandableListView. An empty or null format shows an error text instead. The send button returns
 * to a fresh ScanFragment in the detail container, and the back button defers to the activity's
 * back handling.
 */
package com.jalreto.bgbarcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivityMain;
import com.jalreto.bgbarcode.adapters.ElementListAdaper;
import com.jalreto.bgbarcode.adapters.SymbolListAdapter;
import com.jalreto.bgbarcode.models.MainActivityModel;
import com.jalreto.bgbarcode.util.Util;
import com.jalreto.bgbarcode.validator.GS1Validator;

public class BarcodeDetailsFragment extends Fragment {

	private TextView _symbolTextView;
	private ListView _symbolListView;
	private ExpandableListView _elementListView;

	public static BarcodeDetailsFragment newInstance(String param1, String param2) {
		BarcodeDetailsFragment fragment = new BarcodeDetailsFragment();
		return fragment;
	}

	public BarcodeDetailsFragment() {
	}

	private ImageButton btn_ios_back;
	private TextView error_msg;
	private Button btn_send;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_barcode_details, container, false);
		btn_ios_back = (ImageButton) v.findViewById(R.id.btn_ios_back);
		error_msg = (TextView) v.findViewById(R.id.error_msg);

		_symbolTextView = (TextView) v.findViewById(R.id.symbolTextView);
		_symbolListView = (ListView) v.findViewById(R.id.symbolListView);
		_elementListView = (ExpandableListView) v.findViewById(R.id.elementListView);
		btn_send = (Button) v.findViewById(R.id.btn_send);

		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// replaceMain is tried first, and any exception it throws is swallowed, including
				// a ClassCastException when the host is not FragmentActivityMain, so the
				// navigation below still runs.
				try {
					((FragmentActivityMain) getActivity()).replaceMain(0);
				} catch (Exception e) {
				}
				// The back stack is cleared first, and the replacing transaction is not added to
				// the back stack.
				Util.clearBackStack(getActivity());
				Bundle arguments = new Bundle();
				// The key matches ARG_ITEM_ID in AllergiesFragment.
				arguments.putString("item_id", "1");
				ScanFragment fragment = new ScanFragment();
				fragment.setArguments(arguments);
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, fragment).commit();
			}
		});
		Bundle args = getArguments();
		Log.e("VP", "args: " + args);
		// With either key missing, nothing is filled and no error is shown; the layout stays as
		// inflated.
		if (args != null && args.containsKey("barcode_num") && args.containsKey("barcode_format")) {
			String barcodeNum = args.getString("barcode_num");
			String barcodeFormat = args.getString("barcode_format");
			Log.e("VALIDATE", barcodeNum + " " + barcodeFormat);
			// Only the format is tested: format "" shows err_user_barcode, while any non-empty
			// format passes the number unchanged to the validator.
			if (barcodeFormat == null || barcodeFormat.equals("")) {
				showErrorMessage();
			} else
				CreateLists(GS1Validator.getValidatedModel(getActivity(), barcodeNum, barcodeFormat), barcodeNum);
		}

		btn_ios_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().onBackPressed();
			}
		});
		return v;
	}

	private void showErrorMessage() {
		error_msg.setText(R.string.err_user_barcode);
	}

	/**
	 * Makes the symbol header visible and binds both adapters from the validated model. The group
	 * click listener returns true, which consumes every group click, so tapping a header does not
	 * toggle it; the first group is opened in code instead.
	 */
	private void CreateLists(MainActivityModel activityModel, String _barcodeNum) {
		_symbolTextView.setVisibility(View.VISIBLE);
		_symbolListView.setAdapter(new SymbolListAdapter(getActivity(), activityModel.getSymbolModel().GetDetails()));

		_elementListView.setAdapter(new ElementListAdaper(getActivity(), activityModel.getElementModels()));
		_elementListView.setOnGroupClickListener(
				new ExpandableListView.OnGroupClickListener() {
					public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) { return true; } } );

		_elementListView.expandGroup(0);
	}
}
