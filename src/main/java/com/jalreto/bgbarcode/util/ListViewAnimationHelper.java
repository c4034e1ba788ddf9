package com.jalreto.bgbarcode.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Removes a row from a list with an animation: the row shrinks to nothing, then its entry leaves
 * the list and the adapter is told.
 */
public class ListViewAnimationHelper {
    private static final int DURATION = 300;

    private final BaseAdapter adapter;
    private final List<?> list;

    /** listView is the list that animateRemoval is given; the row's position is read there. */
    public ListViewAnimationHelper(BaseAdapter adapter, ListView listView, List<?> list) {
        this.adapter = adapter;
        this.list = list;
    }

    public void animateRemoval(ListView listView, final View rowView) {
        int position = listView.getPositionForView(rowView);
        if (position == ListView.INVALID_POSITION) {
            return;
        }
        // The entry is taken now and removed by identity later, so a second tap during the
        // animation cannot remove a neighbour.
        final Object entry = list.get(position);
        final ViewGroup.LayoutParams params = rowView.getLayoutParams();
        final int originalHeight = params.height;

        HeightAnimation animation = new HeightAnimation(rowView, rowView.getHeight(), 0);
        animation.setDuration(DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                list.remove(entry);
                // The row view is recycled for another entry, so it gets its height back.
                params.height = originalHeight;
                rowView.setLayoutParams(params);
                adapter.notifyDataSetChanged();
            }
        });
        rowView.startAnimation(animation);
    }
}
