/*
 * Stand-in for AndroidSwipeLayout's com.daimajia.swipe.adapters.BaseSwipeAdapter (no registry
 * serves the library): a BaseAdapter whose rows hold a SwipeLayout; in Mode.Single opening one
 * row closes the others.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSwipeAdapter extends BaseAdapter {
	private Attributes.Mode mode = Attributes.Mode.Single;
	private final List<SwipeLayout> layouts = new ArrayList<SwipeLayout>();

	private final SwipeLayout.SwipeListener closeOthers = new SwipeLayout.SwipeListener() {
		@Override
		public void onOpen(SwipeLayout opened) {
			if (mode == Attributes.Mode.Single) {
				for (SwipeLayout layout : layouts) {
					if (layout != opened) {
						layout.close(true);
					}
				}
			}
		}
	};

	/** The id of the SwipeLayout inside the row at this position. */
	public abstract int getSwipeLayoutResourceId(int position);

	/** Builds a new row; called only when there is no row to reuse. */
	public abstract View generateView(int position, ViewGroup parent);

	/** Binds the row to the item at this position. */
	public abstract void fillValues(int position, View convertView);

	public void setMode(Attributes.Mode mode) {
		this.mode = mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = generateView(position, parent);
			View swipe = row.findViewById(getSwipeLayoutResourceId(position));
			if (swipe instanceof SwipeLayout) {
				((SwipeLayout) swipe).addSwipeListener(closeOthers);
				layouts.add((SwipeLayout) swipe);
			}
		}
		fillValues(position, row);
		return row;
	}
}
