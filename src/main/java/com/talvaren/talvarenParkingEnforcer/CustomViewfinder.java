package com.talvaren.talvarenParkingEnforcer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.camera.CameraManager;

/**
 * Viewfinder overlay that darkens the area outside the framing rectangle and
 * draws its border and corners.
 */
public final class CustomViewfinder extends View {
	public CameraManager scanState;

	public final Paint paint;
	public final int frameColor;
	public final int maskColor;
	public final int cornerColor;

	public CustomViewfinder(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.viewfinder_mask);
		frameColor = resources.getColor(R.color.viewfinder_frame);
		cornerColor = resources.getColor(R.color.viewfinder_corners);
		new Rect();
		new Rect();
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// Nothing is drawn while the camera manager has no framing rectangle. scanState must be
		// assigned before the first draw.
		Rect scanstate = scanState.getFramingRect();
		if (scanstate == null) {
			return;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Draw the exterior (i.e. outside the framing rect) darkened
		paint.setColor(maskColor);
		// These four strips cover everything outside the frame: above, left, right and below. The
		// +1 offsets keep the frame's own right and bottom edge pixels out of the mask.
		canvas.drawRect(0, 0, width, scanstate.top, paint);
		canvas.drawRect(0, scanstate.top, scanstate.left, scanstate.bottom + 1,
				paint);
		canvas.drawRect(scanstate.right + 1, scanstate.top, width,
				scanstate.bottom + 1, paint);
		canvas.drawRect(0, scanstate.bottom + 1, width, height, paint);

		// draw the border of the framing rect
		paint.setAlpha(0);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(frameColor);
		// The border is two pixels thick and sits on the frame edges. It is drawn as top, left,
		// right and bottom strips.
		canvas.drawRect(scanstate.left, scanstate.top, scanstate.right + 1,
				scanstate.top + 2, paint);
		canvas.drawRect(scanstate.left, scanstate.top + 2, scanstate.left + 2,
				scanstate.bottom - 1, paint);
		canvas.drawRect(scanstate.right - 1, scanstate.top, scanstate.right + 1,
				scanstate.bottom - 1, paint);
		canvas.drawRect(scanstate.left, scanstate.bottom - 1,
				scanstate.right + 1, scanstate.bottom + 1, paint);

		// It's not very pretty, but we will draw the "corners" of the
		// framing rect
		paint.setColor(cornerColor);
		// top left
		canvas.drawRect(scanstate.left - 12, scanstate.top - 12,
				scanstate.left + 12, scanstate.top, paint);
		// Each corner is two bars reaching 12 pixels past the frame. For example, top-left spans
		// left-12 to left+12 above the top edge, then left-12 to left below it.
		canvas.drawRect(scanstate.left - 12, scanstate.top, scanstate.left,
				scanstate.top + 12, paint);

		// top right
		canvas.drawRect(scanstate.right - 12, scanstate.top - 12,
				scanstate.right + 12, scanstate.top, paint);
		canvas.drawRect(scanstate.right, scanstate.top - 12,
				scanstate.right + 12, scanstate.top + 12, paint);

		// bottom left
		canvas.drawRect(scanstate.left - 12, scanstate.bottom,
				scanstate.left + 12, scanstate.bottom + 12, paint);
		canvas.drawRect(scanstate.left - 12, scanstate.bottom - 12,
				scanstate.left, scanstate.bottom, paint);

		// bottom right
		canvas.drawRect(scanstate.right - 12, scanstate.bottom,
				scanstate.right + 12, scanstate.bottom + 12, paint);
		canvas.drawRect(scanstate.right, scanstate.bottom - 12,
				scanstate.right + 12, scanstate.bottom + 12, paint);
	}

}
