/*
 * Shows title/value pairs, one row_gepir row per GepirItem, with the title and the value in two
 * text views. Rows are recycled through a Holder stored in each row's tag, so views are looked up
 * only when a row is first inflated.
 */
package com.jalreto.bgbarcode.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;

import java.util.List;

public class GepirAdapter extends BaseAdapter {
    public static class Holder {
        TextView textTitle;
        TextView textValue;
    }

    /**
     * Immutable pair of display strings for one row.
     */
    public static class GepirItem {
        public final String title;
        public final String value;

        public GepirItem(String title, String value) {
            this.title = title;
            this.value = value;
        }
    }

    private Context context;
    private List<GepirItem> items;

    /**
     * Keeps the list by reference; the context must be an Activity, because getView takes its
     * layout inflater.
     */
    public GepirAdapter(Context context, List<GepirItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports ID 0.
        return 0;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        Holder holder;
        if (row == null) {
            // Inflated against the parent without attaching, so the parent's layout params apply
            // and the list adds the row itself.
            row = ((Activity) context).getLayoutInflater().inflate(R.layout.row_gepir, parent, false);

            holder = new Holder();
            holder.textTitle = (TextView) row.findViewById(R.id.textTitle);
            holder.textValue = (TextView) row.findViewById(R.id.textValue);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }
        GepirItem entry = items.get(position);
        holder.textTitle.setText(entry.title);
        holder.textValue.setText(entry.value);

        return row;
    }

}
