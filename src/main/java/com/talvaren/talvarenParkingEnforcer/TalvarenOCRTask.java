package com.talvaren.talvarenParkingEnforcer;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.camera.CameraConfig;
import app.camera.Observation;
import app.camera.OcrResult;
import app.camera.OcrResultHandler;

// This task handles OCR recognition in the background to avoid locking the camera preview
final class TalvarenOCRTask extends AsyncTask<Void, OcrResult, Boolean> {

	/**
	 * enforcer and imageData must be set before the task runs. doInBackground reads both without
	 * null checks.
	 */
	public TalvarenParkingEnforcer enforcer = null;
	public byte[] imageData = null;
	public OcrResult ocrResult = null;

	static {
		// uses JNI to obtain core recognition code from shared library
		System.loadLibrary("talvarenParkingEnforcer");
	}

	/**
	 * Converts an images bytes to grayscale
	 * @param image  the Bitmap to convert from RGB to grayscale
	 * @param gImage the Bitmap to write the grayscale version of the RGB image
	 */
	public native void converttogray(Bitmap image, Bitmap gImage);

	/**
	 * Performs OCR on an image to find a license plate
	 * @param gImage a grayscale image of a parking spot
	 * @param confidence a variable that stores the confidence the result
	 * @return returns the string printed on the license plate or an empty string is OCR fails.
	 */
	public native String doOCR(Bitmap gImage, int[] confidence);

	public TalvarenOCRTask() {}

