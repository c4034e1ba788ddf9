/*
 * Binds rows from a layout with a swipe container, three text views and a delete button, for a
 * list of JSON entries whose size sets the row count. Each row's name view shows the row position,
 * and a click on its barcode view writes that position to the error log under the tag "zz". Rows
 * are recycled through a Holder kept in the row's tag.
 */
package com.jalreto.bgbarcode.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.jalreto.barcodes.activities.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class HistoryAdapter extends ArrayAdapter<JSONObject>{

    public static class Holder {
        public SwipeLayout swipe;
        public TextView txt_name, txt_date, txt_barcode;
        public Button btn_delete;
    }

    private Context context;
    private ArrayList<JSONObject> objects;

    private int layoutResourceId;
    /**
     * Shared across calls and overwritten by each getView with the Holder of the row being bound.
     */
    private Holder holder = null;

    /**
     * The list is kept by reference; only its size is read here, and getItems returns it.
     */
    public HistoryAdapter(Context context, int layoutResourceId, ArrayList<JSONObject> objects) {
        super(context, layoutResourceId);

        this.context = context;
        this.objects = objects;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        // A new row gets a white background and has its views looked up once; a recycled row
        // reuses the Holder from its tag.
        if (row == null) {
            // The cast requires the context to be an Activity.
            row = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);
            row.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));

            holder = new Holder();
            holder.swipe = (SwipeLayout) row.findViewById(R.id.swipe);
            holder.txt_name = (TextView) row.findViewById(R.id.txt_name);
            holder.txt_date = (TextView) row.findViewById(R.id.txt_date);
            holder.txt_barcode = (TextView) row.findViewById(R.id.txt_barcode);
            holder.btn_delete = (Button) row.findViewById(R.id.btn_delete);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        // Example: the third row shows "2", since positions start at 0.
        holder.txt_name.setText(""+position);

        // Re-registered on each bind so the logged position matches the row's current position.
        holder.txt_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("zz", "delete   "+position);
            }
        });


        // Removes any click listener from the row itself.
        row.setOnClickListener(null);

        return row;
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

    public ArrayList<JSONObject> getItems() {
        return objects;
    }
}
