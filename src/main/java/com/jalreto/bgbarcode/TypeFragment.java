/*
 * Lets the user type a barcode by hand and routes it much like a scan. Input shorter than five
 * characters gets a toast, and a code with a periodical, book or local prefix gets a toast and
 * goes no further. Every other code is checked with BarcodeValidator: a valid one opens
 * DetailsFragment, and an invalid one is stored as an "invalid" entry with today's date and opens
 * FragmentReportError. Unlike the scan screen, the prefix toasts here are not throttled, and only
 * BarcodeValidator decides validity.
 */
package com.jalreto.bgbarcode;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.handlers.DBHandler;
import com.jalreto.bgbarcode.validator.BarcodeValidator;

import java.util.Calendar;

/**
 * Fragment for entering a barcode by hand.
 */
public class TypeFragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * The dummy content this fragment is presenting.
	 */
	private MenuContent.MenuItem mItem;

	private EditText et_barcode;
	private Button btn_send;
	private ImageButton btn_clear;

	public TypeFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_type, container,
				false);

		et_barcode = (EditText) rootView.findViewById(R.id.et_barcode);
		btn_send = (Button) rootView.findViewById(R.id.btn_send);
		btn_clear = (ImageButton) rootView.findViewById(R.id.btn_clear);

		btn_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				et_barcode.setText("");
			}
		});

		btn_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Five characters is the minimum: "1234" shows the invalid-barcode toast, while
				// "12345" is processed.
				if (et_barcode.getText().length() >= 5) {
					// Hides the keyboard only when some view holds focus, since its window token
					// is needed.
					View view = TypeFragment.this.getActivity().getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager)TypeFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}

					Log.e("WTF", "result of check: "+ BarcodeValidator.validate(et_barcode.getText().toString()));
					// A true result means a prefix toast was shown and nothing else happens.
					if (!checkBarcodeForPeriodical(et_barcode.getText().toString())) {

						if (BarcodeValidator.validate(et_barcode.getText().toString())) {
							/* Go to details fragment */
							Bundle args = new Bundle();
							// Unlike the scan path, no barcode_format is passed, and the
							// transaction is committed with commitAllowingStateLoss.
							args.putString("item_id", "1");
							args.putString("barcode_num", et_barcode.getText().toString());
							DetailsFragment detailsFragment = new DetailsFragment();
							detailsFragment.setArguments(args);
							TypeFragment.this.getActivity()
									.getSupportFragmentManager()
									.beginTransaction()
									.replace(R.id.item_detail_container, detailsFragment)
									.addToBackStack("fragment_details_nametag")
									.commitAllowingStateLoss();
						} else {
							// Invalid input is logged to the database dated day.month.year, with
							// Calendar.MONTH being zero-based, before the error report opens under
							// the back-stack name "error".
							Calendar cal = Calendar.getInstance();
							String date = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + "."
									+ String.format("%02d", cal.get(Calendar.MONTH) + 1) + "."
									+ String.format("%04d", cal.get(Calendar.YEAR));
							new DBHandler(TypeFragment.this.getActivity())
									.addEntry("invalid", et_barcode.getText().toString(), "", date, "0");
							Bundle args = new Bundle();
							args.putString("item_id", "1");
							args.putString("barcode_num", et_barcode.getText().toString());
							FragmentReportError reportErrorFragment = new FragmentReportError();
							reportErrorFragment.setArguments(args);

							TypeFragment.this.getActivity().getSupportFragmentManager()
									.beginTransaction()
									.replace(R.id.item_detail_container, reportErrorFragment)
									.addToBackStack("error")
									.commit();
						}
					}

				} else {
					Toast.makeText(TypeFragment.this.getActivity(), R.string.lbl_invalid_barcode,
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		return rootView;
	}

    /*
     * Check whether the barcode is from a periodical, a book or a local publication.
     */
	private boolean checkBarcodeForPeriodical(String barcode) {
		// Returns true when a toast was shown for a 977, 978 or 20 to 29 prefix. For example,
		// "2512345" shows the local toast and returns true, while "5001234" returns false.
		String[] localPrefixes = {"20", "21", "22", "23", "24", "25", "26", "27", "28", "29"};

		if (barcode.startsWith("977")) {
			Toast.makeText(getActivity(), R.string.barcode_periodical,
					Toast.LENGTH_SHORT).show();
		} else {
			if (barcode.startsWith("978")) {
				Toast.makeText(getActivity(), R.string.barcode_book, 
						Toast.LENGTH_SHORT).show();
			} else {
				for (int i = 0; i < localPrefixes.length; i++) {
					if (barcode.startsWith(localPrefixes[i])) {
						Toast.makeText(getActivity(), R.string.barcode_local, 
								Toast.LENGTH_SHORT).show();
						return true;
					}
				}
				return false;
			}
		}
		return true;
	}
}
