/*
 * Binds a list of JSON allergen entries to rows that each show an icon, a label and a toggle, and
 * recycles rows through a Holder kept in each row's tag. For each row, getView reads the entry's
 * "isInProduct" flag, where "1" means set, and its "request_name". It builds a drawable name
 * "<request_name>_blue" or "<request_name>_black" and a string name
 * "lbl_allergens_<request_name>", and passes both to Util.getId. Toggling the button writes "1" or
 * "0" back into the same JSONObject held in the shared list, so getItems hands the edited entries
 * back to the caller.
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
import com.jalreto.bgbarcode.util.Util;

import java.util.ArrayList;

import org.json.JSONObject;

public class AllergiesAdapter extends ArrayAdapter<JSONObject> {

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
     * Shared across calls: each getView call overwrites it with the Holder of the row being bound,
     * so it only refers to that row during the call.
     */
    private Holder holder = null;

    /**
     * The list is kept by reference; getCount and getView read it, and toggle clicks change its
     * entries in place.
     */
    public AllergiesAdapter(Context context, int layoutResourceId, ArrayList<JSONObject> objects) {
        super(context, layoutResourceId);

        this.context = context;
        this.objects = objects;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        // A new row is inflated and its child views looked up once, while a recycled row reuses
        // the Holder stored in its tag.
        if (row == null) {
            // The cast requires the context given to the constructor to be an Activity.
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

        JSONObject entry = objects.get(position);

        try {
            // Any value other than the string "1" counts as not allergic; a missing key jumps to
            // the catch below, so the views keep whatever the recycled row showed.
            boolean isAllergic = entry.getString("isInProduct").equals("1");

            holder.tbtn_allergic.setChecked(isAllergic);
            // Example: request_name "milk" with the flag "1" gives the name "milk_blue", and with
            // "0" gives "milk_black".
            holder.iv_product.setImageResource(Util.getId(entry.getString("request_name") + ((isAllergic) ? "_blue" : "_black"), R.drawable.class));

            if (isAllergic)
                holder.txt_product.setTextColor(ContextCompat.getColor(context, R.color.blue_green));
            else
                holder.txt_product.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));

            holder.txt_product.setText(Util.getId("lbl_allergens_" + entry.getString("request_name"), R.string.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registered on every bind because a recycled row shows another position; the click finds
        // its Holder through the toggle's direct parent, so the toggle must sit directly in the
        // view that carries the tag.
        holder.tbtn_allergic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Holder holder = (Holder) ((View) v.getParent()).getTag();

                try {
                    JSONObject entry = objects.get(position);
                    // The toggle has already flipped its checked state when onClick runs, so
                    // isChecked gives the new value, stored as "1" or "0".
                    entry.put("isInProduct", holder.tbtn_allergic.isChecked() ? "1" : "0");

                    boolean isAllergic = entry.getString("isInProduct").equals("1");

                    if (isAllergic)
                        holder.txt_product.setTextColor(ContextCompat.getColor(context, R.color.blue_green));
                    else
                        holder.txt_product.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));

                    holder.iv_product.setImageResource(Util.getId(entry.getString("request_name") + ((isAllergic) ? "_blue" : "_black"), R.drawable.class));

                    objects.set(position, entry);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        objects.set(position, entry);

        // Clears any click listener on the row, so a recycled row carries none.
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
