package com.jalreto.bgbarcode.customviews;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalreto.barcodes.activities.R;

import java.util.List;

/**
 * SurfaceView that shows the preview of the given Camera and sizes itself to the aspect ratio of
 * the chosen preview size.
 */
public class CameraPreviewView extends SurfaceView implements
		SurfaceHolder.Callback {

	private SurfaceHolder mHolder;
	private Camera mCamera;
	// true while the camera is one this view opened itself, which it also releases
	private boolean ownsCamera;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	private List<Camera.Size> mSupportedPreviewSizes;
	private Camera.Size mPreviewSize;

	public CameraPreviewView(Context context, Camera camera,
			Camera.PreviewCallback previewCallback,
			Camera.AutoFocusCallback autoFocusCallback) {
		super(context);
		mCamera = camera;
		this.previewCallback = previewCallback;
		this.autoFocusCallback = autoFocusCallback;
		// With a null camera, the supported sizes stay null and onMeasure skips all ratio sizing.
		if (mCamera != null)
			mSupportedPreviewSizes = mCamera.getParameters()
					.getSupportedPreviewSizes();

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);

		// deprecated setting
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, now tell the camera where to draw
		// the preview.
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (ownsCamera && mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			ownsCamera = false;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// surfaceChanged can arrive before a surface exists; nothing can be attached then.
		if (mHolder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		// stop preview before making changes
		try {
			// The preview must be stopped before its settings change; stopping a camera that is
			// not previewing is ignored.
			mCamera.stopPreview();
		} catch (Exception e) {
			// ignore: tried to stop a non-existent preview
		}

		if (mCamera == null) {
			mCamera = Camera.open();
			ownsCamera = true;
		}

		try {

            // In portrait-only builds, turn the on-screen preview and the rotation recorded for
            // captured images by 90 degrees.
            if (getResources().getBoolean(R.bool.portrait_only)) {
                mCamera.setDisplayOrientation(90);
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setRotation(90);
                parameters.set("orientation", "portrait");

                mCamera.setParameters(parameters);
            }
			// start preview with new settings

			mCamera.setPreviewDisplay(mHolder);

			mCamera.setPreviewCallback(previewCallback);

			mCamera.startPreview();

			// Autofocus is started only after the preview is running.
			mCamera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = resolveSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);

		if (mSupportedPreviewSizes != null) {
			mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width,
					height);

            float ratio ;
            if (getResources().getBoolean(R.bool.portrait_only)) {
                Log.e("RATIO", "stupid SAMSUNG!??!");
                // Ratio is long side over short side, so it is always at least 1. For a 1280x720
                // preview it is about 1.78; a 720x1000 view then grows to 720x1280, larger than
                // offered.
                ratio = (float)mPreviewSize.height / mPreviewSize.width;
                if (ratio < 1) {
                    ratio = 1 / ratio;
                }

                if (height < width * ratio) {
                    setMeasuredDimension(width, (int) (width * ratio));
                } else {
                    setMeasuredDimension((int) (height * (1f / ratio)), height);
                }
            } else {
                ratio = (float)mPreviewSize.width / mPreviewSize.height;
                if (ratio < 1) {
                    ratio = 1 / ratio;
                }

                // The width follows the height, e.g. height 720 with ratio 1.78 gives width 1280.
                setMeasuredDimension((int) (height * ratio), height);
            }

            Log.e("RATIO", "Camera supported ratio: " +mPreviewSize.width + ", " + mPreviewSize.height  + ", " + ((float)mPreviewSize.height / mPreviewSize.width + " --- " + ratio));
            Log.e("RATIO", "View ratio: " +width + ", " + height  + ", " + ((float)height / width));
            Log.e("RATIO", "New ratio: " +width + ", " + (int)(width * ratio) + ", " + (width * ratio) / width  + " --- ");


		}
		// Runs on every measure pass and restarts the preview each time, because the size cannot
		// change while it runs.
		if (mPreviewSize != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			mCamera.stopPreview();
			mCamera.setParameters(parameters);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
		}
	}

	/**
	 * Ratios here are height over width. The view's sides are taken short over long, as in the
	 * camera's landscape sizes, so a portrait view matches too. It picks the size within 0.1 of
	 * the view's ratio whose height is nearest the view's short side; for a 1280x720 view,
	 * 1280x720 beats 1920x1080. If none fits the ratio,
	 * it takes the nearest height. Ties keep the earlier size, and an empty list gives null.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w,
			int h) {
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) Math.min(w, h) / Math.max(w, h);

		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = Math.min(w, h);

		// Try to find an size match aspect ratio and size
		for (Camera.Size size : sizes) {
			double ratio = (double) size.height / size.width;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the
		// requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}
}
