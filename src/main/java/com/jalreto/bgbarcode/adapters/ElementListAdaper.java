/*
 * Feeds an expandable list from ElementModel groups: each group row shows the model's header, and
 * its children are the key/value pairs from GetDetails, shown in two text views. Group and child
 * IDs are their positions, and hasStableIds reports them as stable. Views are inflated from
 * listview_group_element and listview_row_element when no recycled view is given, and text is set
 * only where the expected TextViews are found.
 */
package com.jalreto.bgbarcode.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.models.ElementModel;
import com.jalreto.bgbarcode.models.KeyValuePair;

import java.util.List;

public class ElementListAdaper extends BaseExpandableListAdapter {

    private Context _context;
    private List<ElementModel> _groups;

    /**
     * The group list is kept by reference, so later changes to it are seen by the next call to any
     * method here.
     */
    public ElementListAdaper(Context context, List<ElementModel> groups) {
        this._groups = groups;
        this._context = context;
    }

    @Override
    public int getGroupCount() {
        return this._groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An out-of-range group position yields 0 children instead of an exception; other
        // exceptions pass through.
        try {
            return this._groups.get(groupPosition).GetDetails().size();
        } catch (IndexOutOfBoundsException e) {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this._groups.get(groupPosition).GetDetails().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // IDs are plain positions; children in different groups can share an ID, since getChildId
        // uses only childPosition.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ElementModel group = (ElementModel) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so no parent's layout parameters are applied to the
            // root.
            convertView = infalInflater.inflate(R.layout.listview_group_element, null);
        }

        if (convertView != null) {
            TextView groupView = (TextView) convertView
                    .findViewById(R.id.groupTextView);

            // Skips setting text when the layout lacks groupTextView.
            if (groupView != null)
                groupView.setText(group.getGroupHeader());
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // The pair is looked up before any view work, so an out-of-range index throws here, unlike
        // in getChildrenCount.
        KeyValuePair<String, String> details = this._groups.get(groupPosition).GetDetails().get(childPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.listview_row_element,
                    null);
        }

        if (convertView != null) {
            TextView keyView = (TextView) convertView.findViewById(R.id.keyTextView);
            TextView valueView = (TextView) convertView.findViewById(R.id.valueTextView);

            if (keyView != null)
                keyView.setText(details.getKey());

            if (valueView != null)
                valueView.setText(details.getValue());
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports as selectable, so child clicks are delivered.
        return true;
    }
}
