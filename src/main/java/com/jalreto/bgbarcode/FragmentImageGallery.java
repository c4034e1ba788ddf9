/*
 * Displays one remote image: newInstance saves the position and URL as arguments, and onCreateView
 * hands the URL to UrlImageViewHelper to load into the ImageView.
 */
package com.jalreto.bgbarcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalreto.barcodes.activities.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class FragmentImageGallery extends Fragment {

	private ImageView image;

	public static FragmentImageGallery newInstance(int pos, String url) {

		FragmentImageGallery f = new FragmentImageGallery();
		// Supply data input as an argument.
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		// Calling toString on a null url throws here, before the fragment is created.
		args.putString("url", url.toString());
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_image_gallery, container, false);
		image = (ImageView) v.findViewById(R.id.image);

		// Get data input as an argument.
		Bundle args = getArguments();
		// Without both arguments, the ImageView is left as inflated.
		if (args != null && args.containsKey("pos") && args.containsKey("url")) {

			// populate the variables and properties
			 UrlImageViewHelper.setUrlDrawable(image, args.getString("url"));
		}
		return v;
	}

}
