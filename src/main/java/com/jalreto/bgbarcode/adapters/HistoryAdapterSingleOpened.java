/*
 * Lists history entries in swipe rows through the swipe library's BaseSwipeAdapter, which creates
 * rows in generateView and fills them in fillValues. Each entry supplies "name", "date", "code"
 * and "type", and a name of exactly "null" or "invalid" is replaced by a localized label. Row
 * clicks and delete-button clicks go to the OnEntry listener given at construction.
 */
package com.jalreto.bgbarcode.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.jalreto.barcodes.activities.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class HistoryAdapterSingleOpened  extends BaseSwipeAdapter {

    public static class Holder {
        public LinearLayout top_wrapper;
        public SwipeLayout swipe;
        public TextView txt_name, txt_date, txt_barcode;
        public Button btn_delete;
    }

    private Context context;
    private ArrayList<JSONObject> objects;
    private OnEntry listener;

    private int layoutResourceId;
    /**
     * Set by generateView to the newest row's Holder; fillValues reads the Holder from the row's
     * tag instead.
     */
    private Holder holder = null;

    /**
     * The listener must not be null, since both click handlers call it without a check.
     */
    public HistoryAdapterSingleOpened(Context context, int layoutResourceId, ArrayList<JSONObject> objects, OnEntry listener) {
        super();
        this.context = context;
        this.objects = objects;
        this.layoutResourceId = layoutResourceId;
        this.listener = listener;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The same ID serves every position, so each row layout must contain a SwipeLayout with
        // this ID.
        return R.id.swipe;
    }

    @Override
    public View generateView(final int position, ViewGroup parent) {
        // Inflated with no parent; this method only creates the row and caches its views, and
        // fillValues binds the data.
        View row = LayoutInflater.from(context).inflate(layoutResourceId, null);

        holder = new Holder();
        holder.swipe = (SwipeLayout) row.findViewById(R.id.swipe);
        holder.txt_name = (TextView) row.findViewById(R.id.txt_name);
        holder.txt_date = (TextView) row.findViewById(R.id.txt_date);
        holder.txt_barcode = (TextView) row.findViewById(R.id.txt_barcode);
        holder.btn_delete = (Button) row.findViewById(R.id.btn_delete);
        row.setTag(holder);

        return row;
    }

    @Override
    public void fillValues(final int position, final View convertView) {
        // Depends on the Holder that generateView put in the tag.
        Holder holder = (Holder) convertView.getTag();
        // Closes any swipe left open on a recycled row before it shows the new entry.
        holder.swipe.close(true);

        JSONObject entry = objects.get(position);

        try {
            String name = entry.getString("name");

            // Compared as text, so only the exact strings "null" and "invalid" get the replacement
            // labels.
            if (name.equals("null")) {
                name = context.getResources().getString(R.string.lbl_name_unavailable);
            } else if (name.equals("invalid")) {
                name = context.getResources().getString(R.string.lbl_barcode_invalid);
            }

            holder.txt_name.setText(name);
            holder.txt_date.setText(entry.getString("date"));
            holder.txt_barcode.setText(entry.getString("code"));
        } catch (Exception e) {
            // A missing key stops filling at that point, and views not yet set keep the recycled
            // row's text.
            e.printStackTrace();
        }

        // Set on every bind, as a reused row shows another position. Passes the entry's "code"
        // and "type" strings to the callback. If a key is missing, the error is logged and no
        // callback runs.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    listener.onRowClick(objects.get(position).getString("code"), objects.get(position).getString("type"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Hands the position and row view to the listener; the adapter itself removes nothing.
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteClick(position, convertView);
            }
        });
    }

    @Override
    public int getCount() {
        // Returns 0 when the list given to the constructor was null.
        try {
            return objects.size();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; entries can be reached only through getItems.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ArrayList<JSONObject> getItems() {
        return objects;
    }

    /**
     * onDeleteClick gets the row's position and view, and onRowClick gets the entry's "code" and
     * "type" strings.
     */
    public interface OnEntry {
        void onDeleteClick(int pos, View row);

        void onRowClick(String code, String type);
    }
}
