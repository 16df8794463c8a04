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
	public CameraManager cameraManager;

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
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// Nothing is drawn while the camera manager has no framing rectangle. cameraManager must be
		// assigned before the first draw.
		Rect frame = cameraManager.getFramingRect();
		if (frame == null) {
			return;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Draw the exterior (i.e. outside the framing rect) darkened
		paint.setColor(maskColor);
		// These four strips cover everything outside the frame: above, left, right and below. The
		// +1 offsets keep the frame's own right and bottom edge pixels out of the mask.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1,
				paint);
		canvas.drawRect(frame.right + 1, frame.top, width,
				frame.bottom + 1, paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		// draw the border of the framing rect
		paint.setAlpha(0);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(frameColor);
		// The border is two pixels thick and sits on the frame edges. It is drawn as top, left,
		// right and bottom strips.
		canvas.drawRect(frame.left, frame.top, frame.right + 1,
				frame.top + 2, paint);
		canvas.drawRect(frame.left, frame.top + 2, frame.left + 2,
				frame.bottom - 1, paint);
		canvas.drawRect(frame.right - 1, frame.top, frame.right + 1,
				frame.bottom - 1, paint);
		canvas.drawRect(frame.left, frame.bottom - 1,
				frame.right + 1, frame.bottom + 1, paint);

		// It's not very pretty, but we will draw the "corners" of the
		// framing rect
		paint.setColor(cornerColor);
		// top left
		canvas.drawRect(frame.left - 12, frame.top - 12,
				frame.left + 12, frame.top, paint);
		// Each corner is two bars reaching 12 pixels past the frame. For example, top-left spans
		// left-12 to left+12 above the top edge, then left-12 to left below it.
		canvas.drawRect(frame.left - 12, frame.top, frame.left,
				frame.top + 12, paint);

		// top right
		canvas.drawRect(frame.right - 12, frame.top - 12,
				frame.right + 12, frame.top, paint);
		canvas.drawRect(frame.right, frame.top - 12,
				frame.right + 12, frame.top + 12, paint);

		// bottom left
		canvas.drawRect(frame.left - 12, frame.bottom,
				frame.left + 12, frame.bottom + 12, paint);
		canvas.drawRect(frame.left - 12, frame.bottom - 12,
				frame.left, frame.bottom, paint);

		// bottom right
		canvas.drawRect(frame.right - 12, frame.bottom,
				frame.right + 12, frame.bottom + 12, paint);
		canvas.drawRect(frame.right, frame.bottom - 12,
				frame.right + 12, frame.bottom + 12, paint);
	}

}
