/*
 * Holds one plate's text and its sightings, with static helpers that prune a plate map by age and
 * format durations. pruneOld drops stale observations and empty records and sorts what remains.
 * timeSinceFirstSeen and describeObservations read the first entry as the earliest and the last as
 * the latest.
 */
package app.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
*  Stores details of a plate, e.g. OCR string and timestamps/locations when it has been
*  observed.
*/
public final class PlateRecord {

    public String plate = "";
    public final ArrayList<Observation> observations = new ArrayList<Observation>();

    /**
    *  Removes observations older than the given age, drops plates left without
    *  observations and sorts the remaining observations.
    *
    *  @param  maxAge  Maximum age (in milliseconds)
    */
    public static void pruneOld(final ConcurrentHashMap<String, PlateRecord> plates, final long maxAge) {

        if(plates == null) return;
        final long now = System.currentTimeMillis();
        final Set<Map.Entry<String, PlateRecord>> entries = plates.entrySet();

        for(final Map.Entry<String, PlateRecord> entry : entries) {
            final String plateString = entry.getKey();
            final PlateRecord plateRecord = entry.getValue();
            final Iterator<Observation> obs = plateRecord.observations.iterator();

            while(obs.hasNext()) {

                final Observation o = obs.next();

                // Only observations strictly older than maxAge go: with maxAge 3600000, one
                // exactly an hour old stays.
                if(now - o.time.getTime() > maxAge) {
                    obs.remove();
                }
            }

            if(plateRecord.observations.size() == 0) {
                // Removal uses the record's plate field, not the map key, so it deletes the entry
                // only when the two match; ConcurrentHashMap permits removal during this
                // iteration.
                plates.remove(plateRecord.plate);

            } else if(plateRecord.observations.size() > 1) {
                Collections.sort(plateRecord.observations, new OrderingComparator(2));
            }
        }
    }

    public static String formatDuration(final long timeMillis) {

        String text = "";
        // The year needs long literals because its product exceeds int; a day, 86400000, still
        // fits. Years count as 365 days.
        final long year = 1000l * 60l * 60l * 24l * 365l;
        final long day = 1000 * 60 * 60 * 24;
        final long hour = 1000 * 60 * 60;
        final long minute = 1000 * 60;
        final long years = timeMillis / year;

        if(years > 0) {
            text += years + " years";
        }

        // Each unit takes the remainder of the next larger one: 90061000 ms gives "1 days, 1h,
        // 1min", and the leftover second is dropped.
        final long days = (timeMillis % year) / day;

        if(days > 0) {
            if(text.length() > 0) text += ", ";
            text += days + " days";
        }

        final long hours = (timeMillis % day) / hour;

        if(hours > 0) {
            if(text.length() > 0) text += ", ";
            text += hours + "h";
        }

        final long minutes = (timeMillis % hour) / minute;

        if(minutes > 0) {
            if(text.length() > 0) text += ", ";
            text += minutes + "min";
        }

        // Anything under a minute, zero or negative returns an empty string, since no count
        // exceeds zero.
        return text;
    }

    /**
    *  @return  Time since first observation of the plate, in milliseconds
    */
    public final long timeSinceFirstSeen() {

        final long now = System.currentTimeMillis();

        // Returns the age of the first entry, the earliest only when the list is sorted or was
        // appended in time order; no observations gives 0.
        for(final Observation o : observations) {
            return now - o.time.getTime(); // First one will be first seen
        }

        return 0;
    }

    public final String describeObservations() {

        String all = "";
        boolean first = true;
        final Iterator<Observation> iterator = observations.iterator();

        while(iterator.hasNext()) {

            final Observation o = iterator.next();
            // Only first and last are described: one observation gives "added <time>", several
            // give "first seen <time>; last seen <time>", and middle ones are skipped.
            boolean last = ! iterator.hasNext();

            if(first) {
                all += last ? "added " : "first seen ";
                all += o;
                first = false;
            } else if(last) {
                all += "; last seen " + o;
            }
        }
        return all;
    }

    @Override
    public final String toString() {
        final String all = this.describeObservations();
        return this.plate + (all.length() > 0 ? " (" + all + ")" : "");
    }
}
