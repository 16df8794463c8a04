package app.camera;

import android.location.Location;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
*  Records the time and, optionally, the location at which a plate was seen.
*/
public final class Observation {

    /**
     * These are shared static instances. SimpleDateFormat keeps parse state, so use them from one
     * thread at a time.
     */
    public final static SimpleDateFormat FILE_DATE_FORMAT =
            new SimpleDateFormat("yyyy_MM_dd_HH:mm:ss");

    public final static SimpleDateFormat DISPLAY_FORMAT =
            (SimpleDateFormat) DateFormat.getDateTimeInstance();

    public final Date time;

    public Location location;

    public Observation() {
        this.time = new Date();
    }

    public final String formatLatitude() {
        return this.location == null ? "" : "" + this.location.getLatitude();
    }

    public final String formatAccuracy() {
        return this.location == null ? "" : "" + this.location.getAccuracy();
    }

    public final String formatLongitude() {
        return this.location == null ? "" : "" + this.location.getLongitude();
    }

    /**
    *  Converts a decimal coordinate to a string in rational format, suitable for specifying as Exif tag.
    */
    public static String toExifRational(final double decimal) {
        // The sign is dropped, so the hemisphere must be recorded separately.
        double value = decimal > 0 ? decimal : ( -1 * decimal);
        // Degrees, minutes and thousandths of seconds, each truncated. For example, 51.5 gives
        // "51/1,30/1,0/1000".
        String coordinate = Integer.toString( (int) value) + "/1,";
        final double minutes = ( (value % 1) * 60);
        coordinate += Integer.toString( (int) minutes) + "/1,";
        coordinate += Integer.toString( (int) ( (minutes % 1) * 60000)) + "/1000";
        return coordinate;
    }

    @Override
    public final String toString() {
        // Without a location, only the formatted timestamp is returned.
        return DISPLAY_FORMAT.format(this.time) + (this.location == null ? "" : " [" + 
        (this.location == null ? "" : String.format("lat=%.6f, long=%.6f, acc=%.0f", 
        this.location.getLatitude(), 
        this.location.getLongitude(), 
        this.location.getAccuracy())) + "]");
    }

    public Observation(final String dateString, 
                       final String timeString, 
                       final Location location)
    throws ParseException {
        // Date and time are joined with "_" to match FILE_DATE_FORMAT, which is yyyy_MM_dd then
        // HH:mm:ss. Any mismatch throws ParseException.
        this.time = FILE_DATE_FORMAT.parse(dateString + "_" + timeString);
        this.location = location;
    }
}