	@Override
	public final Boolean doInBackground(Void... params) {

        // Converts image data from JPEG to Bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        // If the bytes cannot be decoded, bmp is null. The NullPointerException at getWidth then
        // lands in the RuntimeException handler, and the task reports failure.
        Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        Bitmap rgbImage = null;
        Bitmap gImage = null;
        String text = "";
        int[] confidence = new int[1];
        confidence[0] = 0;
        // ocrResult is assigned before any work so that onPostExecute always has an object to
        // send. On failure its fields stay unset.
        ocrResult = new OcrResult();

        try {
            // do OCR
            int bmpwidth = bmp.getWidth();
            int bmpheight = bmp.getHeight();

            // Crop the image to what is shown in the frame

            // Get the framing rectangle coordinates and bound by image (bitmap) size
            Rect innerframingrect = new Rect(enforcer.cameraManager.getFramingRect());

            // on a Nexus 4 the whole image is used with a small margin
            // instead of the framing rectangle
            String device = CameraConfig.deviceName;
            // Matching is case-sensitive, so only these lower-case spellings select the full-image
            // path.
            boolean ignoreDensity = device.contains("nexus_4")
                    || device.contains("nexus 4")
                    || device.contains("nexus4")
                    || device.contains("nexus four")
                    || device.contains("nexusfour")
                    || device.contains("nexus_four");

            Rect cleanrect = new Rect();
            Point cameraResolution = enforcer.cameraManager.configManager.cameraResolution;
            Point realresolution = enforcer.cameraManager.configManager.realResolution;


            if (ignoreDensity) {

                // Full picture less a 5-pixel margin. For example, with a real width of 1280 the
                // crop spans 5 to 1275 horizontally.
                cleanrect.left = 5;
                cleanrect.right = realresolution.x -5;
                cleanrect.top = 5;
                cleanrect.bottom = realresolution.y-5;
            } else {
                // Magic number that indicates how much to augment the frame to make OCR success more reliable
                float wmp = 0.08f;
                float hmp = .10f;

                // Widen the frame by 8% of the camera width on each side and 10% of its height
                // above and below, clamped to the camera image. For example, a camera width of
                // 1280 adds 102 pixels per side.
                cleanrect.left = Math.max(0, (int) (innerframingrect.left - (cameraResolution.x * wmp) ));
                cleanrect.right = Math.min(cameraResolution.x - 1, (int) (innerframingrect.right + (cameraResolution.x * wmp)) );
                cleanrect.top = Math.max(0, (int) (innerframingrect.top - (cameraResolution.y * hmp)) );
                cleanrect.bottom = Math.min(cameraResolution.y - 1, (int) (innerframingrect.bottom + (cameraResolution.y * hmp)) );


                // The widened rectangle is in camera-preview coordinates and is scaled to the
                // decoded picture. For example, a real width of 2560 over a camera width of 1280
                // gives hratio 2, so left 100 becomes 200.
                float hratio = ((float) realresolution.x / (float) cameraResolution.x);
                float vratio = ((float) realresolution.y / (float) cameraResolution.y);
                Rect finalrect = new Rect();
                finalrect.set((int) (cleanrect.left * hratio),
                        (int) (cleanrect.top * vratio),
                        (int) (cleanrect.right * hratio),
                        (int) (cleanrect.bottom * vratio));
                cleanrect = finalrect;
            }

            // Keep the crop inside the picture so createBitmap gets valid bounds. Left and top
            // become at least 1; right and bottom become at most size minus 1.
            if (cleanrect.left <= 0) cleanrect.left = 1;
            if (cleanrect.top <= 0) cleanrect.top = 1;
            if (cleanrect.right >= realresolution.x) {
                cleanrect.right = realresolution.x - 1;
            }
            if (cleanrect.bottom >= realresolution.y) {
                cleanrect.bottom = realresolution.y - 1;
            }

            // Crop the bitmap to incude just what's inside the box on screen
            Bitmap cropped = Bitmap.createBitmap(bmp, cleanrect.left, cleanrect.top,
                    cleanrect.right - cleanrect.left,
                    cleanrect.bottom - cleanrect.top, null, false);
            // The full-size picture is not needed after cropping, so the reference is dropped
            // before the long OCR call.
            bmp = null;

            // Convert to an 8-bit grayscale bitmap
            gImage = Bitmap.createBitmap(cleanrect.right - cleanrect.left, cleanrect.bottom - cleanrect.top, Bitmap.Config.ALPHA_8);
            converttogray(cropped, gImage);

            // update progress to notify user of finished pre-processing of cropping image
            enforcer.progressDialog
                    .setProgress(15);

            // Progress runs on its own thread because the native doOCR call blocks this one until
            // it returns.
            Thread progress_thread = new Thread(new OcrProgressRunnable(this));
            progress_thread.start();

            // Do the actual OCR process
            text = doOCR(gImage, confidence);

            // keep the cropped image for the result
            rgbImage = cropped;

            // Get stored preferences for saving images
            SharedPreferences p = PreferenceManager
                    .getDefaultSharedPreferences(enforcer);

            boolean saveimage = p.getBoolean(
                    "preferences_saveimages", false);

            // Determine the location to attach to the result
            Location location = null;
            // A value of "0" turns geotagging off and "1" requests fine accuracy. Any other value,
            // including the empty default, requests coarse accuracy.
            String pref = p.getString(
                    "preference_uselocation", "");

            boolean useLocation = true;
            if (pref.equals("0")) {
                // geo tagging is disabled
                useLocation = false;
            }

            if (useLocation) {
                Criteria criteria = new Criteria();
                if (!pref.equals("1")) {
                    // low accuracy
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    // high accuracy
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setSpeedRequired(false);
                criteria.setCostAllowed(true);

                // Only enabled providers count here. With none, the result carries no location.
                String locationProvider = enforcer.locationManager.getBestProvider(criteria, true);

                // geotagging is enabled based on user settings and a GPS or Network provider is available
                if (locationProvider != null) {
                    location = enforcer.locationTracker
                            .findLocation(criteria);

                    // A single retry after 400 ms, then a fallback to last known fixes.
                    if (location == null) {
                        // wait a moment, then try once more
                        SystemClock.sleep(400);

                        location = enforcer.locationTracker
                                .findLocation(criteria);

                        if (location == null) {
                            List<String> providers = enforcer.locationManager
                                    .getAllProviders();

                            // The fallback scans every provider, enabled or not, and keeps the fix
                            // with the smallest accuracy value. The MAX_VALUE branch makes sure
                            // some fix is kept even if none reports a smaller accuracy.
                            float bestaccuracy = Float.MAX_VALUE;
                            Location bestlocation = null;

                            // This code attempts to retrieve a lat, long pair from any location provider that is providing a location, no matter how old.
                            // This should avoid no location values when location data cannot be obtained quickly or at all.
                            for (String provider : providers) {
                                Location providerLocation = enforcer.locationManager
                                        .getLastKnownLocation(provider);
                                if (providerLocation != null) {
                                    float accuracy = providerLocation
                                            .getAccuracy();

                                    if (accuracy < bestaccuracy) {
                                        bestaccuracy = accuracy;
                                        bestlocation = providerLocation;
                                    } else if ((bestaccuracy == Float.MAX_VALUE)) {
                                        bestlocation = providerLocation;
                                    }
                                }
                            }
                            location = bestlocation;
                        }
                    }
                }
            }

            ocrResult.location = location;

            // only save images that have a license plate number found within OCR
            if (saveimage && (text.length() > 0) && confidence[0] > 50) {

                // Add the date to the saved image
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy_MM_dd_HH_mm_ss");
                // The file name is the plate text, an underscore, the timestamp in
                // yyyy_MM_dd_HH_mm_ss form, then ".jpg". Images are saved only when saving is
                // enabled and the confidence is above 50.
                String currentDateString = sdf.format(new Date());

                // full string = plate number + date in a specific format + jpg extension
                String fullname = text + "_"
                        + currentDateString + ".jpg";

                // Save the image to a user-defined path
                String saveimageloc = p.getString(
                        "preferences_saveimages_path", null);
                saveimageloc += File.separator;
                FileOutputStream out = null;
                // Any failure while saving, including EXIF writing, is swallowed, and recognition
                // still counts as successful.
                try {
                    out = new FileOutputStream(saveimageloc
                            + fullname);
                    // JPEG quality 90 out of 100
                    cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    // The stream is closed before ExifInterface opens the same file by path.
                    // Closing it again in finally has no further effect.
                    out.close();
                    if (location != null) {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        ExifInterface exif = new ExifInterface(
                                saveimageloc + fullname);
                        exif.setAttribute(
                                ExifInterface.TAG_GPS_LATITUDE,
                                Observation.toExifRational(latitude));
                        exif.setAttribute(
                                ExifInterface.TAG_GPS_LONGITUDE,
                                Observation.toExifRational(longitude));
                        // The tests use a strict > 0, so a latitude of exactly 0 is tagged "S" and
                        // a longitude of exactly 0 is tagged "W".
                        exif.setAttribute(
                                ExifInterface.TAG_GPS_LATITUDE_REF,
                                latitude > 0.0 ? "N" : "S");
                        exif.setAttribute(
                                ExifInterface.TAG_GPS_LONGITUDE_REF,
                                longitude > 0.0 ? "E" : "W");
                        exif.saveAttributes();
                    }
                } catch (Exception e) {
                    // saving the image is optional
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // Failure path: the capture handler's state is set to 4 and queued decode messages are
            // removed before returning false. The NullPointerException catch also covers a null
            // enforcer.
            try {
                OcrResultHandler handler = enforcer.captureHandler;
                if (handler != null) {
                    handler.state = 4;
                    handler.removeMessages(R.id.ocr_decode);
                }
            } catch (NullPointerException e_) {
                // ignored
            }
            return false;
        }

        // On success the result carries the cropped colour image, the text and the confidence. The
        // text is empty when OCR finds no plate.

        // store the recognition result
        ocrResult.image = rgbImage;
        ocrResult.text = text;
        ocrResult.confidence = confidence[0];
        return true;
	}

	@Override
	public final void onPostExecute(Boolean recognitionsuccess) {
        super.onPostExecute(recognitionsuccess);
        // post hud results
        // Without a capture handler, nothing is posted and the progress dialog is not dismissed.
        if (enforcer.captureHandler != null) {
            // The message id reflects success or failure; the same ocrResult object is attached
            // either way.
            Message message = Message.obtain(enforcer.captureHandler,
                    recognitionsuccess ? R.id.ocr_decode_succeeded : R.id.ocr_decode_failed, ocrResult);
            message.sendToTarget();
            enforcer.progressDialog.dismiss();
        }
     }
}
