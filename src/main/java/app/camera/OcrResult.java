/*
 * Carries one recognition outcome: captured image, recognised text, capture location, and a
 * confidence score that colours the shown text.
 */
package app.camera;

import android.graphics.Bitmap;
import android.location.Location;

public final class OcrResult {        
    public Bitmap image;
    public String text;
    public Location location;
    public int confidence;

    @Override
    public final String toString() {
        return this.text;
    }
}
