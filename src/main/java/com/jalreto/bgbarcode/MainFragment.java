/*
 * Builds the app's main menu in one of two layouts, chosen by a fragment argument: a five-row list
 * that highlights the selected row, or a grid of four labelled image buttons. Each menu choice and
 * each of the two language buttons is reported to the host activity through
 * Callbacks.onItemSelected as a string id: "1" to "5", "bg" or "eng". onAttach installs the
 * activity as the callback target and onDetach puts back a no-op, so clicks after detach are
 * dropped. Each time the view is built, the language buttons' pressed images are restored from the
 * "data_lang" value read through Util.getData.
 */
package com.jalreto.bgbarcode;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.util.Util;

import java.util.ArrayList;

/**
 * Main menu fragment. Shows a side list menu in two-pane mode, otherwise a
 * grid of menu buttons.
 */
public class MainFragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * Set only in onCreate, which runs before onCreateView, so it decides which layout is
	 * inflated. It stays false when the arguments lack "isTwoPane".
	 */
	private boolean isTwoPane = false;
	/**
	 * The menu item passed in the fragment arguments.
	 */
	private MenuContent.MenuItem mItem;

	private ListView lv_menu;
	private ImageButton btn_scan, btn_type, btn_history, btn_allergies,
			btn_bg, btn_eng;
	private TextView lbl_scan, lbl_type, lbl_history, lbl_allergies;
	private ArrayList<MenuContent.MenuItem> list;
	private ArrayAdapter<MenuContent.MenuItem> adapter;

	/**
	 * Static, so it is shared by every instance and kept across fragment re-creation while the
	 * process lives. It holds the row index (0 to 4) that getView draws in orange with the pressed
	 * icon.
	 */
	public static int selected_pos;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public MainFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		// With no arguments the fragment keeps its defaults: single-pane layout and a null mItem.
		if(arguments != null){
			if(arguments.containsKey("isTwoPane"))
				isTwoPane = getArguments().getBoolean("isTwoPane");

			if (arguments.containsKey(ARG_ITEM_ID)) {
				mItem = MenuContent.ITEM_MAP.get(
						getArguments().getString(ARG_ITEM_ID)
						);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Two-pane mode uses the list menu layout.
		if (isTwoPane) {
			View rootView = inflater.inflate(
					R.layout.activity_main_listview,
					container, false);

			btn_bg = (ImageButton) rootView.findViewById(R.id.btn_bg);
			btn_eng = (ImageButton) rootView.findViewById(R.id.btn_eng);
			lv_menu = (ListView) rootView.findViewById(R.id.lv_menu);

			// The list must exist before reinitList fills it. On this first call the adapter is
			// still null, so no change notification is sent.
			list = new ArrayList<MenuContent.MenuItem>();

			// In two-pane mode the arguments are non-null, since isTwoPane came from them. A
			// missing "selected_tab" key makes Bundle.getInt return 0, which selects the first
			// row.
			selected_pos = getArguments().getInt("selected_tab");

			reinitList();

			// ArrayAdapter inflates row_menu and writes each MenuItem's toString() into text_menu.
			// The override then adds the highlight colour, the icon and the click handling.
			adapter = new ArrayAdapter<MenuContent.MenuItem>(getActivity(),
					R.layout.row_menu, R.id.text_menu, list) {
				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					View v = super.getView(position, convertView, parent);

					ImageView imageView = (ImageView) v
							.findViewById(R.id.iv_category);

					TextView tv = (TextView)v.findViewById(R.id.text_menu);
					// Only the row whose position equals selected_pos is orange; every other row
					// is dark gray.
					if(selected_pos == position)
						tv.setTextColor(getActivity().getResources().getColor(R.color.orange));		
					else
						tv.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));

					// The list always holds five items, so positions 0 to 4 cover every row. Each
					// row gets its pressed icon variant when it is the selected one.
					switch (position) {
					case 0:
						imageView.setImageResource(selected_pos==position?R.drawable.scan_icn_prs:R.drawable.scan_icn);
						break;
					case 1:
						imageView.setImageResource(selected_pos==position?R.drawable.type_icn_prs:R.drawable.type_icn);
						break;
					case 2:
						imageView.setImageResource(selected_pos==position?R.drawable.history_icn_prs:R.drawable.history_icn);
						break;
					case 3:
						imageView.setImageResource(selected_pos==position?R.drawable.allergies_icn_prs:R.drawable.allergies_icn);
						break;
					case 4:
						imageView.setImageResource(selected_pos==position?R.drawable.about_icn_prs:R.drawable.about_icn);
						break;
					}

					// The listener is attached to the row view on every bind instead of using the
					// ListView item-click callback. On a click, selected_pos is updated first,
					// then reinitList notifies the adapter so every row redraws with the new
					// highlight. Last, the 1-based id is sent; for example, row 2 sends "3",
					// matching the ids built in reinitList.
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selected_pos = position;
							reinitList();
							mCallbacks.onItemSelected((position+1)+"");
						}
					});
					return v;
				}
			};
			lv_menu.setAdapter(adapter);

			// The pressed images are swapped at once, before the host is told. The chosen language
			// is not stored here.
			btn_bg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					btn_bg.setImageResource(R.drawable.bg_btn_prs);
					btn_eng.setImageResource(R.drawable.en_btn);
					mCallbacks.onItemSelected("bg");
				}
			});

			btn_eng.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					btn_bg.setImageResource(R.drawable.bg_btn);
					btn_eng.setImageResource(R.drawable.en_btn_prs);
					mCallbacks.onItemSelected("eng");
				}
			});

			try {
				// The default "-1", or any value other than "bg", shows English as pressed. On an
				// exception the trace is printed and the images are left as the layout defines
				// them.
				String data_lang = Util.getData(getActivity(), "data_lang", "-1");
				if(data_lang.equals("bg")){
					btn_bg.setImageResource(R.drawable.bg_btn_prs);
					btn_eng.setImageResource(R.drawable.en_btn);
				}else{
					btn_bg.setImageResource(R.drawable.bg_btn);
					btn_eng.setImageResource(R.drawable.en_btn_prs);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return rootView;
		}else{
			// Single-pane grid, with four action buttons and their labels plus the same two
			// language buttons.
			View rootView = inflater.inflate(R.layout.activity_main,
					container, false);
			btn_scan = (ImageButton) rootView.findViewById(R.id.btn_scan);
			btn_type = (ImageButton) rootView.findViewById(R.id.btn_type);
			btn_history = (ImageButton) rootView.findViewById(R.id.btn_history);
			btn_allergies = (ImageButton) rootView.findViewById(R.id.btn_allergies);
			btn_bg = (ImageButton) rootView.findViewById(R.id.btn_bg);
			btn_eng = (ImageButton) rootView.findViewById(R.id.btn_eng);

			lbl_scan = (TextView) rootView.findViewById(R.id.lbl_scan);
			lbl_type = (TextView) rootView.findViewById(R.id.lbl_type);
			lbl_history = (TextView) rootView.findViewById(R.id.lbl_history);
			lbl_allergies = (TextView) rootView.findViewById(R.id.lbl_allergies);


			// On ACTION_DOWN the button shows its pressed image with a light label, and on
			// ACTION_UP it returns to normal. Returning false leaves the event unconsumed, so the
			// click listener set below still fires.
			btn_scan.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						lbl_scan.setTextColor(getResources().getColor(R.color.bgnd_light));
						btn_scan.setImageResource(R.drawable.scan_btn_prs);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						lbl_scan.setTextColor(getResources().getColor(R.color.orange));
						btn_scan.setImageResource(R.drawable.scan_btn);
					}
					return false;
				}
			});

			btn_type.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						lbl_type.setTextColor(getResources().getColor(R.color.bgnd_light));
						btn_type.setImageResource(R.drawable.type_btn_prs);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						lbl_type.setTextColor(getResources().getColor(R.color.orange));
						btn_type.setImageResource(R.drawable.type_btn);
					}
					return false;
				}
			});

			btn_history.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						lbl_history.setTextColor(getResources().getColor(R.color.bgnd_light));
						btn_history.setImageResource(R.drawable.history_btn_prs);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						lbl_history.setTextColor(getResources().getColor(R.color.orange));
						btn_history.setImageResource(R.drawable.history_btn);
					}
					return false;
				}
			});

			btn_allergies.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						lbl_allergies.setTextColor(getResources().getColor(R.color.bgnd_light));
						btn_allergies.setImageResource(R.drawable.allergies_btn_prs);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						lbl_allergies.setTextColor(getResources().getColor(R.color.orange));
						btn_allergies.setImageResource(R.drawable.allergies_btn);
					}
					return false;
				}
			});

			// The grid ids "1" to "4" match the ids the two-pane list sends for the same entries.
			// The grid has no entry for "5".
			btn_scan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCallbacks.onItemSelected("1");
				}
			});

			btn_type.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCallbacks.onItemSelected("2");
				}
			});

			btn_history.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCallbacks.onItemSelected("3");
				}
			});

			btn_allergies.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCallbacks.onItemSelected("4");
				}
			});

			// Same behaviour as the two-pane language buttons: swap the pressed images, then
			// report "bg" or "eng".
			btn_bg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					btn_bg.setImageResource(R.drawable.bg_btn_prs);
					btn_eng.setImageResource(R.drawable.en_btn);
					mCallbacks.onItemSelected("bg");
				}
			});

			btn_eng.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					btn_bg.setImageResource(R.drawable.bg_btn);
					btn_eng.setImageResource(R.drawable.en_btn_prs);
					mCallbacks.onItemSelected("eng");
				}
			});

			try {
				String data_lang = Util.getData(getActivity(), "data_lang", "-1");
				if(data_lang.equals("bg")){
					btn_bg.setImageResource(R.drawable.bg_btn_prs);
					btn_eng.setImageResource(R.drawable.en_btn);
				}else{
					btn_bg.setImageResource(R.drawable.bg_btn);
					btn_eng.setImageResource(R.drawable.en_btn_prs);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return rootView;
		}
	}

	/**
	 * Clears the list and adds back five items with ids "1" to "5", whose labels are read fresh
	 * from string resources. A notification is sent only once the adapter exists, so calling this
	 * from the click handler makes the ListView redraw its rows.
	 */
	private void reinitList(){
		list.removeAll(list);
		list.add(new MenuContent.MenuItem("1",getResources().getString(R.string.lbl_scan)));
		list.add(new MenuContent.MenuItem("2",getResources().getString(R.string.lbl_type)));
		list.add(new MenuContent.MenuItem("3",getResources().getString(R.string.lbl_history)));
		list.add(new MenuContent.MenuItem("4",getResources().getString(R.string.lbl_allergies)));
		list.add(new MenuContent.MenuItem("5",getResources().getString(R.string.lbl_about)));
		if(adapter!=null)
			adapter.notifyDataSetChanged();		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after every view creation, so the host is told each time the layout is rebuilt, for
		// example after re-creation.
		mCallbacks.onLayoutLoaded();
	}

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(String id);
		/**
		 * Callback for when GUI is loaded completely.
		 */
		public void onLayoutLoaded();
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
		}

		@Override
		public void onLayoutLoaded() {
		}
	};

	/**
	 * The current activity's listener for item clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;


	/**
	 * Throws IllegalStateException when the activity does not implement Callbacks. This makes a
	 * wrongly wired host fail at attach time, not on the first click.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		// After this reset, any callback made while detached reaches the no-op implementation and
		// is ignored.
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}


}
