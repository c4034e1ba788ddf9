/*
 * Runs the screen for reporting a problem with a scanned barcode: it fills labels from the
 * fragment arguments, lets the user attach pictures from the gallery or the camera into three
 * slots, and sends a description, optional contact details, the device location and the pictures
 * through an uploader task. A tap on an add button records its slot in clickedIndex, a dialog
 * starts a gallery or camera activity, and onActivityResult scales the returned image, appends its
 * path to picturePaths and lets showPicResult swap the slot's view. picturePaths, clickedIndex,
 * the camera URI and the camera file path are saved in onSaveInstanceState and read back in
 * onCreateView, which then redraws the saved pictures. Permission results reach the fragment
 * through an event bus subscriber that is registered only between onStart and onStop.
 */
package com.jalreto.bgbarcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivityMain;
import com.jalreto.bgbarcode.activity.FragmentActivitySecond;
import com.jalreto.bgbarcode.asyncs.zUpdatedImageUploader;
import com.jalreto.bgbarcode.constants.Constants;
import com.jalreto.bgbarcode.models.KeyValuePair;
import com.jalreto.bgbarcode.parsers.BitmapParser;
import com.jalreto.bgbarcode.util.RequestPermissionsBus;
import com.jalreto.bgbarcode.util.RequestPermissionsEvent;
import com.jalreto.bgbarcode.util.Util;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FragmentReportError extends Fragment implements Serializable {

	private ImageButton btn_addpic_1, btn_addpic_2, btn_addpic_3,
			btn_ios_back, btn_info;
	private Button btn_send, btn_report;
	private TextView lbl_type, lbl_barcode, lbl_barcode_num, txt_invalid;
	private LinearLayout picture_content;
	private ViewFlipper vf_error_report;
	private EditText et_description, et_email, et_phone;
	
	/**
	 * barcode_num is shown in the label, sent as the gtin parameter and appended to the upload
	 * address; error_msg holds the raw JSON text of the error argument.
	 */
	private String barcode_num, barcode_format, error_msg;

	/**
	 * Each pair is a source key (camera or gallery) and a file path or content URI string, in the
	 * order the pictures were added; remove buttons are tagged with these entries, and the list is
	 * passed to the uploader and saved with the state.
	 */
	private ArrayList<KeyValuePair<String, String>> picturePaths;

	/**
	 * Absolute path of the temporary file the camera app writes into; it is saved with the state
	 * because the activity can be recreated while the camera is in front.
	 */
	private String cameraFilename;

	/**
	 * mImageUri is the FileProvider URI handed to the camera and read back in grabImage; jobCount
	 * is set to the picture count when sending and lowered when the upload finishes.
	 */
	private Uri mImageUri;
	private int jobCount = 0;
	/**
	 * clickedIndex is the child index in picture_content of the add button that was tapped, and -1
	 * means no slot is chosen, so showPicResult puts the picture at the front.
	 */
	private int clickedIndex = -1, restoredIndex=0;

	/**
	 * Non-null from a restore in onCreateView until onActivityResult has redrawn the saved
	 * pictures and reset it.
	 */
	Bundle restoredState = null;

	/**
	 * Chooses the starting page, what the back button does and whether SignalizationType is sent
	 * as 2 or 1.
	 */
	private boolean is_valid = false;
	
	/**
	 * Forwards each permission event from the bus to this fragment's own
	 * onRequestPermissionsResult, unpacking the request code, permissions and results.
	 */
	private Object mRequestPermissionSubscriber = new Object() {
		@Subscribe
		public void onRequestPermissionReceived(RequestPermissionsEvent event) {
			int requestCode = event.getRequestCode();
			String[] permissions = event.getPermissions();
			int[] grantResults = event.getGrantResults();

			onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so permission events are handled only while
		// the fragment is started; the two calls must stay paired.
		RequestPermissionsBus.getInstance().register(mRequestPermissionSubscriber);
	}

	@Override
	public void onStop() {
		super.onStop();
		RequestPermissionsBus.getInstance().unregister(mRequestPermissionSubscriber);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The request code must match the case handled in onRequestPermissionsResult.
		if (Util.askForPermission(getActivity(), Constants.REQUEST_PERMISSION_CAMERA, Constants.PERMISSIONS_CAMERA)) {
			
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the camera request code is acted on; other codes fall through the switch.
		switch (requestCode) {
			case Constants.REQUEST_PERMISSION_CAMERA:
				// A result counts as granted only when the array is non-empty and every entry is
				// granted: an empty array counts as refusal, and results of granted and denied
				// also refuse.
				boolean hasPermissionToProceed = grantResults.length > 0;
				for(int result : grantResults) {
					if(result != PackageManager.PERMISSION_GRANTED) hasPermissionToProceed = false;
				}
				if(!hasPermissionToProceed) {
					Toast t = Toast.makeText(getActivity(), "Due to the fact that you've declined the required permissions we're unable to perform the desired action.", Toast.LENGTH_SHORT);
					// Centers the long message when the toast layout has the standard message
					// view; the screen is then left through onBackPressed.
					TextView tv = (TextView) t.getView().findViewById(android.R.id.message);
					if(tv != null) tv.setGravity(Gravity.CENTER);
					t.show();
					getActivity().onBackPressed();
				}
				break;
		}
	}

	/**
	 * Stores the given JSON object as a string under fragment_data; obj must be non-null, since
	 * toString is called on it.
	 */
	public static FragmentReportError newInstance(JSONObject obj) {
		FragmentReportError f = new FragmentReportError();

		Bundle args = new Bundle();

		args.putString("fragment_data", obj.toString());

		f.setArguments(args);
		return f;
	}

	/**
	 * The framework recreates fragments through this public no-argument constructor, so it must
	 * stay.
	 */
	public FragmentReportError() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_report_error, container,
				false);
		picture_content = (LinearLayout) v.findViewById(R.id.picture_content);
		btn_addpic_1 = (ImageButton) v.findViewById(R.id.btn_addpic_1);
		btn_addpic_2 = (ImageButton) v.findViewById(R.id.btn_addpic_2);
		btn_addpic_3 = (ImageButton) v.findViewById(R.id.btn_addpic_3);
		btn_ios_back = (ImageButton) v.findViewById(R.id.btn_ios_back);
		btn_send = (Button) v.findViewById(R.id.btn_send);
		lbl_type = (TextView) v.findViewById(R.id.lbl_type);
		lbl_barcode = (TextView) v.findViewById(R.id.lbl_barcode);
		lbl_barcode_num = (TextView) v.findViewById(R.id.lbl_barcode_num);
		btn_report = (Button) v.findViewById(R.id.btn_report);
		vf_error_report = (ViewFlipper) v.findViewById(R.id.vf_error_report);
		et_description = (EditText) v.findViewById(R.id.et_description);
		et_email = (EditText) v.findViewById(R.id.et_email);
		et_phone = (EditText) v.findViewById(R.id.et_phone);
		btn_info = (ImageButton) v.findViewById(R.id.btn_info);
		txt_invalid = (TextView) v.findViewById(R.id.txt_invalid);
		// Starts with an empty list; a restore replaces it with the saved list.
		picturePaths = new ArrayList<KeyValuePair<String, String>>();

		// clickedIndex is saved only when it is not -1, so it reads 0 here when it was unset.
		// restoredIndex keeps that slot for the showPicResult calls while the restore is handled.
		if (savedInstanceState != null) {
			mImageUri = savedInstanceState.getParcelable("photoUri");
			cameraFilename = savedInstanceState.getString("cameraFilename");
			restoredState = savedInstanceState;
			clickedIndex = savedInstanceState.getInt("clickedIndex");
			picturePaths = (ArrayList<KeyValuePair<String, String>>) savedInstanceState
					.getSerializable("picturePaths");
			restoredIndex = clickedIndex;
		}

	

			lbl_type.setText(R.string.lbl_error);

		addOnClickListener(btn_addpic_1);
		addOnClickListener(btn_addpic_2);
		addOnClickListener(btn_addpic_3);
		setOnSendButtonClickListener(btn_send);
		setOnReportButtonClickListener(btn_report);
		// The arguments must be set before the view is created, since containsKey is called on
		// them without a null check.
		Bundle args = getArguments();
		
		if(args.containsKey("barcode_num")){
			barcode_num = args.getString("barcode_num");
		}
		if(args.containsKey("barcode_format")){
			barcode_format = args.getString("barcode_format");
		}
		if(args.containsKey("message")){
			lbl_barcode.setText(args.getString("message"));	
		}
		// The error argument is JSON with code and message fields; codes 401, 402 and 403 turn the
		// header green with the valid-barcode text and hide the report button. For example
		// {"code":"403","message":"text"} gives a green header and shows text in lbl_barcode,
		// replacing any message argument set above. A parse error or missing field is caught and
		// printed, leaving the labels as they were.
		if(args.containsKey("error_msg")){
			error_msg=args.getString("error_msg");
			JSONObject obj;
			try {
				obj = new JSONObject(error_msg);
				String code=obj.getString("code");
				String message=obj.getString("message");
				if(code.equals("401")||code.equals("402"))
				{
					txt_invalid.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green));
					txt_invalid.setText(getResources().getString(R.string.header_valid_bc));
					btn_report.setVisibility(View.INVISIBLE);
				}
				if(code.equals("403"))
				{
					txt_invalid.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green));
					txt_invalid.setText(getResources().getString(R.string.header_valid_bc));
					btn_report.setVisibility(View.INVISIBLE);
				}
				lbl_barcode.setText(message);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		
		}
		if(args.containsKey("is_valid")){
			is_valid = args.getBoolean("is_valid");
		}
		
		lbl_barcode_num.setText(getResources().getString(R.string.lbl_barcode)+ ": " + barcode_num);
		
		// On the first page back leaves the screen; on the report page it returns to the first
		// page unless the barcode is valid, because that flow starts on the report page.
		btn_ios_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(vf_error_report.getCurrentView().getId() == R.id.first_content){
					getActivity().onBackPressed();
					}
				else {
					
					if(is_valid)
					{
						getActivity().onBackPressed();
					}
					else
					vf_error_report.showPrevious();
				}
				
			}
		});
		 setOnDetailsClickListener();
		 
		 // For a valid barcode the first page is skipped: the header turns green, the type label
		 // changes and the flipper moves to the report page.
		 if(is_valid)
		 {
			 txt_invalid.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green));
			 lbl_type.setText(R.string.lbl_report);
			 txt_invalid.setText(getResources().getString(R.string.header_valid_bc));
			 vf_error_report.showNext();
		 }
		// After a restore the saved pictures are redrawn at once, as for an activity result, so
		// none is sent unseen.
		if (restoredState != null && picturePaths.size() > 0)
			onActivityResult(0, Activity.RESULT_OK, null);
		
		return v;
	}

	/**
	 * The three add buttons and every empty slot created by a remove all route to onAddPicture.
	 */
	private void addOnClickListener(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				onAddPicture(pView);
			}
		});
	}

	private void setOnSendButtonClickListener(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				uploadPictures();
			}
		});
	}

	private void setOnReportButtonClickListener(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				// The report button moves from the first page to the report form.
				vf_error_report.showNext();
			}
		});
	}

	private void onAddPicture(View pView) {
		// indexOfChild finds the slot only when the pressed button is a direct child of
		// picture_content; otherwise it gives -1 and the picture goes to the front.
		clickedIndex = picture_content.indexOfChild(pView);

		new AlertDialog.Builder(getActivity())
				.setTitle("Pick Photo")
				.setMessage("Where do you want to get your picture from?")
				.setPositiveButton("Gallery",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int pIndex) {
								d.dismiss();
								Intent pick = new Intent(Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								// Both request codes are matched in onActivityResult.
								startActivityForResult(pick, Constants.REQUEST_CODE_GALLERY_PICK);
							}
						})
				.setNegativeButton("Camera",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface pDialogInterface, int pId) {
								pDialogInterface.dismiss();
								Intent i = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera is launched only when some app can handle the capture
								// intent and a temporary file was created; otherwise the dialog
								// just closes.
								if (i.resolveActivity(getActivity()
										.getPackageManager()) != null) {
									File photoFile = null;
									try {
										photoFile = createTemporaryFile(
												"picture", ".jpg");
									} catch (IOException e) {
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (photoFile != null) {
										// The authority string must match the FileProvider
										// declared for the app, or getUriForFile throws.
										mImageUri = FileProvider
												.getUriForFile(
														getActivity(),
														"com.jalreto.barcodes.activities.provider",
														photoFile);
										cameraFilename = photoFile
												.getAbsolutePath();
										i.putExtra(
												MediaStore.EXTRA_OUTPUT,
												mImageUri);
										startActivityForResult(i, Constants.REQUEST_CODE_CAMERA);
									}
								}

							}

						})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	/**
	 * Creates a uniquely named file, such as picture with digits and the .jpg ending, in the app's
	 * own external pictures directory, creating the directory first when it is missing.
	 */
	private File createTemporaryFile(String part, String ext) throws Exception {
		File tempDir = getActivity().getExternalFilesDir(
				Environment.DIRECTORY_PICTURES);

		tempDir = new File(tempDir.getAbsolutePath());
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}

		return File.createTempFile(part, ext, tempDir);
	}

	/**
	 * Reads the camera photo behind mImageUri and scales it to 512 px wide: a 4000 x 3000 photo
	 * gives a factor of 0.128 and a height of 384. The camera path is appended to picturePaths
	 * only on success; any failure returns null and records nothing.
	 */
	public Bitmap grabImage() {
		Bitmap img;
		ContentResolver cr = getActivity().getContentResolver();
		cr.notifyChange(mImageUri, null);
		try {
			img = MediaStore.Images.Media.getBitmap(cr, mImageUri);

			// scale to a width of 512 px, keeping the aspect ratio
			double scaleFactor = 512.0 / img.getWidth();

			int scaledHeight = (int) (img.getHeight() * scaleFactor);

			try {
				Bitmap bitmap = Bitmap.createScaledBitmap(img, 512, scaledHeight,
						true);
				// a photo already 512 wide comes back itself, and is kept
				if (bitmap != img) img.recycle();
				picturePaths.add(new KeyValuePair<String, String>(
						"key_image_camera", cameraFilename));

				return bitmap;
			} catch (Exception e) {
				return null;
			}

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Handles three cases: the redraw after a restore, called from onCreateView with request code
	 * 0 and no intent, a camera result, and a gallery result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		// After a restore, every saved picture is redrawn here once, before any new result is
		// handled. Going from last to first with clickedIndex set to i puts each one back into
		// slot i, and its remove button is tagged with its own path.
		if (restoredState != null) {

			// Reinitialize all displays
			if (picturePaths.size() > 0) {
				for (int i = (picturePaths.size() - 1); i >= 0; --i) {

					clickedIndex = i;
					try {
						Bitmap bitmap = new BitmapParser(getActivity())
								.decodeImageToBitmap(picturePaths.get(i));
						showPicResult(bitmap);
						picture_content.getChildAt(i).findViewById(R.id.bnt_remove).setTag(picturePaths.get(i));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// A cancelled pick also skips the page flip at the end.
		if (resultCode != Activity.RESULT_OK) {

			return;
		}

		else if (requestCode == Constants.REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
			Bitmap res = grabImage();

			// grabImage gives null, and records no path, when the photo cannot be read
			if (res != null) showPicResult(res);
		}

		else if (requestCode == Constants.REQUEST_CODE_GALLERY_PICK && resultCode == Activity.RESULT_OK) {

			Bitmap bitmap;
			String picturePath;

			try {
				Uri selectedImage = returnedIntent.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getActivity().getContentResolver().query(
						selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				// The path is null when the provider has no DATA column or returns no row.
				picturePath = columnIndex < 0 || cursor.isAfterLast() ? null : cursor.getString(columnIndex);
				cursor.close();

				// A null cursor, a null path or an undecodable file all end in a
				// NullPointerException here, which sends control to the stream fallback below.
				bitmap = BitmapFactory.decodeFile(picturePath);
				double scaleFactor = 512.0 / bitmap.getWidth();

				int scaledHeight = (int) (bitmap.getHeight() * scaleFactor);

				Bitmap temp = Bitmap.createScaledBitmap(bitmap, 512, scaledHeight,
						true);

				picturePaths.add(new KeyValuePair<String, String>(
						"key_image_gallery", picturePath));

				showPicResult(temp);

			} catch (NullPointerException e) {

				InputStream imageStream = null;
				String selectedImageUri = returnedIntent.getData().toString();
				
				// An item with no file path, as from Google Photos, is read through the content resolver.
				if(selectedImageUri.startsWith("content://")){
				
				try {
					imageStream = getActivity().getContentResolver()
							.openInputStream(Uri.parse(selectedImageUri));
					Bitmap decoded = BitmapFactory.decodeStream(imageStream);

					double scaleFactor = 512.0 / decoded.getWidth();

					int scaledHeight = (int) (decoded.getHeight() * scaleFactor);

					Bitmap temp = Bitmap.createScaledBitmap(decoded, 512,
							scaledHeight, true);

					// For such an item the content URI string is stored, not a file path, under the
					// same gallery key.
					picturePaths.add(new KeyValuePair<String, String>(
							"key_image_gallery", selectedImageUri));

					showPicResult(temp);

				} catch (FileNotFoundException | NullPointerException ex) {
					ex.printStackTrace();
				} finally {
					try {
						if (imageStream != null) {
							imageStream.close();
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			   }
			}

		}
		// The freshly inflated flipper starts on its first page, so after a restore this returns
		// to the report page, once.
		if (restoredState != null) {

			// Child 1 of the flipper is the report page.
			vf_error_report.setDisplayedChild(1);
			restoredState = null;
		}
		
	}

	/**
	 * Builds a picture item for the bitmap and puts it in the chosen slot, or at the front when no
	 * slot is chosen, then dropping the last child so the slot count stays the same. The remove
	 * button is tagged with the last entry of picturePaths, so callers must append the path before
	 * calling.
	 */
	private void showPicResult(Bitmap bitmap) {
		final LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final RelativeLayout picture = (RelativeLayout) inflater.inflate(
				R.layout.item_image, picture_content, false);
		final ImageView img = (ImageView) picture.findViewById(R.id.img);
		final ImageButton bnt_remove = (ImageButton) picture
				.findViewById(R.id.bnt_remove);

		img.setImageBitmap(bitmap);

		bnt_remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				// Removing puts a fresh empty slot with its own add listener at the same index, so
				// later slots keep their positions.
				int index = picture_content.indexOfChild(picture);
				View view = inflater.inflate(R.layout.item_empty_image,
						picture_content, false);
				final ImageButton addButton = (ImageButton) view
						.findViewById(R.id.img);

				picture_content.removeViewAt(index);
				picture_content.addView(view, index);

				addOnClickListener(addButton);

				// A String tag is read as a 1-based slot number, so a tag of "2" removes list
				// index 1; otherwise the entry equal to the tag is removed.
				if (pView.getTag() instanceof String) {
					int num = Integer.parseInt((String) pView.getTag());
					picturePaths.remove(num - 1);
				} else {

					KeyValuePair<String, String> tag = (KeyValuePair<String, String>) pView
							.getTag();
					picturePaths.remove(tag);

				}

			}
		});

		if (clickedIndex != -1) {
			picture_content.removeViewAt(clickedIndex);
			picture_content.addView(picture, clickedIndex);

			bnt_remove.setTag(picturePaths.get(picturePaths.size() - 1));
		} else {
			picture_content.addView(picture, 0);
			picture_content.removeViewAt(picture_content.getChildCount() - 1);
			bnt_remove.setTag(picturePaths.get(picturePaths.size() - 1));
		}

		// The slot choice lasts for one picture. While a restore is handled, a saved slot above 0
		// is returned to instead of -1.
		clickedIndex = -1;

		if (restoredState != null && restoredIndex > 0) {
			clickedIndex = restoredIndex;
		}
		
	}

	/**
	 * Sends the report only when at least one picture is attached, else asks for a photo. The
	 * parameters are gtin, latitude and longitude when the host activity has a location, the
	 * description, email and phone only when filled in, and SignalizationType 2 for a valid
	 * barcode or 1 otherwise.
	 */
	private void uploadPictures() {
		jobCount = picturePaths.size();

		if (jobCount > 0) {

			final ProgressDialog progressDialog = ProgressDialog.show(
					getActivity(), null, "Please wait ...", true);

			progressDialog.setCancelable(true);
			Location location=null;
			FragmentActivity act = getActivity();
			// Only these two host activity types can supply a location; any other host sends no
			// coordinates.
			if(act instanceof FragmentActivityMain)
			{
				
				location=((FragmentActivityMain)act).getCurrentLocation();
			
			}
			if(act instanceof FragmentActivitySecond)
			{
				
				location=((FragmentActivitySecond)act).getCurrentLocation();

			}
			List<KeyValuePair<String, String>> params = new ArrayList<>();
			params.add(new KeyValuePair<String, String>("gtin",barcode_num));
			
			if(location!=null)
			{
				params.add(new KeyValuePair<String, String>("Latitude",location.getLatitude()+""));
				params.add(new KeyValuePair<String, String>("Longitude",location.getLongitude()+""));
			}
			
			String desc=et_description.getText().toString();
			params.add(new KeyValuePair<String, String>("description",desc));
			
			if(et_email.getText().length()>0)
			{
				String em=et_email.getText().toString();
				params.add(new KeyValuePair<String, String>("email",em));
			}
			if(et_phone.getText().length()>0)
			{
				String ph=et_phone.getText().toString();
				params.add(new KeyValuePair<String, String>("phoneNumber",ph));
			}
			
			if(is_valid)
			{
				params.add(new KeyValuePair<String, String>("SignalizationType","2"));
			}
			else
			{
				params.add(new KeyValuePair<String, String>("SignalizationType","1"));
			}
			

			

			// The uploader gets the app token, the parameters and the picture list and posts them
			// to the signal endpoint for this barcode number; when it finishes, the toast is
			// shown, the list is cleared and the progress dialog is closed.
			new zUpdatedImageUploader(getActivity(), App.getInstance().token,
					params, picturePaths) {
				@Override
				protected void onPostExecute(String pResult) {
					super.onPostExecute(pResult);
					--jobCount;

					Toast.makeText(context, R.string.text_toast_upload_successfull,
							Toast.LENGTH_LONG).show();

					picturePaths.clear();
					progressDialog.cancel();
				}
			}.execute("https://api.product-registry.example/api/registry/signal/"+barcode_num);
		} else {
			Toast.makeText(getActivity(), R.string.msg_add_photo,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shows InfoFragment with item_id "1" in the detail container, after switching the main
	 * activity with replaceMain when the host is that type and clearing the back stack; any other
	 * host makes the cast fail, which is ignored.
	 */
	private void setOnDetailsClickListener() {
		btn_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				try {

					((FragmentActivityMain) getActivity())
							.replaceMain(4);

				} catch (Exception e) {
				}
				Util.clearBackStack(getActivity());

				Bundle args = new Bundle();
				args.putString("item_id", "1");
				InfoFragment infoFragment = new InfoFragment();

				infoFragment.setArguments(args);

				getActivity()
						.getSupportFragmentManager().beginTransaction()
						.replace(R.id.item_detail_container, infoFragment)
						.commit();
			}
		});
	}
	
	/**
	 * The URI and path are saved so a camera result can still be read after recreation;
	 * clickedIndex is stored only when a slot is chosen, and the picture list is saved as a
	 * Serializable.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("fragment", toString());
		outState.putParcelable("photoUri", mImageUri);
		outState.putString("cameraFilename", cameraFilename);
		outState.putInt("jobCount", jobCount);
		if (clickedIndex != -1)
			outState.putInt("clickedIndex", clickedIndex);
		outState.putSerializable("picturePaths", picturePaths);
	}
}
