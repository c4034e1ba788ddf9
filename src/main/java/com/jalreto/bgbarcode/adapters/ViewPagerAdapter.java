/*
 * Builds one fragment per JSON object in a list, choosing the fragment class by position against
 * the tab constants in Constants. The owner, product, nutrients, allergens and vitamins positions
 * each get their own fragment, and any other position gets FragmentData. The product page also
 * receives the allergens entry when the list reaches that index. Every page is rebuilt on a data
 * change because getItemPosition reports each one as gone, and destroyed pages are removed from
 * their FragmentManager.
 */
package com.jalreto.bgbarcode.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.jalreto.bgbarcode.FragmentAllergens;
import com.jalreto.bgbarcode.FragmentData;
import com.jalreto.bgbarcode.FragmentNutrition;
import com.jalreto.bgbarcode.FragmentOwner;
import com.jalreto.bgbarcode.FragmentProduct;
import com.jalreto.bgbarcode.FragmentVitamins;
import com.jalreto.bgbarcode.constants.Constants;

import java.util.ArrayList;

import org.json.JSONObject;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<JSONObject> list;

    public ViewPagerAdapter(Context context, FragmentManager fm, ArrayList<JSONObject> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        // The list index is the page index: entry i feeds page i.
        switch (position) {
            case Constants.TAB_OWNER:
                return FragmentOwner.newInstance(position, list.get(position));
            case Constants.TAB_PRODUCT:
                // The list must be longer than TAB_ALLERGENS for that entry to exist; otherwise
                // the product fragment gets null in its place.
                if (list.size() > Constants.TAB_ALLERGENS) {
                    return FragmentProduct.newInstance(position, list.get(position), list.get(Constants.TAB_ALLERGENS));
                } else {
                    return FragmentProduct.newInstance(position, list.get(position), null);
                }
            case Constants.TAB_NUTRIENTS:
                return FragmentNutrition.newInstance(position, list.get(position));
            case Constants.TAB_ALLERGENS:
                return FragmentAllergens.newInstance(position, list.get(position));
            case Constants.TAB_VITAMINS:
                return FragmentVitamins.newInstance(position, list.get(position));
            // Positions that match no tab constant get the generic data fragment.
            default:
                return FragmentData.newInstance(position, list.get(position));
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // For each position within the list, the fragment is also removed from its manager after
        // the base class destroys the page.
        if (position <= getCount()) {
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove((Fragment) object);
            // commitAllowingStateLoss lets the removal go ahead even after the host's state has
            // been saved.
            trans.commitAllowingStateLoss();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate each page on notifyDataSetChanged, so
        // new list contents reach pages that already exist.
        return POSITION_NONE;
    }
}
