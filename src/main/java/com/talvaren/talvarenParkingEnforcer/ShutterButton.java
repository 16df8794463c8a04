/*
 * Disables itself on each click and forwards a camera-key press to its listener, which must be set
 * before the first click.
 */
package com.talvaren.talvarenParkingEnforcer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Button;

import app.camera.CaptureCallback;

/**
 * Takes a picture as the camera key does; the result handler makes it clickable again.
 */
public final class ShutterButton extends Button {

	public CaptureCallback onShutterButtonListener;

	public ShutterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final boolean performClick() {
		boolean handled = super.performClick();
		// Cleared before the listener runs, so a second tap cannot start another capture while the
		// first is being read.
		setClickable(false);
		onShutterButtonListener.onKeyDown(KeyEvent.KEYCODE_CAMERA, null);
		return handled;
	}
}
