package com.jalreto.bgbarcode.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.AllergiesFragment;
import com.jalreto.bgbarcode.HistoryFragment;
import com.jalreto.bgbarcode.InfoFragment;
import com.jalreto.bgbarcode.ScanFragment;
import com.jalreto.bgbarcode.TypeFragment;
import com.jalreto.bgbarcode.util.Util;

/**
 * An activity showing the details of a selected item on handset-size devices.
 * The detail fragment is chosen from the "item_id" extra of the starting intent.
 */
public class FragmentActivitySecond extends ParentLocationActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Util.changeNotificationBarColor(FragmentActivitySecond.this,
				R.color.orange);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.zz_activity_item_detail);

		// A fixed requested orientation stops the activity from following device rotation.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			
			// The activity must be started with an "item_id" extra, as FragmentActivityMain does.
			// Without one, this line or the equals call below throws.
			String itemId = getIntent().getExtras().getString("item_id");

			// Ids "1" to "5" each map to one detail fragment. Any other id leaves the container
			// empty.
			if(itemId.equals("1"))
			{
				Bundle arguments = new Bundle();
				arguments.putString("item_id", getIntent().getStringExtra("item_id"));
				ScanFragment fragment = new ScanFragment();
				fragment.setArguments(arguments);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.item_detail_container, fragment).commit();
			}

			else if (itemId.equals("2"))
			{
				Bundle arguments = new Bundle();
				arguments.putString("item_id", getIntent().getStringExtra("item_id"));
				TypeFragment fragment = new TypeFragment();
				fragment.setArguments(arguments);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.item_detail_container, fragment).commit();

			}

			else if (itemId.equals("3"))
			{
				Bundle arguments = new Bundle();
				arguments.putString("item_id", getIntent().getStringExtra("item_id"));
				HistoryFragment fragment = new HistoryFragment();
				fragment.setArguments(arguments);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.item_detail_container, fragment).commit();

			}

			else if (itemId.equals("4"))
			{
				Bundle arguments = new Bundle();
				arguments.putString("item_id", getIntent().getStringExtra("item_id"));
				AllergiesFragment fragment = new AllergiesFragment();
				fragment.setArguments(arguments);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.item_detail_container, fragment).commit();

			}

			else if (itemId.equals("5"))
			{
				Bundle arguments = new Bundle();
				arguments.putString("item_id", getIntent().getStringExtra("item_id"));
				InfoFragment fragment = new InfoFragment();
				fragment.setArguments(arguments);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.item_detail_container, fragment).commit();

			}

		}
	}

	/**
	 * This only delegates, so back behaves as in FragmentActivity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
