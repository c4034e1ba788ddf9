package com.jalreto.bgbarcode.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.AllergiesFragment;
import com.jalreto.bgbarcode.App;
import com.jalreto.bgbarcode.HistoryFragment;
import com.jalreto.bgbarcode.InfoFragment;
import com.jalreto.bgbarcode.MainFragment;
import com.jalreto.bgbarcode.ScanFragment;
import com.jalreto.bgbarcode.TypeFragment;
import com.jalreto.bgbarcode.asyncs.HttpPostLoader;
import com.jalreto.bgbarcode.models.KeyValuePair;
import com.jalreto.bgbarcode.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity representing a list of Items. This activity has different presentations for handset and
 * tablet-size devices. On handsets, the activity presents a list of items, which when touched,
 * lead to a {@link FragmentActivitySecond} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two vertical
 * panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link MainFragment} and the item details (if present) is a {@link ScanFragment}.
 * <p>
 * This activity also implements the required {@link MainFragment.Callbacks} interface
 * to listen for item selections.
 */
public class FragmentActivityMain extends ParentLocationActivity
	implements MainFragment.Callbacks {

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	boolean mTwoPane = false;
	private Locale locale = null;
	private JSONObject scanResult;
	private String token;



	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The status bar colour is set before super.onCreate; every activity in this package does
		// the same, with the same orange.
		Util.changeNotificationBarColor(FragmentActivityMain.this,
				R.color.orange);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zz_activity_item_list);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		try
		{
			// When no language has been saved yet, this reads "-1". Any value other than "bg",
			// including that default, selects English.
			String lang = Util.getData(this,"data_lang", "-1");
			if (lang.equals("bg"))
		{
			// mTwoPane is still false here, so changeLang's fragment rebuild takes the single-pane
			// branch. The fragment it commits is replaced again just below.
			changeLang(true);
		}
		else
			{
				changeLang(false);
			}



		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// The token arrives asynchronously. App.token is not yet set when onCreate returns, so
		// nothing that runs right after this may rely on it.
		getToken();

		Bundle arguments = new Bundle();
		MainFragment fragment = new MainFragment();
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.item_list, fragment).commit();

		if (findViewById(R.id.item_detail_container) != null) {
			// The detail container view will be present only in the
			// large-screen layouts.
			// If this view is present, then the activity should be in two-pane mode.
			mTwoPane = true;

			Bundle twoPaneArguments = new Bundle();
			twoPaneArguments.putString("item_id", "1");
			twoPaneArguments.putBoolean("isTwoPane", mTwoPane);

			// In two-pane mode, this replaces the list fragment committed just above with one that
			// knows it shares the screen.
			MainFragment mainFragment = new MainFragment();
			mainFragment.setArguments(twoPaneArguments);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.item_list, mainFragment).commit();


			Bundle scanArguments = new Bundle();
			scanArguments.putString("item_id", "1");
			ScanFragment scanFragment = new ScanFragment();
			scanFragment.setArguments(scanArguments);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.item_detail_container, scanFragment).commit();
		}
	}



	/**
	 * Callback method from {@link MainFragment.Callbacks}
	 * indicating that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
			// In two-pane mode, ids "1" to "5" choose the detail fragment and "bg"/"eng" switch
			// and persist the language. In single-pane mode, every id except "bg"/"eng" opens
			// FragmentActivitySecond. A null id throws at the first equals call.
			if (mTwoPane)
			{
				if(id.equals("1"))
				{
					Util.clearBackStack(FragmentActivityMain.this);
					Bundle arguments = new Bundle();
					// This passes the item_id extra of the intent that started this activity, not
					// the selected id. It is null if that intent carried none.
					arguments.putString("item_id", getIntent().getStringExtra("item_id"));
					ScanFragment fragment = new ScanFragment();
					fragment.setArguments(arguments);
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.item_detail_container, fragment).commit();
				}

				else if (id.equals("2"))
				{
					Util.clearBackStack(FragmentActivityMain.this);
					Bundle arguments = new Bundle();
					arguments.putString("item_id", id);
					TypeFragment fragment = new TypeFragment();
					fragment.setArguments(arguments);
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.item_detail_container, fragment).commit();
				}

				else if (id.equals("3"))
				{
					Util.clearBackStack(FragmentActivityMain.this);
					Bundle arguments = new Bundle();
					arguments.putString("item_id", id);
					HistoryFragment fragment = new HistoryFragment();
					fragment.setArguments(arguments);
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.item_detail_container, fragment).commit();
				}
				else if (id.equals("4"))
				{
					Util.clearBackStack(FragmentActivityMain.this);
					Bundle arguments = new Bundle();
					arguments.putString("item_id", id);
					AllergiesFragment fragment = new AllergiesFragment();
					fragment.setArguments(arguments);
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.item_detail_container, fragment).commit();
				}
				else if (id.equals("5"))
				{
					Util.clearBackStack(FragmentActivityMain.this);
					Bundle arguments = new Bundle();
					arguments.putString("item_id", id);
					InfoFragment fragment = new InfoFragment();
					fragment.setArguments(arguments);
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.item_detail_container, fragment).commit();

				}

				else if (id.equals("bg")) {
					changeLang(true);
					Util.saveData(this,"data_lang", "bg");
				} else if (id.equals("eng")) {
					changeLang(false);
					Util.saveData(this,"data_lang", "eng");
				}

			}
			else {
				if (id.equals("bg")) {
					changeLang(true);
					Util.saveData(this,"data_lang", "bg");
				} else if (id.equals("eng")) {
					changeLang(false);
					Util.saveData(this,"data_lang", "eng");
				}
				else
					{
						// Creates an Intent to start the FragmentActivitySecond
						Intent detailIntent = new Intent(this, FragmentActivitySecond.class);
						// Puts the selected item id into the extras
						detailIntent.putExtra("item_id", id);

						// Starts the Activity
						startActivity(detailIntent);
					}
			}
	}

	/**
	 * true selects "bg" and false selects "eng". The saved preference is not written here; callers
	 * store it with Util.saveData.
	 */
	private void changeLang(boolean isBulgarian) {

		Configuration config = getBaseContext().getResources().getConfiguration();


		String lang;

		if (isBulgarian)
		{
			lang = "bg";
		}
		else
			{
				lang = "eng";
			}



		// The resources are updated only when the current language differs, but the fragments are
		// always rebuilt below.
		if (!"".equals(lang) && !config.locale.getLanguage().equals(lang))
		{
			// This is kept so onConfigurationChanged can reapply the chosen locale.
			locale = new Locale(lang);
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}

		replaceFragment();
	}

	/**
	 * Fragments are rebuilt so their texts reload from the resources of the new locale.
	 */
	private void replaceFragment() {

		if (mTwoPane)
		{
			Bundle arguments = new Bundle();
			arguments.putString("item_id", "1");
			arguments.putBoolean("isTwoPane", mTwoPane);
			// This keeps the tab that was selected before the rebuild. MainFragment.selected_pos
			// is static, so it outlives the old fragment.
			arguments.putInt("selected_tab", MainFragment.selected_pos);

			MainFragment fragment = new MainFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.item_list, fragment).commit();

			Fragment detailFragment = getSupportFragmentManager().findFragmentById(
					R.id.item_detail_container);

			// Detach and re-attach so the detail pane is redrawn in the new language
			getSupportFragmentManager().beginTransaction().detach(detailFragment).commit();
			getSupportFragmentManager().beginTransaction().attach(detailFragment).commit();

		}

		else
		{
			Bundle arguments = new Bundle();
			MainFragment fragment = new MainFragment();
			arguments.putBoolean("isTwoPane", mTwoPane);
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.item_list, fragment).commit();
		}

	}
	/**
	 * This acts only in two-pane mode; in single-pane mode the call does nothing.
	 */
	public void replaceMain(int tab) {

		if (mTwoPane)
		{
			Bundle arguments = new Bundle();
			arguments.putString("item_id", "1");
			arguments.putBoolean("isTwoPane", mTwoPane);
			arguments.putInt("selected_tab", tab);
			MainFragment fragment = new MainFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.item_list, fragment).commit();

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// A system configuration change carries the device locale. This puts the user's choice
		// back, once changeLang has set one.
		if (this.locale != null) {
			newConfig.locale = this.locale;
			Locale.setDefault(this.locale);
			getBaseContext().getResources().updateConfiguration(newConfig,
					getBaseContext().getResources().getDisplayMetrics());

		}
	}

	@Override
	public void onLayoutLoaded() {

	}


	/**
	 * This posts the login name and password as form pairs. The response is expected to be a JSON
	 * object with a "data" object that may hold "accessToken".
	 */
	private void getToken()
	{

		List<KeyValuePair> params = new ArrayList<KeyValuePair>();
		params.add(new KeyValuePair("loginname", "LOGIN_NAME_PLACEHOLDER"));
		params.add(new KeyValuePair("password", "PASSWORD_PLACEHOLDER"));


		new HttpPostLoader(FragmentActivityMain.this, params , true) {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				Log.i("token", "response length: " + result.length());
				try {

					Log.e("RESULT", "scanned result received");

					// A missing "data" object throws JSONException, which leaves both App.token
					// and scanResult unchanged.
					JSONObject content = (new JSONObject(result)).getJSONObject("data");

					if (content.has("accessToken"))
					{
						// The token is kept in a static field of App, shared by the whole process.
						App.token = content.getString("accessToken");
					}


					scanResult = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
				}
			}
		}.execute("https://auth.barcode-service.example/api/token");

		Log.e("WTF", "uRL: " + "https://auth.barcode-service.example/api/token" );

	}

}
