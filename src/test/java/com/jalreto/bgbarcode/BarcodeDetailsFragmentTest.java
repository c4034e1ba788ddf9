/*
 * Checks the GS1 details fragment hosted in a bare activity. open builds the argument bundle and
 * attaches the fragment. The tests then read the symbol list and the expandable element list the
 * fragment fills, or the error text it shows when the format is empty.
 */
package com.jalreto.bgbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.models.ElementModel;
import com.jalreto.bgbarcode.models.KeyValuePair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GS1 details screen, opened by a caller with its arguments. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeDetailsFragmentTest {

    /**
     * Hosts the fragment the way a caller would, with the code under barcode_num and the format
     * name under barcode_format, and returns the fragment's root view.
     */
    private View open(String num, String format) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("barcode_num", num);
        args.putString("barcode_format", format);
        BarcodeDetailsFragment fragment = new BarcodeDetailsFragment();
        fragment.setArguments(args);
        // commitNow runs the transaction at once, so getView already returns the inflated view
        // when open returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void listsSymbolDetailsAndElementsOfGs1128() {
        // The data holds three elements: AI 01 with a 14-digit GTIN, AI 10 with batch ABC123
        // closed by the group separator, and AI 21 with serial XYZ, so three groups are expected.
        View view = open("0104006381333931" + "10ABC123\u001d" + "21XYZ", "GS1_CODE_128");

        ListAdapter symbol = ((ListView) view.findViewById(R.id.symbolListView)).getAdapter();
        assertEquals("GS1_128", ((KeyValuePair<String, String>) symbol.getItem(0)).getValue());
        assertEquals("Yes", ((KeyValuePair<String, String>) symbol.getItem(1)).getValue());
        assertEquals("3", ((KeyValuePair<String, String>) symbol.getItem(2)).getValue());

        ExpandableListView elementList = (ExpandableListView) view.findViewById(R.id.elementListView);
        ExpandableListAdapter elements = elementList.getExpandableListAdapter();
        assertEquals(3, elements.getGroupCount());
        assertEquals("(10) ABC123", ((ElementModel) elements.getGroup(1)).getGroupHeader());
        assertEquals("GTIN", ((KeyValuePair<String, String>) elements.getChild(0, 0)).getValue());
        // The first element group is expected to be open without any tap.
        assertTrue(elementList.isGroupExpanded(0));
    }

    @Test
    public void emptyFormatShowsTheErrorText() {
        // A well-formed EAN-13 code with an empty format still ends on the error text.
        View view = open("4006381333931", "");
        assertEquals(view.getResources().getString(R.string.err_user_barcode),
                ((TextView) view.findViewById(R.id.error_msg)).getText().toString());
    }
}
