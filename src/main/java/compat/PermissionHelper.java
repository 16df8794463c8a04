/*
 * Calls Activity.requestPermissions directly; the request code comes back with the result so
 * callers can tell requests apart.
 */
package compat;

import android.app.Activity;

/**
 * Asks the system for permissions; the answer reaches the activity's onRequestPermissionsResult.
 */
public final class PermissionHelper {
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
