/*
 * Binds a list of JSON objects to rows that hold a swipe container, an image, a text view and a
 * toggle, and recycles rows through a Holder in the row's tag. Only the text view is filled, with
 * the row position; the image and toggle keep what the layout or a recycled row had.
 */
package com.jalreto.bgbarcode.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.daimajia.swipe.SwipeLayout;
import com.jalreto.barcodes.activities.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class MenuAdapter extends ArrayAdapter<JSONObject> {

    public static class Holder {
        public SwipeLayout swipe;
        public ImageView iv_product;
        public TextView txt_product;
        public ToggleButton tbtn_allergic;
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
    public MenuAdapter(Context context, int layoutResourceId, ArrayList<JSONObject> objects) {
        super(context, layoutResourceId);

        this.context = context;
        this.objects = objects;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        // A new row gets the light background and has its views looked up once; a recycled row
        // reuses the Holder from its tag.
        if (row == null) {
            // The cast requires the context to be an Activity.
            row = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);
            row.setBackgroundColor(ContextCompat.getColor(context, R.color.bgnd_light));

            holder = new Holder();
            holder.swipe = (SwipeLayout) row.findViewById(R.id.swipe);
            holder.iv_product = (ImageView) row.findViewById(R.id.iv_product);
            holder.txt_product = (TextView) row.findViewById(R.id.txt_product);
            holder.tbtn_allergic = (ToggleButton) row.findViewById(R.id.tbtn_allergic);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        // Example: the first row shows "0" and the fifth shows "4".
        holder.txt_product.setText(""+position);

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
