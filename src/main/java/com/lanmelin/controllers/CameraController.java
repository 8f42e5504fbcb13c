/*
 * Keeps a singleton that opens the device camera on a background AsyncTask. The outcome is
 * recorded as a CameraStatus and handed to a single registered listener. initialize() starts an
 * open only when no camera is held or the last open did not succeed. releaseAny() releases the
 * camera and drops the singleton, so the next getInstance starts from NOT_INITIALIZED.
 * hasOpenCamera() reports whether the current instance's last open succeeded.
 */
package com.lanmelin.controllers;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;

public final class CameraController {
	public enum CameraStatus {
		OK, ERROR, NO_CAMERA, NOT_INITIALIZED
	}

	public interface OnOpenFinishedListener {
		void onOpenFinished(CameraStatus status);
	}

	private static CameraController instance;
	private CameraStatus lastStatus = CameraStatus.NOT_INITIALIZED;
	private Camera camera;
	private OnOpenFinishedListener listener;

	private static final String TAG = "CameraController";

	private CameraController() {

	}

	public static synchronized CameraController getInstance() {
		if (instance == null) {
			instance = new CameraController();
		}
		return instance;
	}

	public boolean initialize() {
		// lastStatus changes only when the background open completes, so until then it still reads
		// NOT_INITIALIZED.
		if (camera == null || lastStatus != CameraStatus.OK) {
			if (listener == null) {
				Log.w(TAG, "Opening camera without a listener");
			}
			new AsyncTask<Void, Void, CameraStatus>() {
				@Override
				protected CameraStatus doInBackground(Void... voids) {
					CameraStatus status;
					try {
						camera = Camera.open();
						// Camera.open() returns null when the device has no back-facing camera,
						// which is reported as NO_CAMERA.
						status = camera != null ? CameraStatus.OK : CameraStatus.NO_CAMERA;
					} catch (RuntimeException e) {
						Log.e(TAG, "Could not open camera", e);
						status = CameraStatus.ERROR;
					}
					return status;
				}

				@Override
				protected void onPostExecute(CameraStatus status) {
					// Runs on the UI thread, and the listener is read at this point, so one set
					// after initialize() still gets the result.
					lastStatus = status;
					if (listener != null) {
						listener.onOpenFinished(status);
					}
				}
			}.execute();
			// True means an open was started, not that it succeeded; the outcome comes through the
			// listener.
			return true;
		}
		Log.w(TAG, "Attempting to initalize a camera that was already initialized");
		return false;
	}

	boolean release(){
		// Whether the camera counted as open is decided from the status, not from whether a Camera
		// object is held.
		boolean wasOpen = lastStatus == CameraStatus.OK;
		if(!wasOpen){
			Log.w(TAG, "Camera was not open (status was " + lastStatus + ")");
		}
		if (camera != null) {
			camera.release();
			// The status is reset only when a Camera object was actually released.
			lastStatus = CameraStatus.NOT_INITIALIZED;
			if(!wasOpen){
				Log.w(TAG, "Released camera but lastStatus was not OK. How?");
			}
		}
		return wasOpen;
	}

	public static synchronized boolean releaseAny() {
		if (instance != null) {
			CameraStatus status = instance.lastStatus;
			instance.release();
			instance = null;
			// Reports the status from before the release, then the cleared singleton forces a new
			// instance on the next getInstance.
			return status == CameraStatus.OK;
		}
		return false;
	}

	public static boolean hasOpenCamera(){
		return instance != null && instance.lastStatus == CameraStatus.OK;
	}

	public void setOnCameraOpenedListener(OnOpenFinishedListener listener){
		this.listener = listener;
	}
}
