/*
 * Records what the camera supports, as gathered by CameraManager: the chosen preview size and
 * which focus modes are available. From these it derives the preview dimensions, the aspect ratio
 * and the focus mode to apply.
 */
package it.app3.android.apps.mss.barcode;

import android.hardware.Camera;

import it.app3.android.apps.mss.helpers.SystemHelper;

public class CameraParameters {
	private Camera.Size previewSize;
	private boolean supportFocusModeContinuousPicture;
	private boolean supportFocusModeMacro;
	private String whiteBalance;

	public Camera.Size getPreviewSize() {
		return previewSize;
	}

	public void setPreviewSize(Camera.Size previewSize) {
		this.previewSize = previewSize;
	}

	public boolean isSupportFocusModeContinuousPicture() {
		return supportFocusModeContinuousPicture;
	}

	public void setSupportFocusModeContinuousPicture(boolean supportFocusModeContinuousPicture) {
		this.supportFocusModeContinuousPicture = supportFocusModeContinuousPicture;
	}

	public boolean isSupportFocusModeMacro() {
		return supportFocusModeMacro;
	}

	public void setSupportFocusModeMacro(boolean supportFocusModeMacro) {
		this.supportFocusModeMacro = supportFocusModeMacro;
	}

	public String getWhiteBalance() {
		return whiteBalance;
	}

	public void setWhiteBalance(String whiteBalance) {
		this.whiteBalance = whiteBalance;
	}

	/**
	 * Width and height read 0 while no preview size is set, so callers need no null check.
	 */
	public int getPreviewWidth() {
		return previewSize != null ? previewSize.width : 0;
	}

	public int getPreviewHeight() {
		return previewSize != null ? previewSize.height : 0;
	}

	/**
	 * Returns 1 when no size is set; a 640x480 preview gives about 1.333.
	 */
	public double getPreviewAspectRatio() {
		return previewSize != null ? (double) previewSize.width / previewSize.height : 1;
	}

	/**
	 * Prefers continuous-picture focus. Otherwise macro is chosen only when it is supported,
	 * requested and running on ICS or later, and auto is the fallback. Example: macro support with
	 * useMacro false yields auto.
	 */
	public String getBestFocusMode(boolean useMacro) {
		return isSupportFocusModeContinuousPicture()
				? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
				: (isSupportFocusModeMacro() && useMacro && SystemHelper.isOSVersionAtLeastICS()) ? Camera.Parameters.FOCUS_MODE_MACRO : Camera.Parameters.FOCUS_MODE_AUTO;
	}

	@Override
	public String toString() {
		return "CameraParameters [previewSize=" + previewSize + ", supportFocusModeContinuousPicture="
				+ supportFocusModeContinuousPicture + ", supportFocusModeMacro=" + supportFocusModeMacro
				+ ", whiteBalance=" + whiteBalance + "]";
	}

}
