/*
 * Shows a splash image picked by the portrait_only resource flag, then after two seconds opens
 * FragmentActivityMain and finishes itself with a fade transition. On API 21 and later it also
 * logs the device's CPU ABI details.
 */
package com.jalreto.bgbarcode.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.util.Util;

import java.util.Arrays;

public class SplashActivity extends Activity {

	private ImageView img_splash;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Util.changeNotificationBarColor(SplashActivity.this, R.color.orange);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		img_splash = (ImageView) findViewById(R.id.img_splash);

		// The one portrait_only flag locks the orientation and picks the matching drawable: true
		// gives portrait with the mobile image, false gives landscape with the tablet image.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			img_splash.setImageResource(R.drawable.bg_splash_mobile);

		} else {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			img_splash.setImageResource(R.drawable.splash_1080_tablet);
		}

		// After 2000 ms this opens FragmentActivityMain, unless the splash was closed (back) by
		// then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) startNextActivity(FragmentActivityMain.class);
			}

		}, 2 * 1000);



        // The SUPPORTED_ABIS fields exist only from Lollipop (API 21), so they are read only
        // behind this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Log.i("haxx", "CPU_ABI : " + Build.CPU_ABI);
           Log.i("haxx", "CPU_ABI2 : " + Build.CPU_ABI2);
            Log.i("haxx", "OS.ARCH : " + System.getProperty("os.arch"));
            Log.i("haxx", "SUPPORTED_ABIS : " + Arrays.toString(Build.SUPPORTED_ABIS));
            Log.i("haxx", "SUPPORTED_32_BIT_ABIS : " + Arrays.toString(Build.SUPPORTED_32_BIT_ABIS));
            Log.i("haxx", "SUPPORTED_64_BIT_ABIS : " + Arrays.toString(Build.SUPPORTED_64_BIT_ABIS));
        }

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	/**
	 * finish() after startActivity takes the splash off the back stack, so Back from the main
	 * screen does not return here; overridePendingTransition then applies the fade-in and fade-out
	 * animations to this switch.
	 */
	private void startNextActivity(Class<?> nextActivityClass) {

		Intent intent = new Intent();
		intent.setClass(this, nextActivityClass);
		startActivity(intent);
		this.finish();
		overridePendingTransition(R.anim.activityfadein, R.anim.splashfadeout);
	}


}
