/*
 * Pages through a list of strings, creating one FragmentImageGallery per entry from its position
 * and string. When the pager destroys a page, the fragment is also removed from its
 * FragmentManager with a commit that tolerates state loss.
 */
package com.jalreto.bgbarcode.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.jalreto.bgbarcode.FragmentImageGallery;

import java.util.ArrayList;

public class GalleryViewPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<String> list;

    public GalleryViewPagerAdapter(Context context, FragmentManager fm, ArrayList<String> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return FragmentImageGallery.newInstance(position, list.get(position));
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Example: with 5 entries, positions 0 to 4 all pass this check, so each destroyed page is
        // removed.
        if (position <= getCount()) {
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove((Fragment) object);
            // commitAllowingStateLoss lets the removal go ahead even after the host's state has
            // been saved.
            trans.commitAllowingStateLoss();
        }
    }
}
