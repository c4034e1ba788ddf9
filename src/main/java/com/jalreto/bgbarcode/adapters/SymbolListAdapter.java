/*
 * Shows key/value pairs in listview_row_symbol rows, with the key and the value in two text views.
 * The list is handed to ArrayAdapter, so the row count and getItem come from the base class.
 */
package com.jalreto.bgbarcode.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.models.KeyValuePair;

import java.util.List;

public class SymbolListAdapter extends ArrayAdapter<KeyValuePair<String, String>> {
    public SymbolListAdapter(Context context, List<KeyValuePair<String, String>> symbolsInfo) {
        // ArrayAdapter uses this list as its backing store, so getCount and getItem reflect it.
        super(context, R.layout.listview_row_symbol, symbolsInfo);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated with no parent, so no parent's layout parameters are applied to the root.
            view = inflater.inflate(R.layout.listview_row_symbol, null);
        }

        KeyValuePair<String, String> symbolInfo = getItem(position);
        // A null entry leaves the recycled view's text as it was.
        if (symbolInfo != null) {
            TextView keyView = (TextView) view.findViewById(R.id.keyTextView);
            TextView valueView = (TextView) view.findViewById(R.id.valueTextView);
            if (keyView != null) keyView.setText(symbolInfo.getKey());
            if (valueView != null) valueView.setText(symbolInfo.getValue());
        }
        return view;
    }
}
