/*
 * Lets the user resize the framing rectangle by dragging its edges or corners. The Rect from
 * getFramingRect is CameraManager's cached object, so the changes made here persist until the
 * camera closes and clears it. lastX and lastY hold the previous move point and are reset to -1 on
 * down and up. Because of that reset, the first move of each gesture only records its position.
 */
package app.camera;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.talvaren.talvarenParkingEnforcer.TalvarenParkingEnforcer;

public final class SwipeTouchListener implements View.OnTouchListener {
    public final TalvarenParkingEnforcer enforcer;
    public int lastX;
    public int lastY;

    public SwipeTouchListener(TalvarenParkingEnforcer enforcer) {
    	this.enforcer = enforcer;
    	lastX = -1;
    	lastY = -1;
    }

    public final boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN) {
        	lastX = -1;
        	lastY = -1;
        } else if(action == MotionEvent.ACTION_UP) {
        	lastX = -1;
        	lastY = -1;
        } else if(action == MotionEvent.ACTION_MOVE) {
        	int x = (int)event.getX();
        	int y = (int)event.getY();
        	try {
	        	// When the camera is closed, frame is null. The resulting exception is swallowed,
	        	// but the position is still recorded below.
	        	Rect frame = enforcer.cameraManager.getFramingRect();
	        	// Only moves after the first one in a gesture can resize the frame.
	        	if(lastX >= 0) {
	        		int left = frame.left;
	        		int right = frame.right;
	        		int top = frame.top;
	        		int bottom = frame.bottom;
	        		// Corners are grabbed within 60 px, edges within 50 px.
	        		boolean nearLeftCorner = (x >= left - 60 && x <= left + 60) || (lastX >= left - 60 && lastX <= left + 60);
	        		boolean nearRightCorner = (x >= right - 60 && x <= right + 60) || (lastX >= right - 60 && lastX <= right + 60);
	        		boolean nearTopCorner = (y >= top - 60 && y <= top + 60) || (lastY >= top - 60 && lastY <= top + 60);
	        		boolean nearBottomCorner = (y >= bottom - 60 && y <= bottom + 60) || (lastY >= bottom - 60 && lastY <= bottom + 60);
	        		boolean nearLeftEdge = (x >= left - 50 && x <= left + 50) || (lastX >= left - 50 && lastX <= left + 50);
	        		boolean nearRightEdge = (x >= right - 50 && x <= right + 50) || (lastX >= right - 50 && lastX <= right + 50);
	        		boolean nearTopEdge = (y >= top - 50 && y <= top + 50) || (lastY >= top - 50 && lastY <= top + 50);
	        		boolean nearBottomEdge = (y >= bottom - 50 && y <= bottom + 50) || (lastY >= bottom - 50 && lastY <= bottom + 50);
	        		boolean insideX = (x >= left && x <= right) || (lastX >= left && lastX <= right);
	        		boolean insideY = (y >= top && y <= bottom) || (lastY >= top && lastY <= bottom);
	        		// A side is grabbed if the current or the previous point is near it, so a fast
	        		// move that jumps past a border still drags it. An edge counts only when the
	        		// point lies within the frame's span along that edge.
	        		if(((nearLeftCorner || nearRightCorner) && (nearTopCorner || nearBottomCorner))
	        				|| ((nearLeftEdge || nearRightEdge) && insideY)
	        				|| ((nearTopEdge || nearBottomEdge) && insideX)) {
	        			// The grabbed sides follow the finger's movement since the last point.
	        			synchronized(enforcer.cameraManager) {
	        				boolean nearCornerX = nearLeftCorner || nearRightCorner;
	        				boolean nearCornerY = nearTopCorner || nearBottomCorner;
	        				// Example: left is 270, lastX is 280, x is 300 and y is inside the
	        				// frame. nearLeftEdge and insideY hold, so left grows by 20 to 290.
	        				if((nearLeftCorner && nearCornerY) || (nearLeftEdge && insideY)) frame.left += x - lastX;
	        				if((nearRightCorner && nearCornerY) || (nearRightEdge && insideY)) frame.right += x - lastX;
	        				if((nearTopCorner && nearCornerX) || (nearTopEdge && insideX)) frame.top += y - lastY;
	        				if((nearBottomCorner && nearCornerX) || (nearBottomEdge && insideX)) frame.bottom += y - lastY;
	        			}
	        		}
	        	}
        	} catch(Exception e) {}
        	// The view is redrawn so the moved rectangle shows.
        	v.invalidate();
        	lastX = x;
        	lastY = y;
        } else {
        	// Any other action is left unhandled so it can be processed elsewhere.
        	return false;
        }
        return true;
    }
}
