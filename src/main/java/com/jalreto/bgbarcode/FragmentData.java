/*
 * Shows the raw JSON text of one data object in a single TextView. newInstance stores the object's
 * toString output and its page position as arguments. onCreateView puts that text into the view
 * unchanged and tags the view "VP" followed by the position, for example "VP0" for position 0.
 */
package com.jalreto.bgbarcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;

import org.json.JSONObject;

public class FragmentData extends Fragment {
	private TextView content;

	public static FragmentData newInstance(int pos, JSONObject obj) {
		FragmentData f = new FragmentData();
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
		View v = inflater.inflate(R.layout.fragment_text_data, container, false);
		content = (TextView) v.findViewById(R.id.content);

		// Get data input as an argument.

		Bundle args = getArguments();
		// If either argument is missing, the TextView keeps whatever text the layout gives it.
		if (args != null && args.containsKey("pos") && args.containsKey("fragment_data")) {
			int pos = args.getInt("pos");
			
			
			
			String m_text = args.getString("fragment_data");

			// Set variables and values

			content.setText(m_text);
			content.setTag("VP" + pos);
			Log.e("FRG", pos+": "+m_text);
		}
		return v;
	}
}
